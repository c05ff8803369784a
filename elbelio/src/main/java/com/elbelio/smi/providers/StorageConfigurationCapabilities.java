/*
 * Forwards enumeration and single-instance reads for one CIM class to an instrumentation looked up
 * by class name. It uses the inherited getInstrumentation and defines no invokeMethod. Only
 * getInstance performs an authorization check here.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilities extends BaseProvider
{

    public StorageConfigurationCapabilities()
    {
        super();
        // The instance is stored through setInstrumentation and fetched later through the
        // inherited accessor.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesInstrumentation"));
    }
    
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // This forward has no authorize call of its own. The instrumentation's two extra
        // parameters get null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        // authorizeGet runs first, so a failed check stops the call before any lookup.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

}
