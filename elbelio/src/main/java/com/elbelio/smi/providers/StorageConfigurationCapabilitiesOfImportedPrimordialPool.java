/*
 * Passes CIM reads for one class, enumeration and single-instance lookup, to an imported
 * primordial pool configuration capabilities instrumentation. The instrumentation is chosen by
 * class name in the constructor and returned by the inherited accessor. Only getInstance is
 * guarded, by authorizeGet.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfImportedPrimordialPool extends BaseProvider
{

    public StorageConfigurationCapabilitiesOfImportedPrimordialPool()
    {
        super();
        // The lookup is by fully qualified class name and is stored for every later call through
        // getInstrumentation.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfImportedPrimordialPoolInstrumentation"));
    }
    
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // The forward is unguarded here. The two extra parameters of the instrumentation's
        // enumerate receive null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        // Get rights are checked before op is handed on. If the check throws, the instrumentation
        // is never reached.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

}
