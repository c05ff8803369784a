/*
 * Association provider that sends enumeration, single-instance reads, reference enumeration and
 * associator enumeration to an instrumentation set once in the constructor. Each method forwards
 * its arguments unchanged. getInstance is the only one that adds a step, calling authorizeGet
 * before the lookup. The enumerate methods return nothing and pass the caller's iterator on, so
 * any results travel through that iterator. No indication filters are declared here.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Access to SCSI PCS for FC ports.
 */
public class SCSIPCForFCPort extends BaseAssociatorProvider {

    public SCSIPCForFCPort() {
        // The instrumentation is chosen by a class-name string, which the compiler does not check
        // against any existing class.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIPCForFCPortInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The instrumentation's enumerate takes two more arguments than this method receives; both
        // are passed as null.
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization runs before the instrumentation is asked for the instance.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String role, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Takes no result class or result role, unlike assocEnumerate.
        getInstrumentation().refEnumerate(it, associationInstanceName, sourceInstanceName, role, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Forwards all arguments unchanged, including resultClass and resultRole, which
        // refEnumerate does not have.
        getInstrumentation().assocEnumerate(it, associationInstanceName, sourceInstanceName, resultClass, 
            role, resultRole, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }
}
