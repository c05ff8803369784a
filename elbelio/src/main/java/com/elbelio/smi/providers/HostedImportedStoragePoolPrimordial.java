/*
 * Provides one CIM class by delegating each request to an instrumentation instance fetched by name
 * when the object is built. Enumerate, refEnumerate and assocEnumerate return nothing and fill the
 * CustomCloseableIterator passed in, while getInstance hands back a CIMInstance. The constructor
 * must set the instrumentation before the other methods use it, and Java's construction order
 * guarantees that. Only getInstance puts authorizeGet in front of its delegation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HostedImportedStoragePoolPrimordial
 */
public class HostedImportedStoragePoolPrimordial extends BaseAssociatorProvider {

    /**
     * base constructor assigns HostedImportedStoragePoolPrimordialInstrumentation to this
     */
    public HostedImportedStoragePoolPrimordial() {
        // Unlike its sibling providers, this one passes the full class name as a single literal.
        // The compiler does not check it, so it must match the instrumentation class's real
        // package and name.
        this
                .setInstrumentation(
                        BaseInstrumentation
                                .getInstrumentationInstance(
                                        "com.elbelio.smi.instrumentation.HostedImportedStoragePoolPrimordialInstrumentation"));

    }

    /**
     * enumerate receives nine arguments and passes eleven to the instrumentation. The last two are
     * null because this provider has nothing to supply for them.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The call's output arrives in result; this method returns nothing itself.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

    }

    /**
     * authorizeGet must stay ahead of the return statement; if it throws, getInstance ends without
     * asking the instrumentation.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {


        //security check
        authorizeGet();

        // The instance is returned exactly as the instrumentation produces it.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    /**
     * The ten arguments are handed on with no trailing nulls, unlike enumerate.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // filterQueryLanguage comes before filterQuery in this call, the same filter pair order as
        // in enumerate. Keep them in place.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);


    }

    /**
     * resultClass, role and resultRole sit next to each other and are all String, so a swap among
     * them would compile and change the query.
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
