/*
 * Links one CIM association class to its instrumentation and passes instance, enumeration,
 * reference and associator requests to it. The instrumentation is looked up from a class name in
 * the constructor, stored in the base provider, and fetched again with getInstrumentation on every
 * call. Instance retrieval calls authorizeGet and then returns the instrumentation's answer
 * without changes. The three enumerating methods do no checks, and they deliver results only
 * through the iterator they forward.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementStatisticalDataStorageSystem extends  BaseAssociatorProvider {

    public ElementStatisticalDataStorageSystem() {
	    // The compiler does not check this literal, so a wrong name causes a failure only when the
	    // provider is instantiated.
	    this.setInstrumentation(BaseInstrumentation
	      .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementStatisticalDataStorageSystemInstrumentation"));
	}

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The trailing nulls fill two extra instrumentation parameters, and the other nine
        // arguments keep their positions.
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The authorization call comes before delegation, so the instance lookup is never reached
        // before this check.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }


    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // All twelve associator arguments are forwarded exactly as received.
        this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
