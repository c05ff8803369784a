/*
 * Serves CIM provider operations for one class by forwarding each of them to an instrumentation
 * object set up once in the constructor. All methods share that object through getInstrumentation.
 * Lookups by path call authorizeGet before delegating, and the three enumeration methods hand over
 * the caller's iterator and filter arguments unchanged.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceDiskDrive extends BaseAssociatorProvider {
    public StorageSystemDeviceDiskDrive() {
        // The string names the instrumentation class to load; the compiler does not check it, so a
        // renamed class needs this string updated as well.
        this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemDeviceDiskDriveInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath path, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// Both trailing arguments are null, as this provider has nothing to pass for them.
    	getInstrumentation().enumerate(iter, path, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }
    
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // An exception from authorizeGet stops the call here, before any instance is fetched.
        this.authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }
    
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// Every argument is handed on in its original order, including the iterator the caller
    	// supplied.
    	getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
    
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
