/*
 * Publishes HITACHI_StorageConfigurationCapabilitiesOfConcretePool, one instance per
 * ChassisArrayGroup, keyed by an InstanceID of the form system name, chassis and array group
 * joined by dots. enumerate turns association values into fb4, pg, vdev and array-group filters.
 * It then asks ChassisArrayGroup.getChassisArrayGroup to push matching groups into a
 * CallbackHandler. The handler writes paths, instances or references into the shared iterator and
 * stops adding once that iterator is closed. getInstance resolves a single group from the
 * InstanceID through ChassisArrayGroup.find. generateInstance and generateObjectPath share the
 * same key.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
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

public class StorageConfigurationCapabilitiesOfConcretePoolInstrumentation extends BaseInstrumentation
{
	/**
	 * Receives each group produced for one device, optionally keeps only the requested array
	 * group, and emits it. It returns false once the matching group has been emitted or the
	 * iterator is closed, and true otherwise.
	 */
	private class CallbackHandler< E extends ChassisArrayGroup > extends IteratorCallbackIMPL< E >
	{
		/**
		 * -1 means no array-group filter, so every group is emitted.
		 */
		private int mArrayGroup = -1;
		
		protected CallbackHandler(CustomCloseableIterator< ? > iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList, int ag )
		{
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			mArrayGroup = ag;
		}
		
		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;
			
			// A closed iterator, for example after an earlier failure, gets nothing added and the
			// handler answers false.
			if( !mIter.isClosed() )
			{
				try
				{
					ChassisArrayGroup cag = item;

					// Example: with mArrayGroup 3, a group numbered 5 sets ret true and is
					// skipped, while a group numbered 3 sets ret false and is emitted.
					if(mArrayGroup != -1)
					{
						// Just include the matching device
						//
						if(cag.getArrayGroup()!= mArrayGroup)
							ret = true;
						else
							ret = false;
						
					}
					
					// This condition reduces to "no filter, or the filter matched".
					if((-1 == mArrayGroup) || ((mArrayGroup != -1) && (false == ret)))
					{
						if( null != mRefInfo )
							mRefInfo.addReference( mIter, generateObjectPath( mOP, cag ) );
						else
						{
							if( mIsObjectPath )
								mIter.add( generateObjectPath( mOP, cag ) );
							else
								mIter.add( generateInstance( mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, cag ) );
						}
					}
					
				}
				catch( Throwable thrown )
				{
					// Failures are not thrown out of the callback; they are stored on the
					// iterator, which is closed, so the next call sees it closed and returns
					// false.
					WBEMException we = new WBEMException(
						WBEMException.CIM_ERR_FAILED,
						thrown.toString(),
						null,
						thrown
						);
					
					mIter.setException( we );
					mIter.close();
				}
			}
			else
			{
				ret = false;
			}
			
			return ret;
		}
}
	
	
	/**
	 * Four fixed codes reported as SupportedAsynchronousActions; synchronous actions stay empty.
	 */
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = {
		ProviderConstants.UINT16_TWO,
		ProviderConstants.UINT16_THREE,
		ProviderConstants.UINT16_FIVE,
		ProviderConstants.UINT16_SIX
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
		try
		{
			// All four filters start at -1, which is passed through unchanged when no association
			// value narrows them.
			List< RMIObjectMapping > devices = ProviderLibs.getManagedDevices( op, "InstanceID", expectedValues, "InstanceID" );
			int fb4 = -1;
			int pg = -1;
			int vdev = -1;
			int ag = -1;
			
			if( null != expectedValues )
			{
				// An association lookup must resolve to exactly one device; zero or several
				// matches are an error.
				if(1 != devices.size())
				{
					throw new WBEMException( "Unable to find managed device: " + expectedValues );
				}
				
				// Values are tried in priority order: InstanceID first, then DeviceID, then
				// separate fb4 and pg entries.
				String expInstID = (String) expectedValues.get("InstanceID");
				if(null != expInstID)
				{
					// InstanceID key is set; try for chassis and arraygroup
					//
					Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup( expInstID );
	
					// The chassis parsed from the InstanceID is used as the fb4 filter, and the
					// array group also drives the handler's own filter.
					fb4 = rets[0];
					ag = rets[1];
					
				}
				else
				{
					String deviceID = (String) expectedValues.get("DeviceID");
					if(null != deviceID)
					{
						// DeviceID param is set
						//
						DeviceNumber dn = DeviceNumber.find(deviceID, devices.get(0).getRMIObject());
						// An unknown DeviceID finishes the iterator with no results instead of
						// failing; returning here skips the done() call at the end.
						if(dn == null)
						{
							// Couldn't find device number. No point in continuing
							//
							if(null != iter)
								iter.done();
							return;
						}
						
						fb4 = dn.getFb4();
						pg = dn.getPg();
						vdev = dn.getVdev();
					}
					else
					{
						// Try for individual fb4, pg key values
						//
						Integer expFB4 = (Integer) expectedValues.get("fb4");
						if(null != expFB4)
							fb4 = expFB4;
					
						Integer expPG = (Integer) expectedValues.get("pg");
						if(null != expPG)
							pg = expPG;
					}
				}
			}
			
			for( RMIObjectMapping device : devices )
			{
				// A fresh handler is built per device, but all handlers write into the same
				// iterator.
				CallbackHandler< ChassisArrayGroup > callback =
					new CallbackHandler< ChassisArrayGroup >( iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, ag );
				
				// Now get the ChassisArrayGroup(s) and call back.
				//
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(),
													   callback,
													   isObjectPath,
													   fb4,
													   pg,
													   vdev,
													   ag
													   );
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
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED, recorded on the iterator, and the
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
			// done() runs once, after every device has been processed.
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
		// Only the first argument is forwarded, so any extra varargs are ignored here, and an
		// empty array fails with an index error.
		CIMObjectPath retOP = generateObjectPath( op, o[ 0 ] );
		CIMProperty< ? >[] keys = retOP.getKeys();
		// Stripping the prefix gives "StorageConfigurationCapabilitiesOfConcretePool", which is
		// used for ElementName, Caption and Description.
		String name = "HITACHI_StorageConfigurationCapabilitiesOfConcretePool".substring( "HITACHI_".length() );
		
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
					ProviderConstants.UINT16_EIGHT
				},
				false
			),
			new CIMProperty< UnsignedInteger16[] >(
				"SupportedStoragePoolFeatures",
				CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[]
				{
					ProviderConstants.UINT16_TWO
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
		// Exactly one ChassisArrayGroup argument is accepted.
		ProviderLibs.validateVARArgs(
			new Class< ? >[] { ChassisArrayGroup.class },
			o,
			"HITACHI_StorageConfigurationCapabilitiesOfConcretePool"
			);
		
		ChassisArrayGroup cag = (ChassisArrayGroup) o[ 0 ];
		// The device is found from the group's own serial number, not from the request path.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping( cag.getSerialNumber() );
		
		// Example: system name SYS, chassis 1 and array group 2 give the InstanceID "SYS.1.2".
		String instID = device.getStorageSystemName() + "." + 
						String.valueOf(cag.getChassis()) + "." +
						cag.getArrayGroup();
		
		CIMProperty< ? >[] keys =
		{
			new CIMProperty< String >(
				"InstanceID",
				CIMDataType.STRING_T,
				instID,
				true
			)
		};
				
		// Only the class name and key differ from the request path; scheme, host, port, namespace
		// and schema are copied.
		return new CIMObjectPath(
			op.getScheme(),
			op.getHost(),
			op.getPort(),
			op.getNamespace(),
			"HITACHI_StorageConfigurationCapabilitiesOfConcretePool",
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
		try
		{
			// Unlike the sibling classes, device resolution is inside the try, so its unexpected
			// exceptions are wrapped as CIM_ERR_FAILED.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "InstanceID" );
			String instID = (null != op.getKey( "InstanceID" ) ?
				(String) op.getKey( "InstanceID" ).getValue() : null);
			ChassisArrayGroup cag = null;
			
			if( null != instID )
				cag = ChassisArrayGroup.find( device.getRMIObject(), false, instID );
			
			// A missing InstanceID or an unknown group leaves cag null and falls through to
			// not-found.
			if( null != cag )
				return generateInstance(
					op,
					localOnly,
					includeClassOrigin,
					propertyList,
					cag
					);
		}
		catch( WBEMException we )
		{
			throw we;
		}
		catch( Throwable th )
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
		}
		
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
	}
}
