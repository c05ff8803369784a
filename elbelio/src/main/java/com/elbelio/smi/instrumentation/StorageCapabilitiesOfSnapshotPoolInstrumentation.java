/*
 * Serves CIM requests for storage-capabilities instances that describe the thin pools of managed
 * storage devices. enumerate takes the matching devices and creates one result iterator per
 * device. ThinPool.getThinPools then pushes each pool into a CallbackHandler, which wraps it in a
 * StorageCapabilitiesIMPL and adds an object path, an instance or a reference. Finally the
 * per-device iterators are merged into the caller's iterator. getInstance resolves one InstanceID
 * to its device and pool, then builds the same instance through generateObjectPath and
 * generateInstance. The extrinsic methods answer with fixed return codes, and three of them place
 * an empty array in the first output argument.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;
import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Storage Capabilities for snapshot pools
 * 
 */
public class StorageCapabilitiesOfSnapshotPoolInstrumentation extends StorageCapabilitiesInstrumentation {

	// Constants
	private static final UnsignedInteger16 UINT16_100 = new UnsignedInteger16(100);
	
	/**
	 * Receives thin pools one at a time for a single device and emits results into that device's
	 * iterator. It can be limited to one pool ID and stamps each result with the device's system
	 * name.
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {
		
		/**
		 * -1 means "no pool filter"; any other value restricts output to the pool with that ID.
		 */
		private int mPoolID = -1;
		private final String mSystemName;
		
		protected CallbackHandler( 
						CustomCloseableIterator<?> iter, 
						boolean isObjectPath, 
						ReferenceInfo refInfo, 
						CIMObjectPath op, 
						boolean localOnly, 
						boolean includeClassOrigin, 
						String[] propertyList,
						short pPoolID,
						String systemName ) {
			
			super( iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList );
			// The short is widened to int, so a -1 from enumerate stays -1 and keeps the
			// unfiltered meaning.
			this.mPoolID = pPoolID;
			this.mSystemName = systemName;
			
		}
		
		/**
		 * Adds the capabilities of the given pool; when a single pool ID was requested,
		 * returns false once that pool has been found so that iteration stops.
		 */
		@Override
		public boolean returnItem( E item ) {
			
			boolean ret = true;
			
			// A closed iterator (after an earlier error or an early close) produces no output, and
			// false is returned.
			if( !mIter.isClosed() ) {
				try {
					
					ThinPool tp = item;
					
					// With a filter of 5, pool 3 leaves ret true and adds nothing, while pool 5
					// sets ret false. Without a filter, ret stays true for every pool.
					if( mPoolID != -1 ) {
						if( tp.getPoolID() != mPoolID ) {
							ret = true;
						} else {
							ret = false;
						}
					}
					
					// Reduces to "unfiltered, or this is the requested pool"; a non-matching pool
					// under a filter skips output.
					if( (-1 == mPoolID) || ( mPoolID != -1 && false == ret) ) {
						StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL( tp, mSystemName );
						// When references are being collected, the path goes into refInfo against
						// this iterator instead of being added as a plain result.
						if( null != mRefInfo ) {
							mRefInfo.addReference(  mIter, generateObjectPath( mOP, storageCapabilitiesIMPL ) );
						} else {
							if( mIsObjectPath ) {
								mIter.add( generateObjectPath( mOP, storageCapabilitiesIMPL ) );
							} else {
								mIter.add( generateInstance( mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, storageCapabilitiesIMPL ) );
							}
						}
						
					}
					
				} catch( Throwable thrown ) {
					// A failure is stored on the iterator and the iterator is closed, so later
					// callbacks take the closed branch and return false.
					WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown );
					mIter.setException( we );
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}
		
	}
	
