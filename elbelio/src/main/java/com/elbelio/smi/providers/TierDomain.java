/*
 * Serves a tier-domain class that can be read, enumerated and have methods invoked on it,
 * declaring no indications. Each call goes to an instrumentation set in the constructor. A
 * narrowed getInstrumentation casts it to TierDomainInstrumentation, so every delegate call
 * depends on that cast succeeding. Reads are guarded by authorizeGet and method invocations by
 * authorizeSet, each run before the instrumentation is reached.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.TierDomainInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class TierDomain extends BaseProvider {

	/**
	 * Empty rather than null, so callers get a zero-length indication list without needing a null
	 * check.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[0];
	
    public TierDomain() {
		// The string must name a class that is a TierDomainInstrumentation, or the cast in
		// getInstrumentation fails at run time.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation"));
    }

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
			getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
					propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
					null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
			authorizeGet();
			return getInstrumentation().getInstance(path, localOnly, includeClassOrigin, propertyList);
	}
	
	@Override
	protected TierDomainInstrumentation getInstrumentation() throws WBEMException {
		// Throws ClassCastException if the object set in the constructor is of another type.
		return (TierDomainInstrumentation) super.getInstrumentation();
	}

	@Override
	public String[] getSupportedIndications() {
		// Returns the shared empty array, so this class offers no indication filters.
		return SUPPORTED_INDICATIONS;
	}

	@Override
	public Object invokeMethod(CIMObjectPath objectName, String methodName,
			CIMArgument<?>[] inArguments, CIMArgument<?>[] outArguments)
			throws WBEMException {
		// Method invocation is guarded by authorizeSet, whereas getInstance uses authorizeGet. The
		// caller's outArguments array is handed over as is, and the instrumentation's return value
		// comes back unchanged.
		authorizeSet();
		return getInstrumentation().invokeMethod(objectName,methodName, inArguments, outArguments);
	}
}
