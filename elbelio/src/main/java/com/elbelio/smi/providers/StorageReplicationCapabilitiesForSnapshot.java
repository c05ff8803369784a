/*
 * Answers CIM instance requests for one provider class by forwarding each request to an
 * instrumentation object that the constructor fixes. getInstance and enumerate both read that
 * object back through getInstrumentation, so it has to be set before either one runs. Both pass
 * their arguments on unchanged. Only getInstance calls authorizeGet first. No indications are
 * offered.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageReplicationCapabilitiesForSnapshot extends BaseProvider
{
    /**
     * An empty array rather than null, so callers can loop over it without a null check. Every
     * call hands out this same array object.
     */
    private static String[] SUPPORTED_INDICATIONS = {};

    public StorageReplicationCapabilitiesForSnapshot()
    {
        super();
        // The instrumentation is named by a class-name string, so the compiler does not catch a
        // misspelling here.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageReplicationCapabilitiesForSnapshotInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op,
                                             boolean localOnly,
                                             boolean includeClassOrigin,
                                             String[] propertyList) throws WBEMException
    {
        // Runs before the forwarding call, so if it throws, the instrumentation is never asked for
        // the instance.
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
        // Returns nothing itself; iter is handed to the instrumentation with the request. The two
        // trailing parameters of the instrumentation's enumerate receive null.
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
