/*
 * Implements one CIM provider purely by delegation: the constructor fetches an instrumentation
 * object by class name, and every request method forwards to it. Results of the three enumeration
 * kinds are written into the iterator the caller passes, while getInstance returns its instance.
 * The only state is the instrumentation returned by getInstrumentation(). getInstance is the one
 * method that calls authorizeGet before delegating.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_HostedSnapshotPool
 */
public class HostedSnapshotPool extends BaseAssociatorProvider {

    /**
     * base constructor, assigns HostedSnapshotPoolInstrumentation to this
     */
    public HostedSnapshotPool() {
        // The instrumentation is found by a class name joined from two literals. The compiler
        // cannot tie this string to a class, so it must be kept in step with the class's name.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation."
                                + "HostedSnapshotPoolInstrumentation"));

    }
         

    /**
     * Two nulls are added after isObjectPath to fill the extra parameters of the instrumentation's
     * enumerate.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        this.getInstrumentation().enumerate(result, objPath, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath, null, null);

    }

    /**
     * authorizeGet is called first; if it throws, the instrumentation never sees the request.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {


        //security check
        authorizeGet();

        // The instrumentation's answer is returned without change.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    /**
     * Ten arguments are forwarded with none added or dropped.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // filterQueryLanguage comes before filterQuery here, as in enumerate.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);


    }

    /**
     * resultClass, role and resultRole are three neighbouring String parameters; swapping any two
     * would compile yet change what is matched.
     */
    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        this.getInstrumentation().assocEnumerate(iter, associationPath, path, resultClass, role,
                resultRole, includeClassOrigin, propList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);


    }

}
