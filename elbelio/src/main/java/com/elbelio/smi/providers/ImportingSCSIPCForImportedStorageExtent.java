/*
 * Provides an association class through its instrumentation and also declares which
 * instance-lifecycle indications it supports. The constructor fixes the instrumentation.
 * Enumeration, association traversal and reference traversal pass through without an authorization
 * step. getInstance checks read access before it delegates. getSupportedIndications returns a
 * fixed array of three queries that cover the creation, deletion and modification of
 * CIM_ProtocolControllerForUnit instances.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Implementation of ImportingSCSIPCForImportedStorageExtent
 */
public class ImportingSCSIPCForImportedStorageExtent extends BaseAssociatorProvider {

    /**
     * Holds three WQL-style queries, one for each lifecycle event class (creation, deletion,
     * modification), and each is limited by ISA to CIM_ProtocolControllerForUnit sources;
     * getSupportedIndications returns this array itself.
     */
    private static String[] SUPPORTED_INDICATIONS = new String[]{
        "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
        "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit"};
    
    public ImportingSCSIPCForImportedStorageExtent() {
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ImportingSCSIPCForImportedStorageExtentInstrumentation"));
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> handle,
            CIMObjectPath assocPath, CIMObjectPath cop, String resultClass,
            String role, String resultRole, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Delegates without authorization, unlike getInstance; every argument reaches the
        // instrumentation as received.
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
        // Calls the instrumentation's longer enumerate form and fills its two extra trailing
        // parameters with null.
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
        // The reference walk does not take resultClass or resultRole, so only role narrows the
        // references returned.
        getInstrumentation().refEnumerate(handle, assocPath, cop, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // getInstance is the only method in this class that calls authorizeGet before it
        // delegates.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly,
                includeClassOrigin, propertyList);
    }
    
    @Override
    public String[] getSupportedIndications() {
        // Returns the static array without copying it, so every call returns the same three
        // queries.
        return SUPPORTED_INDICATIONS;
    }
}
