/*
 * Serves an association provider's requests by passing each one to a single instrumentation
 * object. The constructor looks that object up by its fully qualified class name and stores it
 * through setInstrumentation, so it must run before any request method. Each override then passes
 * its arguments straight through and returns or throws whatever the instrumentation does. Only
 * getInstance adds a step of its own, the inherited authorization check.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MemberOfStorageTier extends BaseAssociatorProvider
{
    public MemberOfStorageTier()
    {
        super();
        // The lookup string must match the instrumentation class name exactly; every override
        // below reads the result back through getInstrumentation.
        this.setInstrumentation(
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.MemberOfStorageTierInstrumentation"));
    }

    @Override
    protected void enumerate( CustomCloseableIterator<?> iter, CIMObjectPath op,
                              boolean localOnly, boolean includeClassOrigin, String[] propertyList,
                              String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // Plain enumeration carries no extra context, so the two trailing arguments the
        // instrumentation accepts are passed as null.
        this.getInstrumentation().enumerate(
                iter, op, localOnly, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
            throws WBEMException
    {
        // The inherited authorization check comes first, ahead of any instrumentation call.
        this.authorizeGet();
        return this.getInstrumentation().getInstance( op, localOnly, includeClassOrigin, propertyList );
    }

    @Override
    protected void refEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String role,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath)
            throws WBEMException
    {
        // The instrumentation fills the caller's iterator with references and associators. This
        // class adds no filtering, role checks or completion handling of its own.
        this.getInstrumentation().refEnumerate(
                iter, assocName, objectName, role, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }

    @Override
    protected void assocEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String resultClass,
            String role,
            String resultRole,
            boolean includeClassOrigin,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath)
            throws WBEMException
    {
        this.getInstrumentation().assocEnumerate(
                iter,
                assocName,
                objectName,
                resultClass,
                role,
                resultRole,
                includeClassOrigin,
                propertyList,
                filterQueryLanguage,
                filterQuery,
                continueOnError,
                isObjectPath );
    }
}
