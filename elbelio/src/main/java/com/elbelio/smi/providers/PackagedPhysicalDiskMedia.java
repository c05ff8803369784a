/*
 * Serves an association provider's requests by passing each one to a single instrumentation. The
 * constructor looks that instrumentation up by class name and stores it with setInstrumentation
 * before any request can use it. The overrides forward their arguments unchanged and return or
 * throw whatever the instrumentation does. Only getInstance runs the inherited authorization check
 * first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PackagedPhysicalDiskMedia extends BaseAssociatorProvider
{
    public PackagedPhysicalDiskMedia()
    {
        super();
        this.setInstrumentation(
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PackagedPhysicalDiskMediaInstrumentation"));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException
    {
        // Authorization is checked ahead of the instrumentation lookup.
        this.authorizeGet();
        return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void assocEnumerate( CustomCloseableIterator<?> iter,
        CIMObjectPath assocName,
        CIMObjectPath objectName,
        String resultClass,
        String role,
        String resultRole,
        boolean includeClassOrigin,
        String[] propertyList,
        String filterQueryLanguage,
        String filterQuery,
        boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        // Role and result-class filtering, and marking the iterator done, are left to the
        // instrumentation; nothing is checked here.
        this.getInstrumentation().assocEnumerate( iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath op,
                             boolean localOnly,
                             boolean includeClassOrigin,
                             String[] propertyList,
                             String filterQueryLanguage,
                             String filterQuery,
                             boolean continueOnError,
                             boolean isObjectPath)
            throws WBEMException
    {
        // Plain enumeration has no extra context, so the instrumentation's two trailing arguments
        // are null.
        this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }

    @Override
    protected void refEnumerate( CustomCloseableIterator<?> iter,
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
        this.getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
