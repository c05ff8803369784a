/*
 * Serves reads for one CIM class by forwarding enumerate and getInstance to a primordial pool
 * configuration capabilities instrumentation. The instrumentation is picked by class name at
 * construction and reached through the inherited accessor. This class adds no method invocation,
 * and only getInstance runs an authorization check.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfPrimordialPool extends BaseProvider
{

    public StorageConfigurationCapabilitiesOfPrimordialPool()
    {
        super();
        // The instance stored here backs both enumerate and getInstance for the lifetime of the
        // provider.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfPrimordialPoolInstrumentation"));
    }
    
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // No authorize call runs before this forward. The two trailing arguments are null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        // authorizeGet must pass before the instrumentation looks up the instance named by op.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

}
