/*
 * Handles CIM association requests by handing enumeration, instance lookup, reference traversal
 * and associator traversal to one instrumentation object installed in the constructor. Every
 * method passes its arguments on unchanged and leaves the caller's iterator for the
 * instrumentation to fill. Only getInstance adds a step, calling authorizeGet() first. This class
 * keeps no state of its own apart from that instrumentation, which every method reads through
 * getInstrumentation().
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Associator provider that delegates all requests to its instrumentation.
 */
public class DiskDriveMaintenanceStorageSystem extends BaseAssociatorProvider 
{
	/**
	 * The base constructor completes before the instrumentation is set. The instrumentation is
	 * named by a string literal that the compiler does not check, so the literal must follow any
	 * rename of that class.
	 */
	public DiskDriveMaintenanceStorageSystem() 
	{
		super();
		//create the instrumentation instance.
		setInstrumentation( 
			BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.DiskDriveMaintenanceStorageSystemInstrumentation"));
	}

	@Override
	protected void enumerate(
			CustomCloseableIterator<?> iter, 
			CIMObjectPath op,
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList, 
			String filterQueryLanguage,
			String filterQuery, 
			boolean continueOnError, 
			boolean isObjectPath ) throws WBEMException {
		// This provider has no values for the instrumentation's last two parameters, so it passes
		// null for both.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, 
									   filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null );
	}

	@Override
	public CIMInstance getInstance(
			CIMObjectPath op, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propertyList ) throws WBEMException {
		// The lookup runs only if authorizeGet() returns normally.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
		
	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, 
							CIMObjectPath objectName,String role, boolean includeClassOrigin, 
							String[] propertyList, String filterQueryLanguage, 
							String filterQuery, boolean continueOnError, 
							boolean isObjectPath) throws WBEMException {
		// Reference traversal carries no resultClass or resultRole, so role alone narrows the
		// request passed on.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role, includeClassOrigin, 
										  propertyList, filterQueryLanguage, filterQuery, continueOnError, 
										  isObjectPath );
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, 
								  CIMObjectPath objectName, String resultClass, String role, 
								  String resultRole, boolean includeClassOrigin, 
								  String[] propertyList, String filterQueryLanguage, 
								  String filterQuery, boolean continueOnError, 
								  boolean isObjectPath) throws WBEMException {
		// All twelve arguments are forwarded as received, so class and role filtering happens in
		// the instrumentation, if anywhere.
		getInstrumentation().assocEnumerate( iter, assocName, objectName, resultClass, role, resultRole, includeClassOrigin, 
									 		 propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath );
		
	}
}
