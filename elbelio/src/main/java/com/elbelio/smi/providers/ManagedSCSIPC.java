/*
 * Exposes an association class by forwarding each operation to an instrumentation object that the
 * constructor sets from a fully qualified class name. getInstance is the only method that checks
 * read access, calling authorizeGet before it delegates. Enumeration, association traversal and
 * reference traversal go straight to the instrumentation with their arguments unchanged. No
 * indication list is declared in this class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SMI-S ManagedSCSIPC 
 * Implementation of SMI-S ManagedSCSIPC
 * Class implements SMI-S indications: none.
 */
public class ManagedSCSIPC extends BaseAssociatorProvider {

    public ManagedSCSIPC() {
        // Sets the single instrumentation object that every method in this class uses through
        // getInstrumentation.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ManagedSCSIPCInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // authorizeGet comes first, so the instance is fetched only when the check returns
        // normally.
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
        // Passes both paths and the resultClass, role and resultRole filters on unchanged; this
        // class does not check or alter any of them.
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
        // Enumeration calls the instrumentation's longer form and supplies null for its last two
        // parameters.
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
        // Unlike assocEnumerate, this call has no resultClass or resultRole, so role is the only
        // narrowing filter passed along.
        getInstrumentation().refEnumerate(handle, assocPath, cop, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }
}
