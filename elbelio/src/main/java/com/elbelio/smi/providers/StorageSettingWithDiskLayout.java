/*
 * Passes CIM getInstance and enumerate requests for one provider class straight to an
 * instrumentation object installed by the constructor. Both methods need that object in place
 * before they are called. Only getInstance authorizes first, through authorizeGet; enumerate
 * forwards without that step.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSettingWithDiskLayout extends BaseProvider
{
    public StorageSettingWithDiskLayout()
    {
        super();
        // Set right after super(), so the instrumentation is in place before any request method
        // can read it through getInstrumentation. It is looked up by a class-name string, which
        // the compiler cannot check.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutInstrumentation"));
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
        // Every received argument is forwarded in its original order. Null fills the
        // instrumentation's two trailing parameters.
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
        // Authorization precedes the lookup, so an exception here leaves the instrumentation
        // uncalled.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(op,
                                                     localOnly,
                                                     includeClassOrigin,
                                                     propertyList);
    }
}
