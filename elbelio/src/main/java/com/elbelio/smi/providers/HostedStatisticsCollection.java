/*
 * Serves a CIM class by sending each incoming request to an instrumentation object chosen by name
 * at construction. Enumerations and association walks push their results into the
 * CustomCloseableIterator supplied by the caller, while getInstance returns one CIMInstance. No
 * state is kept besides the instrumentation reached via getInstrumentation(). authorizeGet guards
 * getInstance only; the other request methods delegate without any check of their own.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_HostedStatisticsCollection
 */
public class HostedStatisticsCollection extends BaseAssociatorProvider {

    /**
     * base constructor, assigns HostedStatisticsCollectionInstrumentation to this
     */
    public HostedStatisticsCollection() {
        // The target is given as a fully qualified class name in two literals. The compiler does
        // not verify it, so it must track the real class name.
        this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation." +
                "HostedStatisticsCollectionInstrumentation"));
    }

    /**
     * The instrumentation's enumerate has eleven parameters; the two this provider lacks are
     * passed as null, and output goes into result.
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
     * Ordering matters here: authorizeGet runs first, so a rejected request throws before any
     * instance is looked up.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        //security check
        authorizeGet();

        // The instrumentation's result is returned directly.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);
    }

    /**
     * The arguments are forwarded one for one; unlike enumerate, nothing is appended.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The argument order matches enumerate: filterQueryLanguage comes before filterQuery.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);
    }

    /**
     * The three String parameters resultClass, role and resultRole are adjacent, so any reordering
     * among them would go unnoticed at compile time.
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
