/*
 * Publishes a capabilities class for lookup and enumeration. Both operations reach the
 * instrumentation through a public getInstrumentation that casts it to
 * ViewCapabilitiesInstrumentation. No getSupportedIndications is declared here, so whatever
 * BaseProvider defines applies.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.ViewCapabilitiesInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ViewCapabilities extends BaseProvider {

	public ViewCapabilities()
	{
		super();
		setInstrumentation( BaseInstrumentation
				.getInstrumentationInstance( "com.elbelio.smi.instrumentation.ViewCapabilitiesInstrumentation" ) );

	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		authorizeGet();
		// Because getInstrumentation is overridden, this call goes through the cast; a mismatched
		// type fails here with ClassCastException.
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	
	
	@Override
	public ViewCapabilitiesInstrumentation getInstrumentation() throws WBEMException {
		// Widened to public; it relies on the constructor's class name producing an object of this
		// type.
		return (ViewCapabilitiesInstrumentation) super.getInstrumentation();
	}




	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Enumeration goes through the same cast; results land in iter, and the two trailing
		// arguments are null.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, 
				propertyList, filterQueryLanguage, filterQuery, 
				continueOnError, isObjectPath, null, null);
		
	}
	
}