	/**
	 * Enumerates the capabilities of the snapshot pools of all managed devices.
	 *
	 * @param iter
	 * @param op
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propertyList (may be null)
	 * @param filterQueryLanguage (may be null)
	 * @param filterQuery (may be null)
	 * @param continueOnError
	 * @param isObjectPath
	 * @param expectedValues
	 * @param refInfo
	 */
	@Override
	public void enumerate( 
					CustomCloseableIterator<?> iter, 
					CIMObjectPath op, 
					boolean localOnly, 
					boolean includeClassOrigin, 
					String[] propertyList, 
					String filterQueryLanguage, 
					String filterQuery, 
					boolean continueOnError, 
					boolean isObjectPath, 
					Hashtable<String, Object> expectedValues, 
					ReferenceInfo refInfo ) throws WBEMException {
		
		// Get RMIObjects (0..n)
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices( 
										op,
										"InstanceID",
										expectedValues,
										new String[] { "SystemName", "InstanceID" } );
		// Holds one iterator per device, merged into the caller's iterator once every device has
		// been walked.
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>( devices.size() );
		
		try {
			
			// The pool filter comes from the trailing part of an expected InstanceID after the ID
			// separator. A value ending in a separator and "7" filters to pool 7. A non-numeric
			// ending throws NumberFormatException, which becomes CIM_ERR_FAILED below.
			short poolID = -1;
			if( expectedValues != null ) {
				String expVal = (String) expectedValues.get( "InstanceID" );
				if( null != expVal ) {
					String val = ProviderLibs.getEndString( expVal, ProviderConstants.ID_SEPERATOR_AS_CHAR );
					poolID = Short.parseShort( val );
				}
			}
			
			// Iterate Devices
			for( RMIObjectMapping device : devices ) {
				
				CustomCloseableIterator<?> deviceIter;
				
				// The iterator's element type has to match what the callback adds: paths when
				// object paths or references are requested, instances otherwise.
				if( ProviderLibs.isReturnIteratorForObjectPath( isObjectPath, refInfo ) ) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				
				iterList.add( deviceIter );
				
				// Iterate through each subdevice through callback
				CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>( deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, poolID, device.getStorageSystemName() );
				
				// Get All Thin Pools
				ThinPool.getThinPools( device.getRMIObject(), callback, poolID, false );
			}
			
			// Combines all per-device results into the caller's iterator, using the same
			// path-versus-instance decision as each device iterator.
			ProviderLibs.processMultipleIterators( iter, iterList, ProviderLibs.isReturnIteratorForObjectPath( isObjectPath, refInfo ) );
			
		} catch( WBEMException we ) {
			// The error is placed on the caller's iterator and the iterator is closed before
			// rethrowing, so a consumer of the iterator also sees the failure.
			if( null != iter ) {
				iter.setException( we );
				iter.close();
			}
			throw we;
		} catch( Throwable th ) {
			WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
			if( null != iter ) {
				iter.setException( we );
				iter.close();
			}
			throw we;
		} finally {
			// Completion is signalled only when no error closed the iterator; after a close,
			// done() is skipped.
			if( null != iter && !iter.isClosed() ) {
				iter.done();
			}
		}
		
	}

	/**
	 * @param inArgs
	 * @param outArgs
	 * @param op The ObjectPath to all Parameters in the inArgs/outArgs
	 * @return
	 */
	@Override
	protected Object extrinsic_CreateSetting( CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs, CIMObjectPath op ) throws WBEMException {
        // Returns fixed code one without touching inArgs or outArgs.
        return ProviderConstants.UINT32_ONE;
	}

