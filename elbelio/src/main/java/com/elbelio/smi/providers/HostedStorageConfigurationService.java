/*
 * Exposes one CIM class through delegation alone: each request method calls the instrumentation
 * object that the constructor obtained by class name. Results of instance, reference and
 * associator enumeration go into the iterator handed in, and getInstance returns the one instance
 * found. Besides that instrumentation, reached via getInstrumentation(), no state is kept. Only
 * getInstance calls authorizeGet before delegating.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HostedStorageConfigurationService
 */
public class HostedStorageConfigurationService extends
        BaseAssociatorProvider {

    /**
     * Base constructor, assigns HostedStorageConfigurationServiceInstrumentation to this
     */
    public HostedStorageConfigurationService() {
        // The fully qualified name is assembled from two literals; since it is only a string,
        // nothing at compile time confirms that such a class exists.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation."
                                + "HostedStorageConfigurationServiceInstrumentation"));

    }

    /**
     * The caller's nine arguments are passed on, and the instrumentation's two extra trailing
     * parameters get null.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Results are written into result rather than returned.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

    }

    /**
     * authorizeGet precedes the lookup, so when it throws, the instrumentation is not called.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {


        //security check
        authorizeGet();

        // The instance comes back from the instrumentation untouched.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    /**
     * No extra arguments are added here, unlike the two nulls in enumerate.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // The order is filterQueryLanguage, then filterQuery, the same language-then-query order as
        // in enumerate. Both are String, so swapping them would still compile.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);


    }

    /**
     * resultClass, role and resultRole are consecutive Strings in both signatures; their order
     * must match, because a swap would compile.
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
