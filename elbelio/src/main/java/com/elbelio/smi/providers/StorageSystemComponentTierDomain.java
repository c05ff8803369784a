/*
 * Serves a CIM association class for storage system component tier domains. Every request is
 * handed to one instrumentation object. The constructor looks that object up by fully qualified
 * class name and stores it. Each overridden method reads it back through getInstrumentation() and
 * forwards its parameters unchanged. getInstance is the only method here that calls authorizeGet()
 * first; the enumeration and association methods delegate directly.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The StorageSystemComponentTierDomain provider associated with the StorageSystemComponentTierDomain instrumentation.
 */
public class StorageSystemComponentTierDomain extends BaseAssociatorProvider {

    public StorageSystemComponentTierDomain(){
        // The lookup depends on the exact class-name string, so renaming the instrumentation class
        // breaks it at run time. It is stored here because every method below needs it.
        this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.StorageSystemComponentTierDomainInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
                             boolean localOnly, boolean includeClassOrigin,
                             String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError,
                             boolean isObjectPath) throws WBEMException {
        // All provider arguments are forwarded in order, with two nulls appended for the
        // instrumentation's extra enumerate parameters.
        getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
                propertyList, filterQueryLanguage, filterQuery, continueOnError,
                isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization is requested before the instance lookup is delegated.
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
        // Reference enumeration gives the instrumentation the same iterator and filter values,
        // unchanged.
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
        // resultClass, role and resultRole are passed as received, so any narrowing of associated
        // objects happens in the instrumentation.
        getInstrumentation().assocEnumerate(iter, assocName, objectName,
                resultClass, role, resultRole, includeClassOrigin, propertyList,
                filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
