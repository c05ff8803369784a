/*
 * Serves a CIM association class by delegating to an instrumentation object fixed in the
 * constructor. Enumeration, instance lookup, reference enumeration and associator enumeration each
 * forward their arguments in order. enumerate additionally passes two nulls, and only getInstance
 * calls authorizeGet before delegating. No method returns enumeration results; the caller's
 * iterator travels to the instrumentation with the request.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedAllocatedSnapshotSourceResourcesCollection extends
        BaseAssociatorProvider {

    public HostedAllocatedSnapshotSourceResourcesCollection() {
        super();
        // The instrumentation class is named by a string, so a rename is not caught until the
        // provider is constructed at run time.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.HostedAllocatedSnapshotSourceResourcesCollectionInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // The instrumentation's enumerate takes two more trailing parameters than this override
        // has; both are passed as null.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        // Called before the lookup, so if authorizeGet throws, the instrumentation is never
        // reached.
        authorizeGet();
        return getInstrumentation().getInstance(op, localOnly,
                includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        // Arguments go through in received order, without the trailing nulls that enumerate adds.
        getInstrumentation().refEnumerate(iter, assocName, objectName, role,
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
        // All twelve arguments, resultClass and resultRole among them, are passed through
        // unchanged; nothing is validated in this class.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath);
    }

}
