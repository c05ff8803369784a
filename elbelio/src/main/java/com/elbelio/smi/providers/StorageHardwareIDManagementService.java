/*
 * Serves the StorageHardwareID management service by delegating enumeration, instance lookup and
 * extrinsic method calls to a typed instrumentation object that the constructor loads. getInstance
 * is guarded by authorizeGet(), and invokeMethod is guarded by authorizeSet() instead.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageHardwareIDManagementServiceInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageHardwareIDManagementService extends BaseProvider {

	public StorageHardwareIDManagementService() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StorageHardwareIDManagementServiceInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Parameters pass through as received, followed by two trailing nulls.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		authorizeGet();

		return getInstrumentation().getInstance(
			op, localOnly, includeClassOrigin, propertyList);
	}

	/**
	 * Narrows the inherited getter's return type with a cast so that invokeMethod can reach the
	 * typed instrumentation. If the base holds an object of another class, the cast throws
	 * ClassCastException.
	 */
	public StorageHardwareIDManagementServiceInstrumentation getInstrumentation()
		throws WBEMException {

		return (StorageHardwareIDManagementServiceInstrumentation) super.getInstrumentation();
	}

	public Object invokeMethod(
			CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs)
		throws WBEMException {

		// Method calls are checked with authorizeSet rather than authorizeGet. If the check
		// throws, the method is never dispatched.
		authorizeSet();

		// methodName, inArgs and outArgs are handed over untouched, and the instrumentation's
		// return value becomes this call's result.
		return getInstrumentation().invokeMethod(
			op, methodName, inArgs, outArgs);
	}

}
