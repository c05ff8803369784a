/*
 * Passes CIM instance, enumeration, reference and associator requests for one association straight
 * to an instrumentation object. The constructor locates that object from a class name string and
 * stores it in the base provider. Every overridden method fetches it again through
 * getInstrumentation instead of keeping a field of its own. getInstance calls authorizeGet before
 * delegating, and the other three methods forward without any check. Enumerations write their
 * results into the caller's iterator and return nothing.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ElementSettingDataSnapshotVolume class. More info in the instrumentation.
 */
public class ElementSettingDataSnapshotVolume extends BaseAssociatorProvider {

    /**
     * Constructor.
     */
    public ElementSettingDataSnapshotVolume() {
        // The class is found by its fully qualified name at run time, so renaming it also requires
        // changing this string.
        this.setInstrumentation(BaseInstrumentation
          .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementSettingDataSnapshotVolumeInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Two nulls follow the caller's nine arguments; this provider never supplies values for
        // those last instrumentation parameters.
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization happens before the read, so moving this call below the delegation would
        // let the lookup run unchecked.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // All twelve arguments are forwarded in order, and the results go only into iter.
        this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

}
