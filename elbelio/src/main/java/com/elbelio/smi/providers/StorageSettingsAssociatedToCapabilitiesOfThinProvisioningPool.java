/*
 * Serves CIM instance, enumeration, reference and association requests for one provider class by
 * delegating each to an instrumentation object chosen in the constructor. getInstrumentation
 * supplies that object to all four overrides, so it must be in place before any request.
 * getInstance is the only path that calls authorizeGet before delegating. Every argument is
 * forwarded unchanged and in order.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Its base, BaseAssociatorProvider, declares the refEnumerate and assocEnumerate methods
 * overridden below; the plain providers in this package extend BaseProvider and do not override
 * them.
 */
public class StorageSettingsAssociatedToCapabilitiesOfThinProvisioningPool extends BaseAssociatorProvider
{

    public StorageSettingsAssociatedToCapabilitiesOfThinProvisioningPool()
    {
        super();
        // Selected by a class-name string, which the compiler cannot verify, so a typo fails only
        // when construction runs.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingsAssociatedToCapabilitiesOfThinProvisioningPoolInstrumentation"));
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
        // trailing parameters receive null.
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
        // Runs before the lookup, so if it throws, no instrumentation call is made.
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
        // The ten arguments pass through in order. role is the only role value here, since
        // refEnumerate has no resultClass or resultRole. No authorizeGet call is made.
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
        // Forwards twelve arguments unchanged, including resultClass and resultRole. Like
        // refEnumerate, this method performs no authorization of its own.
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
