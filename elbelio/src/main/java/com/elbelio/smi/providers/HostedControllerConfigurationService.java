/*
 * Answers CIM requests for one class by passing every call, arguments unchanged, to an
 * instrumentation object picked by class name in the constructor. Enumeration and association
 * calls write their output into the CustomCloseableIterator the caller supplies, while getInstance
 * returns a single CIMInstance. Each method fetches its delegate through getInstrumentation() at
 * call time. Of the four request methods, only getInstance calls authorizeGet before delegating;
 * the other three add no step of their own.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HostedControllerConfigurationService
 */
public class HostedControllerConfigurationService extends
        BaseAssociatorProvider {

    /**
     * Base constructor
     */
    public HostedControllerConfigurationService() {
        // The instrumentation is chosen by a fully qualified class name built from two string
        // literals, so the compiler cannot check that it names a real class; renaming that class
        // means editing this string too.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation."
                                + "HostedControllerConfigurationServiceInstrumentation"));

    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The instrumentation's enumerate takes two parameters more than this override receives,
        // and both are filled with null. Results reach the caller through result, not a return
        // value.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

    }

    /**
     * authorizeGet runs before the instrumentation is consulted, so if it throws, no lookup
     * happens and the exception goes to the caller.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {


        //security check
        authorizeGet();

        // Whatever the instrumentation returns, including null, is handed back as is.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Arguments pass through by position. Here filterQueryLanguage comes before filterQuery, as
        // in enumerate.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);

    }

    /**
     * All twelve arguments pass through in order. resultClass, role and resultRole are three
     * adjacent String parameters, so reordering them would still compile.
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
