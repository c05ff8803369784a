/*
 * Serves one CIM association by forwarding each overridden request to an instrumentation object
 * chosen by class name. The constructor performs the name lookup and stores the result through
 * setInstrumentation. Later calls read it back with getInstrumentation, so the instrumentation set
 * at construction answers every request. getInstance is the only method that calls authorizeGet
 * first. The enumeration methods return nothing and let the instrumentation fill the iterator.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ElementSettingDataThinProvisioningVolume class. More info in the instrumentation.
 */
public class ElementSettingDataThinProvisioningVolume extends BaseAssociatorProvider {

    /**
     * Constructor.
     */
    public ElementSettingDataThinProvisioningVolume() {
        // The lookup string is not checked by the compiler, so it must match the instrumentation
        // class's fully qualified name exactly.
        this.setInstrumentation(BaseInstrumentation
          .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementSettingDataThinProvisioningVolumeInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError, boolean isObjectPath)
        throws WBEMException {
        // The two nulls fill the instrumentation's additional parameters; the other nine arguments
        // pass through in the same order.
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin,
                                   String[] propertyList) throws WBEMException {
        // Authorization runs before the delegated read, so the instance is fetched only after this
        // call.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
                                CIMObjectPath objectName, String role, boolean includeClassOrigin,
                                String[] propertyList, String filterQueryLanguage, String filterQuery,
                                boolean continueOnError, boolean isObjectPath)
        throws WBEMException {
        // The role and filter arguments reach the instrumentation as given, and nothing is
        // validated here.
        this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin,
            propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
                                  CIMObjectPath objectName, String resultClass, String role,
                                  String resultRole, boolean includeClassOrigin, String[] propertyList,
                                  String filterQueryLanguage, String filterQuery, boolean continueOnError,
                                  boolean isObjectPath) throws WBEMException {
        // Any result class or role restriction is applied downstream, because these twelve
        // arguments are forwarded untouched.
        this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
            resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
            continueOnError, isObjectPath);
    }

}
