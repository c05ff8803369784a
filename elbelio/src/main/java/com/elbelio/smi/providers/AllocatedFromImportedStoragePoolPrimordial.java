/*
 * Exposes an association provider whose every operation forwards to one instrumentation object
 * chosen in the constructor. setInstrumentation runs before any request, since enumerate,
 * getInstance, refEnumerate and assocEnumerate each fetch the object through getInstrumentation
 * and pass their arguments on unchanged. The class declares no fields of its own.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromImportedStoragePoolPrimordial extends
        BaseAssociatorProvider {

    public AllocatedFromImportedStoragePoolPrimordial() {
        super();
        // Binding happens once per provider object, and the class name is plain text the compiler
        // does not check.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedFromImportedStoragePoolPrimordialInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing nulls are the only arguments not taken from the caller; nothing is
        // returned, so any results can only come back through iter.
        getInstrumentation()
                .enumerate(iter, op, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // In getInstance the access check comes before the lookup, so a check that throws stops
        // the call before the instrumentation is touched.
        authorizeGet();
        return this
                .getInstrumentation()
                .getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Roles and filters pass straight through with no defaults filled in, so null arguments
        // arrive at the instrumentation exactly as given.
        getInstrumentation()
                .refEnumerate(iter, assocName, objectName, role,
                        includeClassOrigin, propertyList, filterQueryLanguage,
                        filterQuery, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        getInstrumentation()
                .assocEnumerate(iter, assocName, objectName, resultClass, role,
                        resultRole, includeClassOrigin, propertyList,
                        filterQueryLanguage, filterQuery, continueOnError,
                        isObjectPath);
    }
}
