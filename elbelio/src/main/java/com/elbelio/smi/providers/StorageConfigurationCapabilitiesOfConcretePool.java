/*
 * Forwards enumeration and getInstance for one CIM class to a concrete-pool configuration
 * capabilities instrumentation. The class name string selects that instrumentation at
 * construction. The inherited getInstrumentation returns it untyped, and only getInstance checks
 * authorization.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfConcretePool extends BaseProvider
{

    public StorageConfigurationCapabilitiesOfConcretePool()
    {
        super();
        // The instrumentation is set once here, and every later forward in this class uses this
        // same stored instance.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfConcretePoolInstrumentation"));
    }
    
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // No authorization precedes this forward, and both trailing arguments are passed as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        // The get check must come before the forward, so the instrumentation only ever sees
        // authorized reads.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

}
