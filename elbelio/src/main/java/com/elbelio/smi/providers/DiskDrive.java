/*
 * Serves an instance class by forwarding enumeration and get to the instrumentation chosen in the
 * constructor. It also publishes a fixed list of indication filter queries through
 * getSupportedIndications. That list is static and shared by all instances, and it does not depend
 * on the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Of the seven queries, the first two both match a HealthState change on CIM_LogicalDevice, once
 * with class-qualified property names and once without. A modification taking HealthState from 5
 * to 20 matches; one leaving it at 5 does not. The rest cover creation and deletion of
 * CIM_DiskDrive, and modification, creation and deletion of the custom disk drive class.
 */
public class DiskDrive extends BaseProvider
{
	/** CIM Indication filter query list that the custom DiskDrive CIM Instance supports **/
	private static String[] SUPPORTED_INDICATIONS = {
		// Generic Leaf CIM class indications
		"SELECT * FROM CIM_InstModification WHERE " +
			"SourceInstance ISA CIM_LogicalDevice AND SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.HealthState <> PreviousInstance.HealthState",
		"SELECT * FROM CIM_InstCreation WHERE " +
			"SourceInstance ISA CIM_DiskDrive",
		"SELECT * FROM CIM_InstDeletion WHERE " +
			"SourceInstance ISA CIM_DiskDrive",
		// Custom disk drive CIM Instance
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_DiskDrive",
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_DiskDrive",
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_DiskDrive",
	};

	/**
	 * Binds this provider to its instrumentation.
	 */
	public DiskDrive()
	{
		// Because the instrumentation is named only by this string, the literal has to change
		// together with that class's name.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, 
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		// The output reaches the caller through iter; the last two arguments are null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, 
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
			boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// authorizeGet is called before the lookup, so an exception from it stops the request
		// there.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	public String[] getSupportedIndications() {
		// Hands out the static array itself, so callers share one array object and must not modify
		// it.
		return SUPPORTED_INDICATIONS;
	}
}
