/*
 * Provides the primordial storage-pool allocation association as a thin layer over an
 * instrumentation chosen by class name in the constructor. Each of the four request methods
 * fetches that instrumentation and passes its arguments on untouched, so results and errors come
 * from the instrumentation. getInstance alone adds an access check first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromStoragePoolPrimordial extends BaseAssociatorProvider {

    public AllocatedFromStoragePoolPrimordial() {
        super();
        // The name is a plain string, so a mismatch with the instrumentation class is not caught
        // at compile time.
        this.setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedFromStoragePoolPrimordialInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // The access check precedes the lookup, so a check that throws prevents the
        // instrumentation from being queried.
        authorizeGet();
        return this.getInstrumentation()
                .getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName,
            String resultClass, String role, String resultRole,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {

        // resultClass, role and resultRole are not validated here; null or empty values reach the
        // instrumentation exactly as the client sent them.
        this.getInstrumentation()
                .assocEnumerate(iter, assocName, objectName, resultClass, role,
                        resultRole, includeClassOrigin, propertyList,
                        filterQueryLanguage, filterQuery, continueOnError,
                        isObjectPath);
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The two trailing nulls are fixed by this provider rather than taken from the request.
        this.getInstrumentation()
                .enumerate(iter, op, localOnly, includeClassOrigin,
                        propertyList, filterQueryLanguage, filterQuery,
                        continueOnError, isObjectPath, null, null);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        this.getInstrumentation()
                .refEnumerate(iter, assocName, objectName, role,
                        includeClassOrigin, propertyList, filterQueryLanguage,
                        filterQuery, continueOnError, isObjectPath);
    }
}
