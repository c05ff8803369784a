/*
 * Serves HITACHI_ImportedStoragePoolPrimordial by delegating reads and extrinsic method calls to
 * an instrumentation picked in the constructor from a class-name string. The getInstrumentation
 * override casts that object to StoragePoolInstrumentation, so the named class must be of that
 * type or the delegating calls fail with a ClassCastException. Reads pass authorizeGet first and
 * method calls pass authorizeSet first; indication support is a fixed list of three filters.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StoragePoolInstrumentation;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for HITACHI_ImportedStoragePoolPrimordial. Reads, method calls and indication queries are all answered from
 * the bound instrumentation.
 */
public class ImportedStoragePoolPrimordial extends BaseProvider {

	/**
	 * Pool creation and deletion, plus modification only when TotalManagedSpace differs from the
	 * previous instance; other property changes match none of these.
	 */
	private static String[] SUPPORTED_INDICATIONS = new String[] {
			"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA " +
				"CIM_StoragePool",
			"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA " +
				"CIM_StoragePool",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA " +
				"CIM_StoragePool AND " +
				"SourceInstance.CIM_StoragePool::TotalManagedSpace <> " +
					"PreviousInstance.CIM_StoragePool::TotalManagedSpace"
		};

	public ImportedStoragePoolPrimordial() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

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

	public StoragePoolInstrumentation getInstrumentation()
		throws WBEMException {

		return (StoragePoolInstrumentation) super.getInstrumentation();
	}

	public String[] getSupportedIndications() {
		// Hands out the shared static array itself, not a copy.
		return SUPPORTED_INDICATIONS;
	}

	public Object invokeMethod(
			CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs)
		throws WBEMException {

		// Method calls go through authorizeSet, not the authorizeGet used by reads.
		authorizeSet();

		return getInstrumentation().invokeMethod(
			op, methodName, inArgs, outArgs);
	}

}
