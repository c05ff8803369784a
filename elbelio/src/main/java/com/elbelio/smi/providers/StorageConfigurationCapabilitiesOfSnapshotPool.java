/*
 * Forwards enumerate and getInstance for one CIM class to a snapshot-pool configuration
 * capabilities instrumentation. That instrumentation is chosen by fully qualified name in the
 * constructor and fetched through the inherited getInstrumentation. Only getInstance performs an
 * authorization check before delegating.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfSnapshotPool extends BaseProvider
{

    public StorageConfigurationCapabilitiesOfSnapshotPool()
    {
        super();
        // The name resolves once, and the result is kept for every later call through the
        // inherited accessor.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfSnapshotPoolInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // No authorization step precedes this call. The instrumentation's two trailing parameters
        // get null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage,
            filterQuery, continueOnError, isObjectPath, null, null);
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        // The get check comes first, so an unauthorized request never reaches the instrumentation
        // lookup.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

}
