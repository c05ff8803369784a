/*
 * Serves the CIM association class for StorageSetting instances generated from the capabilities of
 * a primordial pool. It delegates every operation to one instrumentation object. The constructor
 * looks that object up by fully qualified class name and stores it. Each method then reads it back
 * with getInstrumentation() and passes its arguments on unchanged. Of the four operations, only
 * getInstance calls authorizeGet() before delegating.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This provider is used for the CIM class which specifies Storage Settings generated
 * from capabilities of Primordial Pool.
 */
public class StorageSettingsGeneratedFromCapabilitiesOfPrimordialPool extends BaseAssociatorProvider {
    public StorageSettingsGeneratedFromCapabilitiesOfPrimordialPool() {
        // Resolves the instrumentation from a class-name string; a wrong or outdated name surfaces
        // only at run time. It is set here because every later call reads it back.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StorageSettingsGeneratedFromCapabilitiesOfPrimordialPoolInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op, boolean localOnly,
                             boolean includeClassOrigin, String[] propertyList,
                             String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Enumeration forwards all provider arguments in order and appends two nulls for the extra
        // parameters the instrumentation's enumerate takes.
        getInstrumentation()
                .enumerate(iter, op, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // authorizeGet() runs before the lookup is delegated, so its check precedes any instance
        // retrieval.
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
        // References are produced by the instrumentation from the same iterator and filter values;
        // no argument is altered here.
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
        // Associator results are left entirely to the instrumentation, including any narrowing by
        // resultClass, role or resultRole.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
