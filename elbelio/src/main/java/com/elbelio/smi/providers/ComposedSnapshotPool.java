/*
 * Serves the composed snapshot pool association to CIM clients by delegating each request to an
 * instrumentation object that the constructor chooses by class name. getInstance is the only path
 * guarded by authorizeGet, and its check runs before the lookup. enumerate, refEnumerate and
 * assocEnumerate hand every argument to the matching instrumentation method with nothing added
 * except two null trailing arguments on enumerate.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ComposedSnapshotPool extends BaseAssociatorProvider {
	public ComposedSnapshotPool() {
		// A plain class-name string, so renaming the instrumentation class compiles cleanly and
		// leaves this lookup pointing at the old name.
		this.setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.ComposedSnapshotPoolInstrumentation"));
	}

	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// The two extra trailing parameters of the instrumentation's enumerate are filled with
		// null.
		this.getInstrumentation().enumerate(iter, op, localOnly,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		/* authorize user */
		this.authorizeGet();

		// Runs only after authorizeGet has returned normally.
		return this.getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Forwards the reference request unchanged, including the continueOnError and isObjectPath
		// flags.
		this.getInstrumentation().refEnumerate(iter, assocName, objectName,
				role, includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Forwards result class, role and result role as given, in the same order the
		// instrumentation method declares them.
		this.getInstrumentation().assocEnumerate(iter, assocName, objectName,
				resultClass, role, resultRole, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery, continueOnError,
				isObjectPath);
	}
}
