/*
 * Forwards CIM instance, enumeration, reference and association requests for one provider class to
 * an instrumentation object fixed in the constructor. getInstrumentation supplies that object to
 * each override, so it must be installed before any request. getInstance alone calls authorizeGet
 * before delegating; the three enumeration methods go straight to the instrumentation. All
 * arguments are passed on without change.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Extends BaseAssociatorProvider, which is what allows refEnumerate and assocEnumerate to be
 * overridden here alongside getInstance and enumerate.
 */
public class StorageSettingsAssociatedToCapabilitiesForThinProvisioning extends BaseAssociatorProvider
{

    public StorageSettingsAssociatedToCapabilitiesForThinProvisioning()
    {
        super();
        // Looked up by a class-name string, so the compiler does not check it; a misspelling
        // appears only at run time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingsAssociatedToCapabilitiesForThinProvisioningInstrumentation"));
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
        // Returns nothing of its own; iter goes along with the request. Null fills the
        // instrumentation's two trailing parameters, which have no matching parameter in this
        // override.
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
        // Precedes the lookup, so a throw here stops the request before the instrumentation sees
        // it.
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
        // All ten arguments go through in order. Without resultClass or resultRole, role is the
        // only role value passed on. No authorizeGet call is made in this method.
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
        // Twelve arguments are forwarded as received; resultClass and resultRole are the two that
        // refEnumerate does not carry. This method does no authorization of its own.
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
