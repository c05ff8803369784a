/*
 * Publishes a setting class for lookup and enumeration only. Both operations are handed to the
 * instrumentation bound in the constructor, and lookup runs authorizeGet first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class UnpairedSnapshotVolumePoolSetting extends BaseProvider 
{
	/**
	 * Zero-length, so no indication filters are advertised; every call to getSupportedIndications
	 * returns this same array.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[0];

	public UnpairedSnapshotVolumePoolSetting()
	{
		super();
		setInstrumentation( BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolSettingInstrumentation" ) );
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Writes results into iter; the trailing pair of arguments is fixed at null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
	}

	@Override
	public String[] getSupportedIndications()
	{
		return SUPPORTED_INDICATIONS;
	}	
}
