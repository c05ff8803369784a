/*
 * Delegates CIM instance lookups and enumeration for one provider class to an instrumentation
 * object set once in the constructor. Both overrides depend on that object already being
 * installed. getInstance alone runs authorizeGet before delegating, and enumerate hands its
 * arguments over unchanged.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSettingForThinProvisioning extends BaseProvider
{
    public StorageSettingForThinProvisioning()
    {
        super();
        // The instrumentation is resolved from a class-name string at construction, so a
        // misspelled name fails at run time rather than at compile time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingForThinProvisioningInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op,
                             boolean localOnly,
                             boolean includeClassOrigin,
                             String[] propertyList,
                             String filterQueryLanguage,
                             String filterQuery,
                             boolean continueOnError,
                             boolean isObjectPath)
        throws WBEMException
    {
        // The instrumentation's enumerate takes two more parameters than this override receives;
        // both are given null.
        this.getInstrumentation().enumerate(iter,
                                            op,
                                            localOnly,
                                            includeClassOrigin,
                                            propertyList,
                                            filterQueryLanguage,
                                            filterQuery,
                                            continueOnError,
                                            isObjectPath,
                null,
                null);
    }


    @Override
    public CIMInstance getInstance(CIMObjectPath path,
                                             boolean localOnly,
                                             boolean includeClassOrigin,
                                             String[] propertyList) throws WBEMException
    {
        // Checked before the lookup, so if this throws, the instrumentation is never reached.
        // Otherwise the path argument goes through as given.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(path,
                                                     localOnly,
                                                     includeClassOrigin,
                                                     propertyList);
    }

}
