/*
 * Publishes HITACHI_StorageConfigurationCapabilitiesOfImportedPrimordialPool, one instance per
 * managed device. Its InstanceID is the storage system name followed by the separator and the
 * fixed suffix KEYVAL. enumerate resolves devices from the request path and expected values, then
 * emits a reference, path or instance for each device's RMI object. generateInstance reports empty
 * capability arrays and fixed names. getInstance accepts a path only when both parts of its
 * InstanceID match what generateObjectPath would build for that device.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageConfigurationCapabilitiesOfImportedPrimordialPoolInstrumentation extends BaseInstrumentation
{
	/**
	 * Empty, so SupportedAsynchronousActions is reported empty like every other capability array
	 * in this class.
	 */
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = new UnsignedInteger16[0];
	/**
	 * Fixed suffix of every InstanceID; getInstance compares it ignoring case.
	 */
	private static final String KEYVAL = "Primordial";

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
		// Both SystemName and InstanceID are offered as expected-value keys. The lookup sits
		// outside the try, so its failures leave iter untouched and propagate as thrown.
		List< RMIObjectMapping > devices =
			ProviderLibs.getManagedDevices(
				op,
				"InstanceID",
				expectedValues,
				new String[]{ "SystemName", "InstanceID" }
			);
		
		try
		{
			for( RMIObjectMapping device : devices )
			{
				// A reference request takes precedence over isObjectPath.
				if( null != refInfo )
				{
					// The device's RMI object is passed because generateObjectPath validates its
					// argument as an RMIObjectCache.
					refInfo.addReference( iter, generateObjectPath( op, device.getRMIObject() ) );
				}
				else if( isObjectPath )
				{
					CIMObjectPath objPath = generateObjectPath( op, device.getRMIObject() );
					iter.add( objPath );
				}
				else
				{
					CIMInstance inst = generateInstance( op, localOnly, includeClassOrigin, propertyList, device.getRMIObject() );
					iter.add( inst );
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
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED, stored on the iterator, and the
			// iterator is closed before rethrowing.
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
			// Reached only when every device was emitted without an exception.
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
		CIMObjectPath retOP = generateObjectPath( op, o );
		CIMProperty< ? >[] keys = retOP.getKeys();
		// Stripping the prefix leaves "StorageConfigurationCapabilitiesOfImportedPrimordialPool"
		// for ElementName, Caption and Description.
		String name = "HITACHI_StorageConfigurationCapabilitiesOfImportedPrimordialPool".substring( "HITACHI_".length() );
		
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
				new UnsignedInteger16[ 0 ],
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedStoragePoolFeatures",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[ 0 ],
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedStorageElementFeatures",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[ 0 ],
				false
			),
			new CIMProperty< String >(
				"ElementName",
				CIMDataType.STRING_T,
				name,
				false
			),
			new CIMProperty< String >(
				"Caption",
				CIMDataType.STRING_T,
				name,
				false
			),
			new CIMProperty< String >(
					"Description",
					CIMDataType.STRING_T,
					name,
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

		return new CIMInstance( retOP, props ).filterProperties( propList );
	}

	@Override
	public CIMObjectPath generateObjectPath( CIMObjectPath op, Object... o ) throws Exception
	{
		// Exactly one RMIObjectCache argument is accepted.
		ProviderLibs.validateVARArgs(
			new Class< ? >[] { RMIObjectCache.class },
			o,
			"HITACHI_StorageConfigurationCapabilitiesOfImportedPrimordialPool"
			);
		
		RMIObjectCache rmiObj = (RMIObjectCache) o[ 0 ];
		
		// Example: storage system name SYS yields SYS, then the separator, then Primordial.
		StringBuffer instID = new StringBuffer( rmiObj.getSMISMappingContainer().getStorageSystemName() );
		// The InstanceID is the storage system name followed by the primordial key value.
		instID.append( ProviderConstants.ID_SEPERATOR_AS_CHAR );
		instID.append( KEYVAL );
		
		CIMProperty< ? >[] keys =
		{
			new CIMProperty< String >(
				"InstanceID",
				CIMDataType.STRING_T,
				instID.toString(),
				true
			)
		};
				
		return new CIMObjectPath(
			op.getScheme(),
			op.getHost(),
			op.getPort(),
			op.getNamespace(),
			"HITACHI_StorageConfigurationCapabilitiesOfImportedPrimordialPool",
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
		// The device lookup is outside the try, so its exceptions reach the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "InstanceID" );
		
		try
		{
			String instID = (null != op.getKey( "InstanceID" ) ? (String) op.getKey( "InstanceID" ).getValue() : null);
			
			if( null != instID )
			{
				// The ProviderLibs helpers split instID into its leading system name and its end
				// segment, and both must match, ignoring case, for the instance to be returned.
				String systemName = ProviderLibs.getAllButEndString( instID, ProviderConstants.ID_SEPERATOR_AS_CHAR );

				if( device.getStorageSystemName().equalsIgnoreCase( systemName ) )
				{
					String last = ProviderLibs.getEndString(instID);
					if(last.equalsIgnoreCase(KEYVAL))
					{
						// names are equal.
						return generateInstance( op, localOnly, includeClassOrigin, propertyList, device.getRMIObject() );
					}
				}
			}
		}
		catch( WBEMException we )
		{
			throw we;
		}
		catch( Throwable th )
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
		}
		
		// Reached when InstanceID is absent, names another system, or ends in a different segment.
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
	}
}
