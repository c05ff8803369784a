/*
 * Exposes an association class: each request is forwarded to an instrumentation object that the
 * constructor picks by its fully qualified class name. getInstance is the only method that calls
 * authorizeGet, and it does so before it delegates. Enumeration, association traversal and
 * reference traversal pass every argument through in order. No supported indications are declared
 * in this class.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * SMI-S LDEVExtentBasedOnArrayGroup 
 * Implementation of SMI-S LDEVExtentBasedOnArrayGroup
 * Class implements SMI-S indications: none.
 */
public class LDEVExtentBasedOnArrayGroup extends BaseAssociatorProvider {

    public LDEVExtentBasedOnArrayGroup() {
        // Every method below depends on this assignment, since each one calls getInstrumentation
        // and then invokes methods on the result directly.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.LDEVExtentBasedOnArrayGroupInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Checks read permission before the instrumentation is called; if the check throws, no
        // instance is fetched.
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
        // Forwards the association request with its resultClass and resultRole filters;
        // continueOnError and isObjectPath are passed on as given.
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
        // Uses the instrumentation's enumerate form that takes two extra trailing parameters, and
        // supplies null for both.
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
        // Gets the same source and association paths as assocEnumerate but no result-side filters,
        // only role.
        getInstrumentation().refEnumerate(handle, assocPath, cop, role,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }
}
