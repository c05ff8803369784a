/*
 * Serves battery instances by handing single-instance lookup and enumeration to an instrumentation
 * object chosen by class name in the constructor. It also overrides the inherited indication list
 * with two health-state change queries. Read access is checked before each lookup. Enumeration
 * runs later on the shared pool that the inherited pull enumeration submits to.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for battery instances, supporting health state indications
 *
 */
public class Battery extends BaseProvider
{
	/**
	 * Both queries match a HealthState change on a CIM_LogicalDevice source instance; they differ
	 * only in whether the property is qualified with its class name.
	 */
	private static String[] SUPPORTED_INDICATIONS =
	{
	  	  "SELECT * FROM CIM_InstModification WHERE " +
          "SourceInstance ISA CIM_LogicalDevice AND " +
          "SourceInstance.CIM_LogicalDevice::HealthState <> " +
          "PreviousInstance.CIM_LogicalDevice::HealthState",
          "SELECT * FROM CIM_InstModification WHERE " +
          "SourceInstance ISA CIM_LogicalDevice AND " +
          "SourceInstance.HealthState <> " +
          "PreviousInstance.HealthState"
	};
    public Battery()
    {
    	// Every method below dereferences the instrumentation without a null check, so it must be
    	// set here before any request arrives.
    	setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BatteryInstrumentation"));
    }

    @Override
	public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly,
			boolean includeClassOrigin,
			String[] propertyList)
   		throws WBEMException
	{
    	// When no user name is available, the inherited check skips authorization entirely.
    	authorizeGet();
		return (getInstrumentation().getInstance(op,
    			localOnly,
    			includeClassOrigin,
    			propertyList));
	}

	@Override
	protected void enumerate(
	        final CustomCloseableIterator<?> pIter,
			final CIMObjectPath pOp,
			boolean pLocalOnly,
			boolean pIncludeClassOrigin,
			String[] pPropList,
			String pFilterQueryLanguage,
			String pFilterQuery,
			boolean pContinueOnError,
			boolean pIsObjectPathList)
    		throws WBEMException
	{
		getInstrumentation().enumerate(pIter,
				pOp,
				pLocalOnly,
				pIncludeClassOrigin,
				pPropList,
				pFilterQueryLanguage,
				pFilterQuery,
				pContinueOnError,
				pIsObjectPathList, null, null);
	}

	@Override
    public String[] getSupportedIndications()
	{
		// Replaces the inherited default of null with the static array itself.
		return (SUPPORTED_INDICATIONS);
	}
}
