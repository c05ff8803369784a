/*
 * Forwards CIM requests for one association class to an instrumentation object that is resolved by
 * name in the constructor and kept by the base class. Each of the four overrides calls
 * getInstrumentation and passes its arguments along. getInstance first calls authorizeGet and then
 * returns the delegated result directly. The associator, enumeration and reference methods are
 * void, so their results reach the caller only through the iterator handed to the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ElementStatisticalDataFCPort extends BaseAssociatorProvider {

    public ElementStatisticalDataFCPort() {
	    // The class name is given as a string, so renaming the instrumentation class requires
	    // changing it here as well.
	    this.setInstrumentation(BaseInstrumentation
	      .getInstrumentationInstance("com.elbelio.smi.instrumentation.ElementStatisticalDataFCPortInstrumentation"));
	}

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The check comes before the lookup; the other three methods in this class make no such
        // call.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The twelve associator arguments pass through in order, and any filtering is left to the
        // instrumentation.
        this.getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Nine caller arguments plus two nulls make up the instrumentation's eleven-parameter
        // enumerate call.
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
