/*
 * Serves an associator provider whose requests all go to an AuthorizedTargetInstrumentation loaded
 * by class name in the constructor. getInstance checks authorization and delegates directly.
 * Enumeration, associator traversal and reference traversal forward their arguments unchanged. The
 * last two run on an executor thread started by the base class's associators and references
 * methods after authorization. Unlike AuthorizedSubject, it declares no indication list of its
 * own.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.AuthorizedTargetInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AuthorizedTarget extends BaseAssociatorProvider {

    public AuthorizedTarget() {
        super();
        // The loaded class must be an AuthorizedTargetInstrumentation for the cast in
        // getInstrumentation to succeed. A mismatch only shows up when a request first calls that
        // method.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedTargetInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        getInstrumentation().enumerate(iter, op, localOnly,
                includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath objectName,
                                   boolean localOnly,
                                   boolean includeClassOrigin,
                                   String[] propertyList)
            throws WBEMException {

        // Make sure the user is authorized.
        authorizeGet();

        // A WBEMException from the lookup propagates straight to the caller, because getInstance
        // runs on the calling thread rather than through the executor.
        return getInstrumentation().getInstance(objectName, localOnly,
                includeClassOrigin, propertyList);
    }
    
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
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
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Results and errors both go through iter. A WBEMException thrown here is recorded on iter
        // and closes it, so the client sees the failure while iterating.
        getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass,
                role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);
    }
    
    @Override
    protected AuthorizedTargetInstrumentation getInstrumentation() throws WBEMException {
        return (AuthorizedTargetInstrumentation) super.getInstrumentation();
    }
}
