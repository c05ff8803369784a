/*
 * Backs a CIM class by forwarding each request to the instrumentation object named in its
 * constructor. Listings of instances, references and associators are written into the iterator
 * given by the caller, and getInstance returns its one result directly. The shared state is the
 * instrumentation reached through getInstrumentation(). Access is checked with authorizeGet only
 * on the getInstance path; the other overrides delegate straight away.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_HostedLunMaskPrivilegeService
 */
public class HostedLunMaskPrivilegeService extends
        BaseAssociatorProvider {

    /**
     * base constructor assigns HostedLunMaskPrivilegeServiceInstrumentation to this
     */
    public HostedLunMaskPrivilegeService() {
        // The class name is split across two concatenated literals. Only the joined string
        // matters, and nothing at compile time ties it to an existing class.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation."
                                + "HostedLunMaskPrivilegeServiceInstrumentation"));

    }

    /**
     * Of the instrumentation's eleven enumerate parameters, the last two always receive null from
     * this provider.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {

        // Output goes into result; the caller reads it from there once this returns.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

    }

    /**
     * The authorizeGet call comes first, so a failed check ends the request before the
     * instrumentation is reached.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {

        //security check
        authorizeGet();

        // The instrumentation's result, null or not, becomes this method's return value.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    /**
     * This call takes role but no resultClass or resultRole, and no trailing nulls are added.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // The parameter order here puts filterQueryLanguage before filterQuery, the same as the
        // filter pair in enumerate.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);


    }

    /**
     * resultClass, role and resultRole are adjacent Strings, so their order is not checked by the
     * compiler.
     */
    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // Every argument, including continueOnError and isObjectPath, is handed on as received.
        this.getInstrumentation().assocEnumerate(iter, associationPath, path, resultClass, role,
                resultRole, includeClassOrigin, propList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);


    }

}
