/*
 * Builds the HITACHI_StorageConfigurationCapabilities CIM class, one instance per managed storage
 * system, with the storage system name as the sole key, InstanceID. enumerate picks the devices in
 * one of two ways. Without association values it resolves them from the request path; otherwise it
 * resolves the single mapping named by the expected InstanceID. Each device then becomes a
 * reference, an object path or a full instance. generateInstance calls generateObjectPath, so a
 * path and an instance for the same system carry the same key. Every failure is recorded on the
 * iterator and the iterator is closed before rethrowing; done() is reached only after a clean run.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesInstrumentation extends BaseInstrumentation
{
	/**
	 * Fixed codes reported as SupportedAsynchronousActions in every instance, while
	 * SupportedSynchronousActions is always an empty array.
	 */
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = {
		ProviderConstants.UINT16_TWO,
		ProviderConstants.UINT16_THREE,
		ProviderConstants.UINT16_FOUR,
		ProviderConstants.UINT16_FIVE,
		ProviderConstants.UINT16_SIX,
		ProviderConstants.UINT16_EIGHT,
		ProviderConstants.UINT16_NINE
	};
	

	@Override
	public void enumerate(
		CustomCloseableIterator< ? > iter,
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		Hashtable< String, Object > expectedValues,
		ReferenceInfo refInfo
		)
	throws WBEMException
	{
		// With association parameters, the expected InstanceID carries the storage system name; it
		// stays null when expectedValues is null.
		String expSysName = (null != expectedValues ? (String) expectedValues.get( "InstanceID" ) : null);
		Collection< RMIObjectMapping > devices = null;
		
		// A plain enumeration takes every device the helper resolves from the request path, using
		// the InstanceID key.
		if( null == expectedValues )
		{
			devices = ProviderLibs.getManagedDevicesFromObjectPath( op, "InstanceID" );
		}
		else
		{
			// An association call without the expected name is rejected instead of falling back to
			// all devices.
			if( null == expSysName )
				throw new WBEMException( "StorageConfigurationCapabilities called with association parameters, but SystemName was not provided" );
			
			// The serial parsed from the expected name selects the mapping, and its system name
			// must then match the expected name ignoring case, so a serial hit alone is not
			// enough.
			String serialNum = ProviderLibs.getSerialFromString( expSysName );
			RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping( serialNum );
			
			String systemName = mapObj.getStorageSystemName();
			
			if( !expSysName.equalsIgnoreCase( systemName ) )
				throw new WBEMException(
					"StorageConfigurationCapabilities called with association parameters, but SystemName was not valid. Expected: " +
					expSysName + " " + " but got " + systemName
					);
			
			// A one-element list lets the same loop below serve both the association and plain
			// cases.
			devices = new ArrayList< RMIObjectMapping >( 1 );
			devices.add( mapObj );
		}
		
		try
		{
			for( RMIObjectMapping device : devices )
			{
				String ssName = device.getStorageSystemName();
				
				// A reference request wins over isObjectPath, and references are always built from
				// object paths.
				if( null != refInfo )
				{
					refInfo.addReference( iter, generateObjectPath( op, ssName ) );
				}
				else
				{
					if( isObjectPath )
						iter.add( generateObjectPath( op, ssName ) );
					else
						iter.add( generateInstance( op, localOnly, includeClassOrigin, propertyList, ssName ) );
				}
			}
		}
		catch( WBEMException we )
		{
			// iter may be null; when present, the error is stored on it and it is closed so the
			// consumer sees the failure, then the exception still propagates.
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			
			throw we;
		}
		catch( Throwable th )
		{
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED, keeping the original as cause.
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			
			throw we;
		}
		
		if( null != iter )
		{
			// Only reached when every device was emitted without an exception.
			iter.done();
		}
	}
	
	@Override
	public CIMInstance generateInstance(
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propList,
		Object... o
		)
	throws Exception
	{
		// The whole varargs array is forwarded, so generateObjectPath sees exactly what the caller
		// passed; keys[0] below is therefore the InstanceID key.
		CIMObjectPath retOP = generateObjectPath( op, o );
		CIMProperty< ? >[] keys = retOP.getKeys();
		
		CIMProperty< ? >[] props =
		{
			keys[0],
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedSynchronousActions",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[ 0 ],
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedAsynchronousActions",
				CIMDataType.UINT16_ARRAY_T,
				SYNC_ASYNC_ACTIONS,
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedStorageElementTypes",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[]
				{
					ProviderConstants.UINT16_TWO,
					ProviderConstants.UINT16_FIVE,
					ProviderConstants.UINT16_EIGHT
				},
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedStoragePoolFeatures",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[]
				{
					ProviderConstants.UINT16_TWO,
					ProviderConstants.UINT16_THREE,
					ProviderConstants.UINT16_SIX
				},
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedStorageElementFeatures",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[]
				{
					ProviderConstants.UINT16_THREE
				},
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
					"SupportedCopyTypes",
					CIMDataType.UINT16_ARRAY_T,
					new UnsignedInteger16[]
					          {
					        	  ProviderConstants.UINT16_FOUR
					          },
					false
				),
			new CIMProperty< UnsignedInteger16 >(
				"InitialReplicationState",
				CIMDataType.UINT16_T,
				ProviderConstants.UINT16_TWO,
				false
			),
			new CIMProperty< String >(
				"ElementName",
				CIMDataType.STRING_T,
				"StorageConfigurationCapabilities",
				false
			),
			new CIMProperty< String >(
				"Caption",
				CIMDataType.STRING_T,
				"StorageConfigurationCapabilities",
				false
			),
			new CIMProperty< String >(
				"Description",
				CIMDataType.STRING_T,
				"StorageConfigurationCapabilities",
				false
			),
			new CIMProperty< Boolean >(
				"ThinProvisionedClientSettableReserve",
				CIMDataType.BOOLEAN_T,
				Boolean.FALSE,
				false
			),
			new CIMProperty(
				"ThinProvisionedDefaultReserve",
				CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED,
				false
			)			
		};

		// filterProperties trims the result to the requested propList after all properties are
		// built.
		return new CIMInstance( retOP, props ).filterProperties( propList );
	}

	@Override
	public CIMObjectPath generateObjectPath( CIMObjectPath op, Object... o ) throws Exception
	{
		// Exactly one String argument, the storage system name, is accepted; anything else fails
		// validation.
		ProviderLibs.validateVARArgs(
			new Class< ? >[] { String.class },
			o,
			"HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool"
			);
		
		String storageSystemName = (String) o[ 0 ];
		
		CIMProperty< ? >[] keys =
		{
			new CIMProperty< String >(
				"InstanceID",
				CIMDataType.STRING_T,
				storageSystemName,
				true
			)
		};
				
		// Scheme, host, port, namespace and schema come from the request path; only the class name
		// and the single key are replaced.
		return new CIMObjectPath(
			op.getScheme(),
			op.getHost(),
			op.getPort(),
			op.getNamespace(),
			"HITACHI_StorageConfigurationCapabilities",
			keys, // Only show key columns
			op.getXmlSchemaName()
		);
	}

	@Override
	public CIMInstance getInstance(
		CIMObjectPath op,
		boolean localOnly,
		boolean includeClassOrigin,
		String[] propertyList
		)
	throws WBEMException
	{
		// The device lookup sits outside the try, so its exceptions reach the caller as thrown
		// rather than wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "InstanceID" );
		
		try
		{
			String instID = (null != op.getKey( "InstanceID" ) ? (String) op.getKey( "InstanceID" ).getValue() : null);
			
			if( null != instID )
			{
				String storageSystemName = device.getStorageSystemName();
				// Matching here is case-sensitive, unlike the ignore-case check in enumerate.
				if( instID.equals( storageSystemName ) )
					return generateInstance( op, localOnly, includeClassOrigin, propertyList, storageSystemName );
			}
		}
		catch( WBEMException we )
		{
			throw we;
		}
		catch( Throwable th )
		{
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
		}
		
		// Reached when the path has no InstanceID or it differs from the device's system name.
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
	}

}
