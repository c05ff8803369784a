/*
 * Acts as the provider for one CIM class, handing every request to an instrumentation object that
 * the constructor looks up by name. Output from enumerate, refEnumerate and assocEnumerate goes
 * into the caller's CustomCloseableIterator, and getInstance returns one CIMInstance. The methods
 * share only the instrumentation reached through getInstrumentation(). authorizeGet is called in
 * getInstance and in none of the other three overrides.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_HostedReplicationService
 */
public class HostedReplicationService extends
        BaseAssociatorProvider {

    /**
     * base constructor assigns HostedReplicationServiceInstrumentation to this
     */
    public HostedReplicationService() {
        // This string is the only link to the instrumentation class. It is not checked at compile
        // time, so a renamed class needs a matching edit here.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation." +
                                "HostedReplicationServiceInstrumentation"));
    }
     

    /**
     * The instrumentation's enumerate needs two parameters this provider does not have; they are
     * passed as null.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Nothing is returned here; results land in result.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

    }

    /**
     * The authorizeGet call must come before the delegation below, so that a failed check stops
     * the request first.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {


        //security check
        authorizeGet();

        // The returned instance comes straight from the instrumentation, unaltered.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    /**
     * The caller's ten arguments pass through one for one, with no nulls appended as in enumerate.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // Keep filterQueryLanguage ahead of filterQuery. enumerate takes its filter pair in the
        // same order.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);


    }

    /**
     * Twelve arguments go through in order. resultClass, role and resultRole are consecutive
     * String parameters, so a mix-up among them would compile.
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
