/*
 * Forwards CIM getInstance and enumerate requests for one provider class to an instrumentation
 * object that the constructor installs. Both methods fetch that object through getInstrumentation
 * and pass their arguments through untouched. Only the single-instance path calls authorizeGet
 * beforehand. The class advertises no indications.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSettingForSnapshot extends BaseProvider
{
    /**
     * Zero-length rather than null, and every call returns this same array instance.
     */
    private static String[] SUPPORTED_INDICATIONS = {};

    public StorageSettingForSnapshot()
    {
        super();
        // Chosen by a class-name string, so a wrong name shows up only at run time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingForSnapshotInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op,
                                             boolean localOnly,
                                             boolean includeClassOrigin,
                                             String[] propertyList) throws WBEMException
    {
        // Comes first, so a failure here stops the request before any instrumentation work.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(op,
                                                     localOnly,
                                                     includeClassOrigin,
                                                     propertyList);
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
        // Returns nothing itself; iter goes to the instrumentation along with the request. The
        // last two parameters, which this override does not receive, are filled with null.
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
    public String[] getSupportedIndications()
    {
        return SUPPORTED_INDICATIONS;
    }
}