	/**
	 * @param op The ObjectPath to all Parameters in the inArgs/outArgs
	 * @param outArgs
	 * @return
	 */
	@Override
	protected Object extrinsic_GetSupportedParityLayouts( CIMObjectPath op, CIMArgument<?>[] outArgs ) throws WBEMException {
		
		// outArgs needs at least one slot; an empty ParityLayout array goes there, paired with
		// return code two.
		outArgs[0] = new CIMArgument<UnsignedInteger16[]>( "ParityLayout", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0] );
		return ProviderConstants.UINT32_TWO;
	}

	/**
	 * @param op The ObjectPath to all Parameters in the inArgs/outArgs
	 * @param outArgs
	 * @return
	 */
	@Override
	protected Object extrinsic_GetSupportedStripeDepths( CIMObjectPath op, CIMArgument<?>[] outArgs ) {
		
		// Stripe depths are reported as an empty array with return code zero.
		outArgs[0] = new CIMArgument<UnsignedInteger64[]>( "StripeDepths", CIMDataType.UINT64_ARRAY_T, new UnsignedInteger64[0] );
		return ProviderConstants.UINT32_ZED;
		
	}

	/**
	 * @param op The ObjectPath to all Parameters in the inArgs/outArgs
	 * @param outArgs
	 * @return
	 */
	@Override
	protected Object extrinsic_GetSupportedStripeLengths( CIMObjectPath op, CIMArgument<?>[] outArgs ) throws WBEMException {
		// An empty StripeLengths array goes into the first output slot, with return code two.
		outArgs[0] = new CIMArgument<UnsignedInteger16[]>( "StripeLengths", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0] );
		return ProviderConstants.UINT32_TWO;
	}

	/**
	 * @param op
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propList
	 * @param o
	 * @return
	 * @throws Exception
	 */
	@Override
	public CIMInstance generateInstance( 
					CIMObjectPath op, 
					boolean localOnly, 
					boolean includeClassOrigin, 
					String[] propList,
					Object... o ) throws Exception {
		
		// Building the path first also runs the vararg validation in generateObjectPath before the
		// cast below.
		CIMObjectPath retOP = generateObjectPath( op, o );
		
		StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) o[0];
		
		// generateObjectPath creates exactly one key, InstanceID, so keys[0] is that key, reused
		// as the first property.
		CIMProperty<?>[] keys = retOP.getKeys();
        
		// Display text is built from the array group. Array group 4 gives
		// "StorageCapabilitiesOfSnapshotPool.4", used for ElementName, Caption and Description.
		String poolID = "StorageCapabilitiesOfSnapshotPool." + Integer.toString(storageCapabilitiesIMPL.getArrayGroup());
			
		//create properties
		CIMProperty<?>[] props = {
	       keys[0],
           new CIMProperty<UnsignedInteger16>( "ElementType", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getElementType(), false ),
           new CIMProperty<Boolean>( "NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf( storageCapabilitiesIMPL.isNoSinglePointOfFailure() ), false ),
           new CIMProperty<Boolean>( "NoSinglePointOfFailureDefault", CIMDataType.BOOLEAN_T, Boolean.valueOf( storageCapabilitiesIMPL.isNoSinglePointOfFailure() ), false ),
           new CIMProperty<UnsignedInteger16>( "DataRedundancyMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMax(), false ),
           new CIMProperty<UnsignedInteger16>( "DataRedundancyMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedunMin(), false ),
           new CIMProperty<UnsignedInteger16>( "DataRedundancyDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getDataRedun(), false ),
           new CIMProperty<UnsignedInteger16>( "PackageRedundancyMax", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMax(), false ),
           new CIMProperty<UnsignedInteger16>( "PackageRedundancyMin", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedunMin(), false ),
           new CIMProperty<UnsignedInteger16>( "PackageRedundancyDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getPkgRedun(), false ),
           new CIMProperty<UnsignedInteger16>( "DeltaReservationMax", CIMDataType.UINT16_T, UINT16_100, false ),
           new CIMProperty<UnsignedInteger16>( "DeltaReservationMin", CIMDataType.UINT16_T, UINT16_100, false ),
           new CIMProperty<UnsignedInteger16>( "DeltaReservationDefault", CIMDataType.UINT16_T, UINT16_100, false ),
           new CIMProperty<UnsignedInteger16>( "ExtentStripeLengthDefault", CIMDataType.UINT16_T, null, false ),
           new CIMProperty<UnsignedInteger64>( "UserDataStripeDepthDefault", CIMDataType.UINT64_T, null, false ),
           new CIMProperty<UnsignedInteger16>( "ParityLayoutDefault", CIMDataType.UINT16_T, storageCapabilitiesIMPL.getParityLayout(), false ),
           new CIMProperty<String>( "ElementName", CIMDataType.STRING_T, poolID, false ),
           new CIMProperty<String>( "Caption", CIMDataType.STRING_T, poolID, false ),
           new CIMProperty<String>( "Description", CIMDataType.STRING_T, poolID, false ),
           new CIMProperty<UnsignedInteger16[]>( "SupportedDataOrganizations", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false ),
           new CIMProperty<UnsignedInteger16[]>( "SupportedExtentTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false ),
		};
		
		
			
		// The full property set is built, then trimmed to the requested property list.
		return new CIMInstance( retOP, props ).filterProperties( propList );
	}

	/**
	 * @param op
	 * @param o
	 * @return
	 * @throws WBEMException
	 */
	@Override
	public CIMObjectPath generateObjectPath( CIMObjectPath op, Object... o ) throws WBEMException {
		
		//validate Variable Length Arguments
		ProviderLibs.validateVARArgs( new Class<?>[] { StorageCapabilitiesIMPL.class }, o, "HITACHI_StorageCapabilitiesOfSnapshotPool" );
		
		// The argument was type-checked by validateVARArgs above, so o[0] is a
		// StorageCapabilitiesIMPL here.
		StorageCapabilitiesIMPL storageCapabilitiesIMPL = (StorageCapabilitiesIMPL) o[0];
				
		//create key
		CIMProperty<?>[] keys = {
			new CIMProperty<String>( "InstanceID", CIMDataType.STRING_T, storageCapabilitiesIMPL.getInstanceID(), true )
        };			
		
		// Scheme, host, port, namespace and XML schema name are copied from the incoming path;
		// only the class name and the InstanceID key are replaced.
		return new CIMObjectPath( op.getScheme(), op.getHost(), op.getPort(),
					op.getNamespace(), "HITACHI_StorageCapabilitiesOfSnapshotPool", keys, op.getXmlSchemaName());
		
	}

	/**
	 * @param op The ObjectPath of the requested instance
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propertyList
	 * @return
	 */
	@Override
	public CIMInstance getInstance( CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList ) throws WBEMException {
		
		// The device is resolved from the InstanceID key before parsing, so the system-name
		// comparison below has something to check against.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "InstanceID" );
		
		try {
			
			// A path without an InstanceID key cannot identify a pool and is reported as not
			// found.
			String instID = ( null != op.getKey( "InstanceID" ) ) ? (String) op.getKey( "InstanceID" ).getValue() : null;
			
			if( null == instID ) {
				throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );	
			}
			
			// Element 0 is the system name and element 1 is the pool ID text; both must be
			// non-null for the lookup to proceed.
			String[] instanceIDParts = ProviderLibs.parseStorageCapabilitiesInstanceID( instID );
			String systemName = instanceIDParts[0];
			String chassisArrayID = instanceIDParts[1];
				
			ThinPool tp = null;
			
			// The system name must match the device resolved from the same path; otherwise the
			// instance is reported as not found.
			if( null != systemName && null != chassisArrayID && systemName.equals( device.getStorageSystemName() ) ) {
				// Only QS-type thin pools are searched. Pool ID text that is not a valid short
				// throws, which becomes CIM_ERR_FAILED below.
				tp = ThinPool.find( device.getRMIObject(), Short.parseShort( chassisArrayID ), ThinPool.ThinPoolType.QS );
				if( null != tp ) {
					final StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL( tp, systemName );
					if( null != storageCapabilitiesIMPL ) {
						return generateInstance( op, localOnly, includeClassOrigin, propertyList, storageCapabilitiesIMPL );
					}
				}
				// Reached when no QS pool carries that ID.
				throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );	
			} else {
				throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );	
			}
			
			
		} catch( WBEMException we ) {
			// WBEMExceptions are rethrown unchanged so a NOT_FOUND is not rewrapped as
			// CIM_ERR_FAILED by the next handler.
			throw we;
		} catch( Throwable th ) {
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );	
		}
		
	}



}
