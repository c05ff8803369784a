/*
 * Serves an instance class by sending enumeration and get to the instrumentation chosen in the
 * constructor. It also reports a static list of indication queries. Every entry in that list
 * reacts only to HealthState changes; none covers creation or deletion.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The two queries match the same event, a CIM_LogicalDevice modification whose HealthState differs
 * from the previous one, written once with class-qualified property names and once without. For
 * example, a change from 5 to 10 matches, while an update that keeps HealthState at 5 matches
 * neither.
 */
public class DiskExtent extends BaseProvider
{
	/** CIM Indication filter query list that the custom Disk Extent CIM Instance supports **/
	private static String[] SUPPORTED_INDICATIONS = {
		// Generic Leaf CIM class indications
		"SELECT * FROM CIM_InstModification WHERE " +
			"SourceInstance ISA CIM_LogicalDevice AND " +
			"SourceInstance.CIM_LogicalDevice::HealthState <> PreviousInstance.CIM_LogicalDevice::HealthState",
		"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_LogicalDevice AND SourceInstance.HealthState <> PreviousInstance.HealthState"
	};
		
	/**
	 * Binds this provider to its instrumentation.
	 */
	public DiskExtent()
	{
		// The instrumentation is identified by string only, so its class name must stay in step
		// with this literal.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskExtentInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, 
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, 
			boolean isObjectPath) throws WBEMException
	{
		// Nothing is returned; iter carries the results, and the last two arguments are null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, 
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
			boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// Called first so that an exception from it ends the request before any lookup.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	public String[] getSupportedIndications() {
		// Returns the shared static array, not a copy, so callers must treat it as read-only.
		return SUPPORTED_INDICATIONS;
	}
}
