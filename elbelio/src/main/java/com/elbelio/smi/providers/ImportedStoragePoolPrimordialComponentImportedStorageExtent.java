/*
 * Serves one CIM association class by handing each request to an instrumentation object that the
 * constructor sets once from a fully qualified class name. Reading a single instance calls
 * authorizeGet before it delegates. Plain enumeration, association traversal and reference
 * traversal delegate at once, and this class makes no authorization call for them. Each override
 * passes its arguments on unchanged and in the same order, so filtering, result shaping and error
 * handling are left to the instrumentation and the base classes.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SMI-S ImportedStoragePoolPrimordialComponentImportedStorageExtent
 * Implementation of SMI-S Imported StoragePool Primordial Component Imported Storage Extent
 * Class implements SMI-S indications: none.
 */
public class ImportedStoragePoolPrimordialComponentImportedStorageExtent extends BaseAssociatorProvider {

    /**
     * The constructor has to set the instrumentation because every method below uses the result of
     * getInstrumentation directly, with no null check.
     */
    public ImportedStoragePoolPrimordialComponentImportedStorageExtent() {
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialComponentImportedStorageExtentInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // This runs first, so the instrumentation is reached only if authorizeGet returns
        // normally; an exception it throws ends the request here.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin,
                propertyList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String resultClass,
            String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Passes the association path and the source path together with resultClass and
        // resultRole, two filters that refEnumerate below does not receive.
        getInstrumentation().assocEnumerate(handle, assocPath, cop, resultClass,
                role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The instrumentation's enumerate takes two more trailing arguments than this method
        // receives, and both are passed here as null.
        getInstrumentation().enumerate(handle, cop, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath,
                null, null);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().refEnumerate(handle, assocPath, cop, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }
}
