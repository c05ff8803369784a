/*
 * Delegates every overridden CIM operation for one association class to an instrumentation
 * resolved by name in the constructor. The base class holds the instrumentation:
 * setInstrumentation stores it, and getInstrumentation retrieves it on each call. Instance
 * retrieval goes through an authorizeGet call first and then returns the instrumentation's result
 * as is. Enumeration, reference and associator requests carry no check here and are forwarded with
 * their iterator, which is where the results end up.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementProtectionSettingData extends BaseAssociatorProvider {

    public ElementProtectionSettingData() {
	    // The name is a string literal, so the compiler cannot catch a mismatch with the real
	    // class name.
	    this.setInstrumentation(BaseInstrumentation
	      .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementProtectionSettingDataInstrumentation"));
	}

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The authorization call runs before the lookup, so the instrumentation is reached only
        // after the check.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The ten arguments are passed straight through; role and the filter values are not
        // inspected here.
        this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

}
