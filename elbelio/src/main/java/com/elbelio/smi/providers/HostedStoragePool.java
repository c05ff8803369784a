/*
 * Provides one CIM class by passing each request to an instrumentation object obtained by class
 * name when the provider is constructed. Enumeration, reference and associator requests fill the
 * CustomCloseableIterator the caller supplies, and getInstance returns the single instance. The
 * methods share only the instrumentation from getInstrumentation(). authorizeGet runs on the
 * getInstance path only, ahead of the delegation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_HostedStoragePool
 */
public class HostedStoragePool extends BaseAssociatorProvider {

    /**
     * Base constructor. assigns HostedStoragePoolInstrumentation to this
     */
    public HostedStoragePool() {
        // The class name is split over two literals and is not checked at compile time, so it must
        // name the real instrumentation class.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation."
                                + "HostedStoragePoolInstrumentation"));

    }

    /**
     * The instrumentation's enumerate takes two parameters beyond the nine received here; this
     * provider passes null for both.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The output is placed in result, not returned.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

    }

    /**
     * authorizeGet runs before the instrumentation is asked; if it throws, no lookup is made.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {

        //security check
        authorizeGet();

        // The CIMInstance is returned exactly as the instrumentation supplies it.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    /**
     * Unlike enumerate, this call passes exactly the caller's ten arguments and appends nothing.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // filterQueryLanguage comes before filterQuery, as in enumerate. Both are String, so the
        // compiler will not catch a swap.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);


    }

    /**
     * resultClass, role and resultRole are three neighbouring String parameters, so a change in
     * their order would compile silently.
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
