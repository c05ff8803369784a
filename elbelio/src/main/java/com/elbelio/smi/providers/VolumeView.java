/*
 * Serves a view class with lookup and enumeration only. Both operations reach the instrumentation
 * through a public getInstrumentation that narrows it to VolumeViewInstrumentation. No indication
 * list is declared, so the BaseProvider behaviour for indications applies.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.VolumeViewInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class VolumeView extends BaseProvider {


	public VolumeView()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.VolumeViewInstrumentation" ) );

	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		authorizeGet();
		// Authorization comes first; only then is the cast instrumentation asked for the instance.
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}




	@Override
	public VolumeViewInstrumentation getInstrumentation() throws WBEMException {
		// Throws ClassCastException if the instrumentation named in the constructor is of another
		// type, and every operation here depends on this cast.
		return (VolumeViewInstrumentation) super.getInstrumentation();
	}


	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Results are written into iter; the final two arguments are always null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}
	
}
