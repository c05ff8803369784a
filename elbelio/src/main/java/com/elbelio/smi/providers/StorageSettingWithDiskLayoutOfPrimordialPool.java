/*
 * Hands CIM getInstance and enumerate requests for one provider class to an instrumentation object
 * set by the constructor. Both methods rely on that object being installed already, and both
 * forward their arguments untouched. Only getInstance calls authorizeGet first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSettingWithDiskLayoutOfPrimordialPool extends BaseProvider
{
    public StorageSettingWithDiskLayoutOfPrimordialPool()
    {
        super();
        // The instrumentation is found through a class-name string, so a wrong name is caught only
        // at run time, not by the compiler.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutOfPrimordialPoolInstrumentation"));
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
        // Returns nothing itself; iter is handed on with the request. The instrumentation's two
        // extra trailing parameters receive null.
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
    public CIMInstance getInstance(CIMObjectPath op,
                                             boolean localOnly,
                                             boolean includeClassOrigin,
                                             String[] propertyList) throws WBEMException
    {
        // Runs before the lookup, so an exception here means the instrumentation never sees the
        // request. The enumerate path above has no such call.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(op,
                                                     localOnly,
                                                     includeClassOrigin,
                                                     propertyList);
    }
}
