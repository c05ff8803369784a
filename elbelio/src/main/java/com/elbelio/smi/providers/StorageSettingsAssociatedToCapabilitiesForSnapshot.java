/*
 * Serves CIM instance, enumeration, reference and association requests for one provider class by
 * forwarding each to an instrumentation object chosen in the constructor. All four overrides read
 * that object through getInstrumentation, so it has to be set before any call. Only getInstance
 * calls authorizeGet before delegating. Every argument is passed through unchanged and in its
 * received order.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Because it extends BaseAssociatorProvider, the association and reference overrides below are
 * available here. The non-associator providers in this package lack them.
 */
public class StorageSettingsAssociatedToCapabilitiesForSnapshot extends BaseAssociatorProvider
{

    public StorageSettingsAssociatedToCapabilitiesForSnapshot()
    {
        super();
        // A class-name string selects the instrumentation, so a mistyped name fails only when the
        // lookup runs.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingsAssociatedToCapabilitiesForSnapshotInstrumentation"));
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
        // Forwards iter and the request arguments as received. The instrumentation's enumerate has
        // two more parameters, and both get null.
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
        // Runs ahead of the lookup; if it throws, the instrumentation is not reached.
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
        // Passes all ten arguments straight through. This method has no resultClass or resultRole,
        // and it makes no authorizeGet call of its own.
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
        // Forwards twelve arguments unchanged, including resultClass and resultRole, which set it
        // apart from refEnumerate. No authorization call is made here.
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
