/*
 * Delegates CIM getInstance, enumerate, reference and association requests for one provider class
 * to an instrumentation object that the constructor picks. Every override reaches that object
 * through getInstrumentation, so construction must finish before any request is served.
 * getInstance is the only method that calls authorizeGet before forwarding; the enumeration paths
 * forward at once. No argument is altered on the way through.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Extends BaseAssociatorProvider rather than BaseProvider, which is why refEnumerate and
 * assocEnumerate can be overridden below alongside the plain instance methods.
 */
public class StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool extends BaseAssociatorProvider
{

    public StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPool()
    {
        super();
        // The instrumentation comes from a lookup keyed by a class-name string, so the compiler
        // cannot check the name.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutAssociatedToCapabilitiesOfPrimordialPoolInstrumentation"));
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
        // The override adds nothing of its own: iter and the nine request arguments go through,
        // and the instrumentation's two trailing parameters receive null.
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
        // Authorization happens first; if it throws, the instrumentation is never asked for the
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

        // The ten arguments go through in order and unchanged, including iter. No authorizeGet
        // call is made in this method, unlike getInstance.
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
        // Twelve arguments are forwarded as received. resultClass and resultRole travel here but
        // have no counterpart in refEnumerate above.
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
