/*
 * Serves microcode version maintenance instances by forwarding instance reads and enumerations to
 * an instrumentation object that the constructor resolves by class name. Reads call authorizeGet
 * first. getSupportedIndications is not overridden, so the inherited BaseProvider result applies.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MicrocodeVersionMaintenance extends BaseProvider
{

	public MicrocodeVersionMaintenance()
	{
		// The fully qualified class name is a string, so the compiler does not check it against an
		// actual class.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.MicrocodeVersionMaintenanceInstrumentation"));
	}
	
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException 
	{
		// Because this check comes first, the instrumentation is called only if authorizeGet
		// returns normally.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException 
	{
		// The two extra trailing arguments are always null from this provider.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

}
