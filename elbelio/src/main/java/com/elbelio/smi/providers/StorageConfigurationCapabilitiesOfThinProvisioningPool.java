/*
 * Delegates CIM reads for one class, enumeration and single-instance lookup, to a
 * thin-provisioning pool configuration capabilities instrumentation. The instrumentation is
 * selected by class name at construction and returned by the inherited accessor. getInstance alone
 * checks authorization, and no invokeMethod is defined here.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfThinProvisioningPool extends BaseProvider
{

    public StorageConfigurationCapabilitiesOfThinProvisioningPool()
    {
        super();
        // The string is the fully qualified class name used to obtain the instrumentation, which
        // is stored for all later forwards.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfThinProvisioningPoolInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // This forward carries no authorize call. Both extra trailing arguments are null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException
    {
        // authorizeGet guards the lookup. A check that throws leaves the instrumentation
        // untouched.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

}
