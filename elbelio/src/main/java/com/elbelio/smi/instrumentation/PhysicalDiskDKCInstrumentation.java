/*
 * Declares the association between a DKC chassis (GroupComponent) and a physical disk
 * (PartComponent) but serves no data. Its enumerations finish the given iterator empty, and
 * instance lookup always reports not found.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class PhysicalDiskDKCInstrumentation extends BaseAssocInstrumentation {
	
	/**
	 *  Constructor
	 */
	protected PhysicalDiskDKCInstrumentation() {
		// Passes the association class name to the base class, then for each end its class name,
		// its role and the instrumentation looked up by class name.
		super(
			"HITACHI_PhysicalDiskDKC",
			"HITACHI_DKCChassis",
			"GroupComponent",
			BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.DKCChassisInstrumentation"),
			"HITACHI_PhysicalDisk",
			"PartComponent",
			BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation")
			
		);
	}
	
	/**
	 *  Enumerates associations.
	 *  Used for AssociatorNames() / Associators().
	 */
	public void assocEnumerate(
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
		boolean isObjectPath
		) throws WBEMException {
        
		// No associators are produced for any input; a non-null iterator is only marked done, so
		// consumers see an empty result.
		if(null != iter) { iter.done(); }
    }
	
	/**
	 *  Enumerates instances; this association returns none.
	 */
	public void enumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		Hashtable<String, Object> expectedValues,
		ReferenceInfo refInfo
		) throws WBEMException {
        
		if(null != iter) { iter.done(); }
    }
	
	/**
	 *  getInstance()
	 */
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly,
			boolean includeClassOrigin, 
			String[] propertyList) throws WBEMException {
			  
        // Every path is reported as CIM_ERR_NOT_FOUND, with the path text as the message, because
        // no instances exist.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString()); 
	}
	
	/**
	 *  Enumerates references.
	 *  Used for ReferenceNames() / References().
	 */
	public void refEnumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath assocName,
		CIMObjectPath objectName,
		String role,			
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath
		) throws WBEMException {
       
		// References behave like associators: nothing is added, and a null iterator is tolerated.
		if(null != iter) { iter.done(); }
    }

}
