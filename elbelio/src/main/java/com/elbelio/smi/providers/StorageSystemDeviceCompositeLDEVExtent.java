/*
 * Answers CIM provider requests for one class by delegating every operation to a single
 * instrumentation object fixed in the constructor. Each method reads that shared object through
 * getInstrumentation and forwards its arguments without change. Only the single-instance lookup
 * adds a step of its own, an authorizeGet call made before delegating.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageSystemDeviceCompositeLDEVExtent extends BaseAssociatorProvider {
    public StorageSystemDeviceCompositeLDEVExtent() {
        // The class is looked up by its fully qualified name given as a string, which the compiler
        // does not verify; keep it in step with the instrumentation class.
        this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemDeviceCompositeLDEVExtentInstrumentation"));
    }

    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath path, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// enumerate on the instrumentation takes two more arguments than this method has, and both
    	// are passed as null.
    	getInstrumentation().enumerate(iter, path, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
    }
    
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        // The authorization check comes first; if it throws, the instrumentation is never asked
        // for the instance.
        this.authorizeGet();
        return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
    }
    
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	// The caller's iterator and filter settings go to the instrumentation exactly as given.
    	getInstrumentation().assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
    
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
    	getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
    }
}
