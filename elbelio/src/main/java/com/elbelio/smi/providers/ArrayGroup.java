/*
 * Serves HITACHI_ArrayGroup instances by forwarding enumerate and getInstance to an
 * instrumentation bound in the constructor, with getInstance calling authorizeGet first. It also
 * reports three fixed indication queries that the provider supports.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Provider for HITACHI_ArrayGroup. Reads are answered from the bound instrumentation.
 */
public class ArrayGroup extends BaseProvider {

	/** The filters the instrumentation's processIndicationFilter recognises. */
	private static String[] SUPPORTED_INDICATIONS = new String[] {
			"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_ArrayGroup",
			"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ArrayGroup",
			"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_ArrayGroup"
		};

	public ArrayGroup() {
		// The instrumentation is resolved from a class-name string, so the compiler does not check
		// that the name matches a real class.
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"));
	}

	protected void enumerate(
		CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery,
		boolean continueOnError, boolean isObjectPath)
		throws WBEMException {

		// Arguments pass through as received, with two trailing nulls, and results reach the
		// caller only through iter.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
			propertyList, filterQueryLanguage, filterQuery, continueOnError,
			isObjectPath, null, null);
	}

	public CIMInstance getInstance(
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList)
		throws WBEMException {

		// A throw here ends the read before the instrumentation is consulted.
		authorizeGet();

		return getInstrumentation().getInstance(
			op, localOnly, includeClassOrigin, propertyList);
	}

	@Override
	public String[] getSupportedIndications() {
		// Returns the static array itself rather than a copy, so any element a caller changes is
		// what every later call sees. The three queries select creation, deletion and modification
		// events whose SourceInstance is an HITACHI_ArrayGroup.
		return SUPPORTED_INDICATIONS;
	}

}
