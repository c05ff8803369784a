/*
 * Serves CIM provider requests for one class by delegating each of them to one instrumentation
 * object picked in the constructor. Every method reaches that shared object through
 * getInstrumentation. The get-by-path method calls authorizeGet before it delegates, and the
 * enumerations pass their arguments on unchanged apart from two nulls added in enumerate.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceFan extends BaseAssociatorProvider {
    public StorageSystemDeviceFan() {
        // The instrumentation class is chosen by a string holding its full name; the compiler
        // cannot check that this name matches a real class.
        this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemDeviceFanInstrumentation"));
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // Authorization is checked before delegating, so an exception from authorizeGet prevents
        // the instance lookup.
        this.authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }
    
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// The caller's iterator and all filter and role arguments go to the instrumentation as
    	// given.
    	getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
    
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath path, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// Both trailing arguments are null; this provider has no values for them.
    	getInstrumentation().enumerate(iter, path, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }
    
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
