/*
 * Backs the association that links a maintenance protocol controller to a standard protocol
 * controller, forwarding each request to an instrumentation object set up in the constructor.
 * getInstance checks authorization and then returns the instrumentation's instance. enumerate,
 * assocEnumerate and refEnumerate pass every argument through and write their results into the
 * caller's iterator. No fields are declared, so calls share nothing but the instrumentation.
 */
package com.elbelio.smi.maintenance.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.providers.BaseAssociatorProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * <p>
 * The <code> SCSIProtocolControllerMaintenanceSCSIProtocolController </code> is
 * an association that defines a set of SCSI logical unit numbers that can be
 * used to model per LUN access control or remapping on a per-server basis. It
 * represents an association instance representing a
 * <code> StandardSCSIProtocolController </code> class.
 * 
 */
public class SCSIProtocolControllerMaintenanceSCSIProtocolController extends
		BaseAssociatorProvider {

	public SCSIProtocolControllerMaintenanceSCSIProtocolController() {
		super();
		setInstrumentation(BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.maintenance.instrumentation.SCSIProtocolControllerMaintenanceSCSIProtocolControllerInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// authorizeGet guards only this single-instance path; the enumeration methods below do not
		// call it.
		authorizeGet();
		return getInstrumentation().getInstance(op, localOnly,
				includeClassOrigin, propertyList);
	}

	@Override
	protected void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// resultClass and resultRole go through unchanged, and this provider applies no filtering
		// of its own.
		getInstrumentation().assocEnumerate(iter, assocName, objectName,
				resultClass, role, resultRole, includeClassOrigin, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath);
	}

	@Override
	protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		// Two nulls fill the instrumentation's extra parameters, for which this provider has no
		// values.
		getInstrumentation().enumerate(iter, op, localOnly, includeClassOrigin,
				propertyList, filterQueryLanguage, filterQuery,
				continueOnError, isObjectPath, null, null);
	}

	@Override
	protected void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		// Works as the same pass-through as assocEnumerate, but with no result class or result
		// role.
		getInstrumentation().refEnumerate(iter, assocName, objectName, role,
				includeClassOrigin, propertyList, filterQueryLanguage,
				filterQuery, continueOnError, isObjectPath);

	}

}
