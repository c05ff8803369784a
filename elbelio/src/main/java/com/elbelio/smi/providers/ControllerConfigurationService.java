/*
 * Serves the controller configuration service to CIM clients. Reads and CIM method calls both go
 * to an instrumentation object set in the constructor. Reads call authorizeGet, while invokeMethod
 * calls authorizeSet before it delegates. getInstrumentation is overridden to return the concrete
 * instrumentation type, which gives invokeMethod a typed reference to call on.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * ControllerConfigurationService Provider
 */
public class ControllerConfigurationService extends BaseProvider {
	public ControllerConfigurationService() {
		// This class name must name a ControllerConfigurationServiceInstrumentation or a subclass,
		// or the cast in getInstrumentation fails.
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation"));
	}
	
	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException{
		this.getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		//authorize user
		this.authorizeGet();
		
		return this.getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	public ControllerConfigurationServiceInstrumentation getInstrumentation()
			throws WBEMException {
		// A covariant override: the cast throws ClassCastException if the stored instrumentation
		// is of another type.
		return (ControllerConfigurationServiceInstrumentation)super.getInstrumentation();
	}
	
	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName,
			CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		// Method calls use the set check rather than the get check used for reads, and the call is
		// abandoned if the check throws.
		this.authorizeSet();
		
		return this.getInstrumentation().invokeMethod(op, methodName, inArgs, outArgs);
	}
}
