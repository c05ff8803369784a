/*
 * Serves a computer system class for instance lookup and enumeration, both forwarded to the
 * instrumentation bound in the constructor. The provider also advertises indication filters for
 * creation, deletion and operational-status changes of CIM_ComputerSystem instances. Only lookup
 * calls authorizeGet.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class WBEMServerSystem extends BaseProvider {

	/**
	 * Creation and deletion filters, then one status-change condition written three ways:
	 * class-qualified with the array marker, unqualified, and class-qualified without the marker.
	 * A subscription using any of these spellings therefore matches an entry in this list.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[] {
		"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ComputerSystem",
		"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ComputerSystem",
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND SourceInstance.CIM_ComputerSystem::OperationalStatus[*] <> PreviousInstance.CIM_ComputerSystem::OperationalStatus[*]",
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus",
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ComputerSystem AND SourceInstance.CIM_ComputerSystem::OperationalStatus <> PreviousInstance.CIM_ComputerSystem::OperationalStatus",
	};


	public WBEMServerSystem()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.WBEMServerSystemInstrumentation" ) );

	}

	/**
	 * Declared public rather than protected, so it can be called from outside the package.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Fills iter directly; the last two arguments are null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	public String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}	
}
