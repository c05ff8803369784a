/*
 * Delegates CIM instance, enumeration, reference and association requests for one provider class
 * to an instrumentation object set in the constructor. Each override fetches that object through
 * getInstrumentation, so the constructor must run to completion before any request. Only
 * getInstance calls authorizeGet first; the enumeration methods forward at once. No argument is
 * changed or reordered on the way through.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Derives from BaseAssociatorProvider, so it overrides refEnumerate and assocEnumerate in addition
 * to the instance methods the plain providers share.
 */
public class StorageSettingsAssociatedToCapabilitiesOfSnapshotPool extends BaseAssociatorProvider
{
    public StorageSettingsAssociatedToCapabilitiesOfSnapshotPool()
    {
        super();
        // The instrumentation is chosen by a class-name string, so a wrong name is caught only at
        // run time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingsAssociatedToCapabilitiesOfSnapshotPoolInstrumentation"));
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
        // iter and the nine request arguments are forwarded as received. The instrumentation's
        // extra two trailing parameters get null.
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
        // Authorization comes first; if it throws, the instrumentation is never asked for the
        // instance.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(op,
                                                     localOnly,
                                                     includeClassOrigin,
                                                     propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
                                CIMObjectPath assocName,
                                CIMObjectPath objectName,
                                String role,
                                boolean includeClassOrigin,
                                String[] propertyList,
                                String filterQueryLanguage,
                                String filterQuery,
                                boolean continueOnError,
                                boolean isObjectPath)
        throws WBEMException
    {
        // Forwards all ten arguments unchanged. It carries no resultClass or resultRole, and it
        // makes no authorizeGet call of its own.
        this.getInstrumentation().refEnumerate(iter,
                                               assocName,
                                               objectName,
                                               role,
                                               includeClassOrigin,
                                               propertyList,
                                               filterQueryLanguage,
                                               filterQuery,
                                               continueOnError,
                                               isObjectPath);


    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
                                  CIMObjectPath assocName,
                                  CIMObjectPath objectName,
                                  String resultClass,
                                  String role,
                                  String resultRole,
                                  boolean includeClassOrigin,
                                  String[] propertyList,
                                  String filterQueryLanguage,
                                  String filterQuery,
                                  boolean continueOnError,
                                  boolean isObjectPath)
        throws WBEMException
    {
        // Passes twelve arguments straight through, including resultClass and resultRole, which
        // refEnumerate lacks. No authorization happens in this method.
        this.getInstrumentation().assocEnumerate(iter,
                                                 assocName,
                                                 objectName,
                                                 resultClass,
                                                 role,
                                                 resultRole,
                                                 includeClassOrigin,
                                                 propertyList,
                                                 filterQueryLanguage,
                                                 filterQuery,
                                                 continueOnError,
                                                 isObjectPath);


    }

}
