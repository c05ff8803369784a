/*
 * Forwards enumerate and getInstance for one CIM class to an unpaired-snapshot-volume pool
 * configuration capabilities instrumentation chosen by class name. Both methods override
 * BaseProvider members, and getInstance checks get rights first. It also overrides
 * getSupportedIndications to report an empty list.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool extends BaseProvider
{

    public StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool()
    {
        super();
        // The instrumentation is stored once and reached later through the inherited, untyped
        // accessor.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePoolInstrumentation"));
    }
    
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
    {
        // The get check runs before the instrumentation resolves op.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }
    
    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // Unlike getInstance, no authorization call precedes this forward. The two trailing
        // arguments are null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);        
    }
    
    /*
     * No indications are supported by this provider.
     */
    private static String[] SUPPORTED_INDICATIONS = new String[] {
    };
    /**
     * The same static zero-length array is returned to every caller, so code that loops over the
     * result does nothing.
     */
    @Override
    public String[] getSupportedIndications()
    {
        return SUPPORTED_INDICATIONS;
    }
}
