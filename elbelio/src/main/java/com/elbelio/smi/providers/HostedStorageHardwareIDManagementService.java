/*
 * Delegates every request for one CIM class to an instrumentation object looked up by class name
 * in the constructor. The three enumerate variants write into the caller's
 * CustomCloseableIterator, while getInstance returns its result. The only shared state is the
 * instrumentation reached through getInstrumentation(). Of the request methods, getInstance alone
 * calls authorizeGet first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedStorageHardwareIDManagementService extends BaseAssociatorProvider {

    /**
     * The instrumentation is chosen by a string, so the compiler cannot check that the class
     * exists or matches this name.
     */
    public HostedStorageHardwareIDManagementService() {
        this
            .setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation."+
                    "HostedStorageHardwareIDManagementServiceInstrumentation"));
    }

    /**
     * The last two arguments to the instrumentation are null, covering parameters this provider
     * does not receive.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    /**
     * The check comes first, so a failing authorizeGet prevents the instrumentation call.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
        boolean localOnly, boolean includeClassOrigin,
        String[] propertyList) throws WBEMException {

        //security check
        authorizeGet();

        // Whatever the instrumentation returns is passed back unchanged.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin, propertyList);

    }

    /**
     * All ten arguments are forwarded as given, with no trailing nulls added.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // filterQueryLanguage comes before filterQuery, as in enumerate. Both are String, so a swap
        // would compile.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
            includeClassOrigin, propList, filterQueryLanguage, filterQuery,
            continueOnError, isObjectPath);
    }

    /**
     * resultClass, role and resultRole are three adjacent String parameters, so their order is not
     * enforced by the compiler.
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
