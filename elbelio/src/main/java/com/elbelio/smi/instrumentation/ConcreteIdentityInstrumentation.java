/*
 * Serves the association that links a storage system to the redundancy set for the same device, by
 * filling a result iterator that the caller supplies. Both ends come from two instrumentations
 * that are looked up by class name and passed to the base constructor. Each association pairs the
 * two paths built from one managed device, so enumeration gives one link per device. Each entry
 * point adds its results and then marks the iterator done. On failure it stores the exception on
 * the iterator, closes it and rethrows it, wrapping non-WBEM errors as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ConcreteIdentityInstrumentation extends BaseAssocInstrumentation
{

	/*
	 * class constructor no external can instantiate
	 */
	protected ConcreteIdentityInstrumentation()
	{
		// The arguments come in two triples of class name, role and instrumentation, one per end;
		// the methods below treat the storage system end as reference 1 and the redundancy set end
		// as reference 2.
		super( "HITACHI_ConcreteIdentity",
		       "HITACHI_StorageSystem",
		       "SystemElement",
		       BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageSystemInstrumentation" ),
		       "HITACHI_RedundancySet",
		       "SameElement",
		       BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.RedundancySetInstrumentation" ) );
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

	public void assocEnumerate(CustomCloseableIterator< ? > iter,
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
		// Returns the object at the far end of the association from objectName: a storage system
		// gives its redundancy set and a redundancy set gives its storage system, as a path or a
		// full instance depending on isObjectPath. Nothing is added unless assocName names this
		// association class, compared without case, and a null assocName gives an empty, finished
		// result.
		try
		{
			String assocClassName = "HITACHI_ConcreteIdentity";
			if( ( null != assocName ) && assocClassName.equalsIgnoreCase( assocName.getObjectName() ) )
			{

				// A null role or resultRole matches anything; otherwise role must name the source
				// end and resultRole the opposite end, and the source instance must exist, or the
				// request falls through with no result.
				if( objectName.getObjectName().equalsIgnoreCase( getReference1ClassName() ) && ( ( null == role ) || role.equalsIgnoreCase( getReference1PropertyName() ) ) && ( ( null == resultRole ) || resultRole.equalsIgnoreCase( getReference2PropertyName() ) ) && getReference1Instrumentation().instanceExists( objectName ) )
				{
					// The storage system side is keyed by its Name property, so the device is
					// found from that key, and its RMI object builds the redundancy set for the
					// same device.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( objectName, "Name" );
					if( isObjectPath )
						iter.add( getReference2Instrumentation().generateObjectPath( objectName, device.getRMIObject() ) );
					else
						iter.add( getReference2Instrumentation().generateInstance( objectName, false, includeClassOrigin, propertyList, device.getRMIObject() ) );
				}
				else if( objectName.getObjectName().equalsIgnoreCase( getReference2ClassName() ) && ( ( null == role ) || role.equalsIgnoreCase( getReference2PropertyName() ) ) && ( ( null == resultRole ) || resultRole.equalsIgnoreCase( getReference1PropertyName() ) ) && getReference2Instrumentation().instanceExists( objectName ) )
				{

					// The redundancy set side is keyed by InstanceID instead, and the device's RMI
					// object builds the storage system end.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( objectName, "InstanceID" );
					if( isObjectPath )
						iter.add( getReference1Instrumentation().generateObjectPath( objectName, device.getRMIObject() ) );
					else
						iter.add( getReference1Instrumentation().generateInstance( objectName, false, includeClassOrigin, propertyList, device.getRMIObject() ) );
				}
			}
			// Reached whether or not anything matched, so a request with no match gets an empty,
			// successful result rather than an error.
			if( null != iter )
				iter.done();
			return;
		}
		catch( WBEMException we )
		{
			if( null != iter )
			{
				// The exception is recorded on the iterator before it is closed, so a consumer
				// reading from it sees the failure; it is also rethrown to the direct caller.
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch( Throwable th )
		{
			// Any other failure, runtime exceptions included, becomes CIM_ERR_FAILED with the
			// original as its cause and its text as the message.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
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
		// Emits one association for each managed device that RMIObjectMapping knows, and each one
		// pairs the storage system and redundancy set paths generated from that device's RMI
		// object.
		try
		{
			Collection< RMIObjectMapping > devices = RMIObjectMapping.getAllRMIObjectMappings();
			for( RMIObjectMapping device : devices )
			{
				CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath( op, device.getRMIObject() );
				CIMObjectPath opRedundancySet = getReference2Instrumentation().generateObjectPath( op, device.getRMIObject() );
				if( isObjectPath )
					iter.add( generateObjectPath( op, opStorageSystem, opRedundancySet ) );
				else
				{
					CIMInstance instAssoc = generateInstance( op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opRedundancySet );
					// The instance is cut down to propertyList before it is added, so only the
					// requested properties reach the caller.
					iter.add( instAssoc.filterProperties( propertyList ) );
				}
			}
		}
		catch( WBEMException we )
		{
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch( Throwable th )
		{
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		finally
		{
			// done() runs here only after a normal finish: both catch blocks close the iterator
			// first, and the isClosed() check keeps done() from following close().
			if( ( null != iter ) && !iter.isClosed() )
				iter.done();
		}
	}

	/*
	 * @see
	 * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(
	 * com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath,
	 * javax.cim.CIMObjectPath, java.lang.String, boolean, java.lang.String[],
	 * java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override

	public void refEnumerate(CustomCloseableIterator< ? > iter,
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
		// Returns the association objects that refer to objectName, rather than the object at the
		// far end, with the same class check on assocName as assocEnumerate.
		try
		{
			String assocClassName = "HITACHI_ConcreteIdentity";

			if( ( null != assocName ) && assocClassName.equalsIgnoreCase( assocName.getObjectName() ) )
			{
				// The source class decides which key identifies the device: Name for a storage
				// system, otherwise InstanceID for a redundancy set.
				boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase( getReference1ClassName() );
				// Either end qualifies if its class matches, role is null or names that end, and
				// the instance exists.
				if( ( isObjectNameRef1 && ( ( null == role ) || role.equalsIgnoreCase( getReference1PropertyName() ) ) && getReference1Instrumentation().instanceExists( objectName ) ) || ( objectName.getObjectName().equalsIgnoreCase( getReference2ClassName() ) && ( ( null == role ) || role.equalsIgnoreCase( getReference2PropertyName() ) ) && getReference2Instrumentation().instanceExists( objectName ) ) )
				{
					String prop2Examine;
					if( isObjectNameRef1 )
						prop2Examine = "Name";
					else
						prop2Examine = "InstanceID";
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( objectName, prop2Examine );
					// Both ends are rebuilt from the device instead of reusing objectName, so the
					// references in the result take the form that the instrumentations generate.
					CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath( objectName, device.getRMIObject() );
					CIMObjectPath opRedundancySet = getReference2Instrumentation().generateObjectPath( objectName, device.getRMIObject() );
					if( isObjectPath )
						iter.add( generateObjectPath( objectName, opStorageSystem, opRedundancySet ) );
					else
					{
						CIMInstance instAssoc = generateInstance( objectName, false, includeClassOrigin, propertyList, opStorageSystem, opRedundancySet );
						iter.add( instAssoc.filterProperties( propertyList ) );
					}
				}
			}
			if( null != iter )
				iter.done();
			return;
		}
		catch( WBEMException we )
		{
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch( Throwable th )
		{
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
	}
}
