/*
 * Association provider that forwards get, enumerate, associator and reference requests to an
 * instrumentation object loaded by class name in the constructor, keeping every argument and its
 * order. getInstance is the one method that calls authorizeGet before delegating. Nothing is
 * caught, so each WBEMException from the instrumentation reaches the caller as thrown. The
 * enumeration methods return void, so their results travel only through the supplied iterator.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class StorageProcessorSystemMaintenanceStorageProcessorSystem extends
		BaseAssociatorProvider {
	public StorageProcessorSystemMaintenanceStorageProcessorSystem() {
		super();
		// The lookup is by string, so this name must track the actual package and name of the
		// instrumentation class.
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.StorageProcessorSystemMaintenanceStorageProcessorSystemInstrumentation"));
	}

	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		authorizeGet();
		return this.getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Forwards resultClass and resultRole along with the other filters; this class applies
		// none of them itself.
		this.getInstrumentation().assocEnumerate(iter, assocName,
				objectName, resultClass, role, resultRole, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath);
	}

	protected void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// The instrumentation's enumerate takes two more parameters than this method receives, and
		// both are passed as null.
		this.getInstrumentation().enumerate(iter, op, localOnly,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath, null, null);
	}

	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		this.getInstrumentation().refEnumerate(iter, assocName,
				objectName, role, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}
}
