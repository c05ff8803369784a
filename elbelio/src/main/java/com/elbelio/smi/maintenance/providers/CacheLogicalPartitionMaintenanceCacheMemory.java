/*
 * Serves CIM requests for the HITACHI_CacheLogicalPartitionMaintenanceCacheMemory association by
 * handing each one to a single instrumentation object that the constructor binds. Enumeration,
 * single-instance reads, reference lookups and associator lookups all read that shared
 * instrumentation and pass their arguments straight through. Within this class, only getInstance
 * adds a step of its own, calling authorizeGet before it delegates.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ServiceProvider for HITACHI_CacheLogicalPartitionMaintenanceCacheMemory
 */
public class CacheLogicalPartitionMaintenanceCacheMemory extends BaseAssociatorProvider {

    /**
     * Base constructor. assigns CacheLogicalPartitionMaintenanceCacheMemoryInstrumentation to this
     */
    public CacheLogicalPartitionMaintenanceCacheMemory() {
        // The instrumentation is chosen by a class-name string that is joined at compile time from
        // two literals, so the compiler never checks it against a real class. Renaming or moving
        // that class means this text must change with it.
        this
                .setInstrumentation(BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation."
                                + "CacheLogicalPartitionMaintenanceCacheMemoryInstrumentation"));

    }

    /**
     * Nothing is returned here, so any results reach the caller only through the iterator passed
     * in.
     */
    @Override
    protected void enumerate(CustomCloseableIterator<?> result,
            CIMObjectPath objPath, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing nulls fill parameters that the instrumentation's enumerate takes beyond
        // this method's own. Every other argument goes through unchanged.
        this.getInstrumentation()
                .enumerate(result, objPath, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);

    }

    @Override
    public CIMInstance getInstance(CIMObjectPath objectPath,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {

        //security check
        authorizeGet();

        // The instrumentation is reached only if authorizeGet returns normally. Its result is
        // returned as is.
        return this.getInstrumentation().getInstance(objectPath, localOnly, includeClassOrigin,
                propertyList);

    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path, String role,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // Reference lookups carry role as their only filter and have no result class or result
        // role.
        this.getInstrumentation().refEnumerate(iter, associationPath, path, role,
                includeClassOrigin, propList, filterQueryLanguage, filterQuery,
                continueOnError, isObjectPath);

    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath associationPath, CIMObjectPath path,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {

        // The arguments are positional and resultClass, role and resultRole are all Strings, so
        // swapping any two of them would still compile while quietly changing the filter.
        this.getInstrumentation().assocEnumerate(iter, associationPath, path, resultClass, role,
                resultRole, includeClassOrigin, propList, filterQueryLanguage,
                filterQuery, continueOnError, isObjectPath);

    }

}
