/*
 * Read-only provider that sends enumeration and single-instance reads to an instrumentation set in
 * the constructor; getInstance calls authorizeGet before delegating, and enumerate forwards its
 * arguments plus two trailing nulls.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provides access to the RSAP.
 */
public class RemoteServiceAccessPoint extends BaseProvider {
    
    public RemoteServiceAccessPoint() {
        // Chosen by a class-name string, which the compiler does not check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.RemoteServiceAccessPointInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The instrumentation's enumerate takes two extra trailing arguments, both passed as null.
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization runs before any instance is fetched.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }
}
