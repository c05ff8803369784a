/*
 * Declares the association between a DKC chassis and its disk drive views, with GroupComponent and
 * PartComponent roles, but it serves no data. Each enumeration entry point only finishes the
 * caller's iterator with no results, and a direct lookup always fails as not found, so clients see
 * the class as present but empty.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class DKCChassisDiskDriveViewInstrumentation extends BaseAssocInstrumentation
{
	/*
	 * constructor not for external instantiation
	 */
	protected DKCChassisDiskDriveViewInstrumentation()
	{
		// The chassis is the group end and the disk drive view is the part end; each end's
		// instrumentation is fetched by class name when this object is constructed.
		super( "HITACHI_DKCChassisDiskDriveView",
		       "HITACHI_DKCChassis",
		       "GroupComponent",
		       BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.DKCChassisInstrumentation" ),
		       "HITACHI_DiskDriveView",
		       "PartComponent",
		       BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation" ) );
	}
	
	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(
	 * com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath,
	 * javax.cim.CIMObjectPath, java.lang.String, java.lang.String,
	 * java.lang.String, boolean, java.lang.String[], java.lang.String,
	 * java.lang.String, boolean, boolean)
	 */
	@Override
	public void assocEnumerate( CustomCloseableIterator< ? > iter,
								CIMObjectPath assocName,
								CIMObjectPath objectName,
								String resultClass,
								String role,
								String resultRole,
								boolean includeClassOrigin,
								String[] propertyList,
								String filterQueryLanguage,
								String filterQuery,
								boolean continueOnError,
								boolean isObjectPath ) throws WBEMException
	{
		// Associator requests get an empty, finished result; done() is skipped when no iterator is
		// passed, so a null iter causes no error.
		if( null != iter )
			iter.done();
	}
	
	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio
	 * .smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean,
	 * java.lang.String[], java.lang.String, java.lang.String, boolean,
	 * boolean, java.util.Hashtable,
	 * com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate( CustomCloseableIterator< ? > iter,
						   CIMObjectPath op,
						   boolean localOnly,
						   boolean includeClassOrigin,
						   String[] propertyList,
						   String filterQueryLanguage,
						   String filterQuery,
						   boolean continueOnError,
						   boolean isObjectPath,
						   Hashtable< String, Object > expectedValues,
						   ReferenceInfo refInfo ) throws WBEMException
	{
		// Plain enumeration also returns nothing, whatever filters, expected values or reference
		// info are given.
		if( null != iter )
			iter.done();
	}
	
	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(
	 * com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath,
	 * javax.cim.CIMObjectPath, java.lang.String, boolean, java.lang.String[],
	 * java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public void refEnumerate( CustomCloseableIterator< ? > iter,
							  CIMObjectPath assocName,
							  CIMObjectPath objectName,
							  String role,
							  boolean includeClassOrigin,
							  String[] propertyList,
							  String filterQueryLanguage,
							  String filterQuery,
							  boolean continueOnError,
							  boolean isObjectPath ) throws WBEMException
	{
		// Reference requests also finish empty.
		if( null != iter )
			iter.done();
	}

	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.
	 * cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance( CIMObjectPath op,
									boolean localOnly,
									boolean includeClassOrigin,
									String[] propertyList ) throws WBEMException
	{
		// Any path, whatever its keys, is reported as CIM_ERR_NOT_FOUND, with the path's text as
		// the message.
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
	}
}
