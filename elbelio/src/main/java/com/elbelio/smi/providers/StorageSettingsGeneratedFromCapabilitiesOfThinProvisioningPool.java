/*
 * Handles the CIM association for StorageSetting instances generated from the capabilities of a
 * thin provisioning pool. It acts as a thin layer over one instrumentation object. That object is
 * resolved by class name in the constructor and read back by every method through
 * getInstrumentation(). getInstance calls authorizeGet() before forwarding. enumerate,
 * refEnumerate and assocEnumerate hand their parameters on without any check in this class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This provider is used to provide the StorageSetting instances generated from the capabilities of a
 * thin provisioning pool.
 */
public class StorageSettingsGeneratedFromCapabilitiesOfThinProvisioningPool extends BaseAssociatorProvider {
    public StorageSettingsGeneratedFromCapabilitiesOfThinProvisioningPool(){
        // The instrumentation class is named by a string, so the name must match the real class
        // exactly. It is stored before any request can arrive, because each method below reads it
        // back.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageSettingsGeneratedFromCapabilitiesOfThinProvisioningPoolInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Two nulls are appended after the provider's arguments to fill the two extra parameters
        // of the instrumentation's enumerate.
        getInstrumentation()
                .enumerate(iter, op, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization is requested first, so the check comes before the instance lookup is
        // handed on.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
                                CIMObjectPath assocName, CIMObjectPath objectName, String role,
                                boolean includeClassOrigin, String[] propertyList,
                                String filterQueryLanguage, String filterQuery,
                                boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Reference enumeration hands the iterator and every filter argument through unchanged.
        getInstrumentation().refEnumerate(iter, assocName, objectName, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
                                  CIMObjectPath assocName, CIMObjectPath objectName,
                                  String resultClass, String role, String resultRole,
                                  boolean includeClassOrigin, String[] propertyList,
                                  String filterQueryLanguage, String filterQuery,
                                  boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Associator enumeration is delegated with its role and result-class arguments exactly as
        // received; no narrowing happens here.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
