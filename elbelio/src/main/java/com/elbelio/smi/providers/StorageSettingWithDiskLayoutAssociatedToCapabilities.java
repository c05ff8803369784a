/*
 * Serves CIM instance, association and reference requests for one provider class by delegating
 * each to an instrumentation object chosen in the constructor. getInstance, enumerate,
 * assocEnumerate and refEnumerate all read that object back through getInstrumentation, so it must
 * be set before any request arrives. Only getInstance calls authorizeGet before delegating; the
 * three enumeration methods forward straight away. Arguments pass through in the order they are
 * received.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSettingWithDiskLayoutAssociatedToCapabilities extends BaseAssociatorProvider
{

    public StorageSettingWithDiskLayoutAssociatedToCapabilities()
    {
        super();
        // Named by a class-name string, so a typo surfaces only at run time, when the lookup is
        // made.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutAssociatedToCapabilitiesInstrumentation"));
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
        // Nothing is returned here; iter travels with the request. Null fills the
        // instrumentation's last two parameters, which this override has no values for.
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
        // Runs before delegation, so if it throws, no instance lookup takes place.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(op,
                                                     localOnly,
                                                     includeClassOrigin,
                                                     propertyList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> pIter,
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
                                  boolean pIsObjectPath)
        throws WBEMException
    {
        // All twelve parameters go through unchanged and in order, including resultClass and
        // resultRole, which the reference variant below does not have. This method itself makes no
        // authorizeGet call.
        this.getInstrumentation().assocEnumerate(pIter,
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
                                                 pIsObjectPath);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> pIter,
                                CIMObjectPath assocName,
                                CIMObjectPath objectName,
                                String role,
                                boolean includeClassOrigin,
                                String[] propertyList,
                                String filterQueryLanguage,
                                String filterQuery,
                                boolean continueOnError,
                                boolean pIsObjectPath)
        throws WBEMException
    {
        // Forwards its ten parameters unchanged. Unlike assocEnumerate, it has no resultClass or
        // resultRole, so role is the only role argument the instrumentation receives.
        this.getInstrumentation().refEnumerate(pIter,
                                               assocName,
                                               objectName,
                                               role,
                                               includeClassOrigin,
                                               propertyList,
                                               filterQueryLanguage,
                                               filterQuery,
                                               continueOnError,
                                               pIsObjectPath);
    }
}
