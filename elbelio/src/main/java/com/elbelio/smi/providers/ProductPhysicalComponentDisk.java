/*
 * Association provider that hands every operation to an instrumentation object set once in the
 * constructor. Enumeration, reference enumeration and associator enumeration are forwarded with
 * their arguments unchanged. Only getInstance adds a step of its own, calling authorizeGet before
 * the lookup. The enumerate methods return nothing and pass the caller's iterator on, so any
 * results travel through that iterator, while getInstance returns its single instance directly.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provides access to PCs for DKSs.
 */
public class ProductPhysicalComponentDisk extends BaseAssociatorProvider {
    public ProductPhysicalComponentDisk() {
        // The instrumentation is chosen by a class-name string, which the compiler does not check
        // against any existing class.
        setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ProductPhysicalComponentDiskInstrumentation"));
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> it, CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // The instrumentation's enumerate takes two more arguments than this method receives; both
        // are passed as null here.
        getInstrumentation().enumerate(it, cop, localOnly, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath, null, null);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization runs before the instrumentation is asked for the instance.
        authorizeGet();
        return getInstrumentation().getInstance(cop, localOnly, includeClassOrigin, propertyList);
    }

    @Override
    protected void refEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String role, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Passes every argument on in the order received, with nothing added or changed.
        getInstrumentation().refEnumerate(it, associationInstanceName, sourceInstanceName, role, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> it, CIMObjectPath associationInstanceName, CIMObjectPath sourceInstanceName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String queryLanguage, String query, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        // Unlike refEnumerate, the result class and result role are also passed through.
        getInstrumentation().assocEnumerate(it, associationInstanceName, sourceInstanceName, resultClass, role, resultRole, includeClassOrigin, propertyList, queryLanguage, query, continueOnError, isObjectPath);
    }
}
