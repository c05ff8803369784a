/*
 * Handles CIM provider requests for one class by passing each one to an instrumentation object
 * chosen when the provider is constructed. That object is kept through setInstrumentation and
 * shared by every method via getInstrumentation. A get by path first calls authorizeGet; the
 * enumeration methods forward their arguments and the caller's iterator directly.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceDiskExtent extends BaseAssociatorProvider {
    public StorageSystemDeviceDiskExtent() {
        // The instrumentation class is given by its full name as a string, so a typo or a rename
        // shows up only at run time, not at compile time.
        this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemDeviceDiskExtentInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath path, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// Two trailing null arguments fill the extra parameters of the instrumentation's
    	// enumerate.
    	getInstrumentation().enumerate(iter, path, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }
    
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // authorizeGet must come before the lookup; if it throws, the instance is never read.
        this.authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }
    
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// Arguments, including the caller's iterator, reach the instrumentation in the same order.
    	getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
    
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
