/*
 * Hands the CIM operations for one association class to an instrumentation object loaded by name
 * when the provider is constructed. The base class stores that object, and each of the four
 * overrides retrieves it through getInstrumentation before forwarding the request. getInstance
 * adds an authorizeGet call before its lookup and returns whatever the instrumentation produces.
 * The enumerate, refEnumerate and assocEnumerate overrides are void, so their output travels only
 * through the iterator they pass on.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementSettingDataStorageVolume extends BaseAssociatorProvider {

    public ElementSettingDataStorageVolume() {
	    // Only the string ties this provider to its instrumentation class, so a spelling change
	    // compiles but breaks the lookup at run time.
	    this.setInstrumentation(BaseInstrumentation
	      .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementSettingDataStorageVolumeInstrumentation"));
	}

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError, boolean isObjectPath)
        throws WBEMException {
        // The caller's nine arguments are passed in their original order, with nulls for the two
        // extra trailing parameters.
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
            filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin,
                                   String[] propertyList) throws WBEMException {
        // This check runs before any delegation, and it is the only access check among these four
        // methods.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }


    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
                                CIMObjectPath objectName, String role, boolean includeClassOrigin,
                                String[] propertyList, String filterQueryLanguage, String filterQuery,
                                boolean continueOnError, boolean isObjectPath)
        throws WBEMException {
        // Reference requests carry ten arguments and no result class or result role, and they are
        // forwarded unchanged.
        this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin,
            propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
                                  CIMObjectPath objectName, String resultClass, String role,
                                  String resultRole, boolean includeClassOrigin, String[] propertyList,
                                  String filterQueryLanguage, String filterQuery, boolean continueOnError,
                                  boolean isObjectPath) throws WBEMException {
        // Associator requests add resultClass and resultRole, and all twelve values are forwarded
        // as received.
        this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role,
            resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery,
            continueOnError, isObjectPath);
    }
}
