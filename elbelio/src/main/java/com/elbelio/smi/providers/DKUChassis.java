/*
 * Exposes an instance class whose enumeration and get requests go to an instrumentation chosen at
 * construction, and also declares which indication filter queries it can serve. The indication
 * list is static and independent of the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Instance provider for DKU chassis; all requests are delegated to its instrumentation.
 */
public class DKUChassis extends BaseProvider
{
	/** CIM Indication filter query list that the custom DKUChassis CIM Instance supports **/
	private static String[] SUPPORTED_INDICATIONS = {
		"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_DKUChassis",
		"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_DKUChassis",
		"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_DKUChassis"
	};
	
	/**
	 * Binds this provider to its instrumentation.
	 */
	public DKUChassis()
	{
		// The instrumentation is looked up by its fully qualified name as a string, so that
		// literal must track the class's real name.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKUChassisInstrumentation"));
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, 
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException
	{
		// Results flow back through iter; the two trailing arguments are null here.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin, propertyList, 
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
			boolean includeClassOrigin, String[] propertyList) throws WBEMException
	{
		// authorizeGet precedes the lookup, so a throw from it ends the request first.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	public String[] getSupportedIndications() {
		// The shared static array itself is returned, not a copy, so every caller sees the same
		// three queries (creation, modification, deletion) and none should write into it.
		return SUPPORTED_INDICATIONS;
	}
	
}
