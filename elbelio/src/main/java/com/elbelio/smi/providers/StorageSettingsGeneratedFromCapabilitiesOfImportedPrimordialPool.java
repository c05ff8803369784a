/*
 * Provides the CIM association for StorageSetting instances generated from the capabilities of an
 * imported primordial pool. Every operation is forwarded to an instrumentation object that the
 * constructor resolves by class name and stores. Each method reads it back with
 * getInstrumentation(). getInstance calls authorizeGet() first. The association and enumeration
 * methods delegate their parameters unchanged.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provides StorageSetting instances generated from the capabilities of an imported Primordial Pool.
 */
public class StorageSettingsGeneratedFromCapabilitiesOfImportedPrimordialPool extends BaseAssociatorProvider{

    public StorageSettingsGeneratedFromCapabilitiesOfImportedPrimordialPool(){
        // The two string literals are concatenated into one fully qualified class name at compile
        // time. The name must still match the instrumentation class exactly, or the lookup fails
        // at run time rather than at compile time.
        this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation." +
                        "StorageSettingsGeneratedFromCapabilitiesOfImportedPrimordialPoolInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList)
            throws WBEMException {
        // The authorization step happens before the instrumentation is asked for the instance.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                                  String resultClass, String role, String resultRole, boolean includeClassOrigin,
                                  String[] propertyList, String filterQueryLanguage, String filterQuery,
                                  boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Associator enumeration passes resultClass, role and resultRole through as received; this
        // class applies no filtering of its own.
        getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole,
                includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The two trailing null arguments fill instrumentation parameters that this provider's
        // enumerate does not receive.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                                String role, boolean includeClassOrigin, String[] propertyList,
                                String filterQueryLanguage, String filterQuery, boolean continueOnError,
                                boolean isObjectPath) throws WBEMException {
        // Reference enumeration is likewise a direct pass-through of every argument.
        getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
