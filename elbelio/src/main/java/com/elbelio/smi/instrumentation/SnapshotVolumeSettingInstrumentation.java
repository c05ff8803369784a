/*
 * Publishes volumes that DeviceNumber reports as QSV volumes as CIM setting instances, each
 * identified by one InstanceID built from the storage system name and the device number. enumerate
 * selects managed devices, optionally narrowed to a pool (taken from the tail of an InstanceID) or
 * to a DeviceID. It has DeviceNumber.getDNs push device numbers into one inner CallbackHandler per
 * device, which drops non-QSV volumes and adds references, paths or instances to its own iterator.
 * processMultipleIterators then merges those iterators into the caller's. generateInstance
 * combines generateObjectPath with getProperties, and getInstance maps an InstanceID back to a
 * device number.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class SnapshotVolumeSettingInstrumentation extends BaseInstrumentation
{
    /**
     * On success iter is marked done. On error the exception is stored on iter and iter is closed
     * before the exception is rethrown.
     */
    @Override
    public void enumerate( final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin,
                           final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
                           final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo ) throws WBEMException
    {
        // Device selection runs before the try, so a failure here propagates directly and is not
        // recorded on iter.
        final List<RMIObjectMapping> devices =
                ProviderLibs.getManagedDevices( op, "InstanceID", expectedValues, new String[]{"SystemName", "InstanceID"} );
        try
        { 
        	// The defaults poolID -1 and devNum null mean no filter, which sends every device down
        	// the pool branch with pool -1.
        	short poolID = -1;
        	String devNum = null;
            if (expectedValues != null) {
                // A filtered request must resolve to exactly one managed device.
                if (1 != devices.size())
                    throw new WBEMException( "Asscoiation request made but incorrect # of managed devices: " + devices.size() + " expectedVals: " + expectedValues );
               String instID = (String)expectedValues.get("InstanceID");
               // InstanceID takes priority over DeviceID, and only the tail returned by
               // getEndString is used, parsed as the pool number. A tail of "5" gives poolID 5,
               // while a non-numeric tail makes parseShort throw, which is reported as
               // CIM_ERR_FAILED.
               if (instID != null)
               {
                    instID= ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);               
                    // If getEndString returns no tail, poolID stays -1 and the unfiltered pool
                    // branch runs.
                    if (instID != null)
                    {	  
                    	poolID = Short.parseShort(instID);                   	
                    }	  
                }	  
                else
                {
                	// DeviceID is read only when no InstanceID was given.
                	devNum = 	(String)expectedValues.get("DeviceID");
                } 
                	       
            }
            
            // One sub-iterator per device, merged into iter after the loop.
            final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            
            for( final RMIObjectMapping device : devices ) {
                final CustomCloseableIterator<?> deviceIter;
                if( ProviderLibs.isReturnIteratorForObjectPath( isObjectPath, refInfo) ) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add( deviceIter );
                // The handler is bound to this instance and keeps only QSV volumes.
                final CallbackHandler<DeviceNumber> callback =
                        new CallbackHandler<DeviceNumber>( deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, device.getStorageSystemName() );
                // The device-number lookup is used only when a DeviceID was given and no pool was
                // parsed. It passes no volume type, so the handler's isQSVvol check is what keeps
                // other volumes out. Otherwise the pool lookup runs with QSVVOL, using pool -1
                // when no pool was requested.
                if (poolID == -1  && devNum != null)
                {
                	DeviceNumber.getDNs( device.getRMIObject(), callback, isObjectPath, true, devNum );
                }
                else
                {
                	DeviceNumber.getDNs( device.getRMIObject(), callback, poolID, false,VolumeTypeEnum.QSVVOL);
                }
            }
            // Moves the per-device results into the caller's iterator, in paths or instances as
            // the request needs.
            ProviderLibs.processMultipleIterators( iter,iterList, ProviderLibs.isReturnIteratorForObjectPath( isObjectPath, refInfo));
        }

        catch( final WBEMException we )
        {
            // The error is recorded on iter and iter is closed, so readers see the failure rather
            // than a partial list.
            if( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }

        catch( final Throwable th )
        {
            // Non-WBEM failures, such as parse errors, become CIM_ERR_FAILED with the cause kept.
            final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
            if( null != iter )
            {
                iter.setException( we );
                iter.close();
            }
            throw we;
        }
        finally
        {
            // Completes the iterator only when nothing closed it.
            if( null != iter && !iter.isClosed() )
            {
                iter.done();
            }
        }
    }

    

    @Override
    public CIMInstance generateInstance( final CIMObjectPath op, final boolean localOnly,
            final boolean includeClassOrigin, final String[] propList, final Object... o ) throws Exception
    {
        // The path is built first and its keys seed the properties. getProperties always builds
        // the full set, and filterProperties trims it to propList at the end.
        final CIMObjectPath newOP = generateObjectPath( op, o );
        final DeviceNumber dn = ( DeviceNumber )o[0];
        final CIMProperty<?>[] props = getProperties( propList, newOP.getKeys(), dn );
        final CIMInstance ci = new CIMInstance( newOP, props );
        return ci.filterProperties( propList );
    }

    @Override
    public CIMObjectPath generateObjectPath( final CIMObjectPath op, final Object... o ) throws Exception
    {
        // Expects o to hold a DeviceNumber and op to be non-null, since the scheme, host and
        // namespace are copied from op.
        ProviderLibs.validateVARArgs( new Class[] { DeviceNumber.class }, o, "HITACHI_SnapshotVolumeSetting" );
        String sysName;
        final DeviceNumber dn = ( DeviceNumber )o[0];
        try
        {
            // The system name comes from the mapping registered for the DN's serial number.
            sysName = RMIObjectMapping.getRMIObjectMapping( dn.getSerialNumber() ).getStorageSystemName();
        }
        catch( final Exception e )
        {
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, e.toString(), null, e );
        }

        // The InstanceID combines the class name, the system name and the numeric device number;
        // getInstance takes its tail through getEndString to find the device again.
        final String keyValue = ProviderLibs.createInstanceID( "HITACHI_SnapshotVolumeSetting", sysName, null, BigInteger.valueOf(dn.getDn()), null );
        final CIMProperty<?>[] keys = { new CIMProperty<String>( "InstanceID", CIMDataType.STRING_T, keyValue, true ) };
        return new CIMObjectPath( op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_SnapshotVolumeSetting", keys, op.getXmlSchemaName() );
    }

   @Override
   public CIMInstance getInstance( final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin,
                                    final String[] propertyList ) throws WBEMException
    {
        // The device is resolved from the InstanceID key before the try, so failures there
        // propagate as thrown.
        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "InstanceID", ".", 2 );

        
         try
        {
            final String instID = null!=op.getKey("InstanceID")?(String)op.getKey("InstanceID").getValue() : null;
            if (null == instID)
                throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
            // The tail of the InstanceID is looked up as a device number on that device.
            String ret = ProviderLibs.getEndString(instID);
            DeviceNumber dn = DeviceNumber.find( ret,device.getRMIObject()); 
            
            // Only an existing QSV volume yields an instance; a null or non-QSV result falls
            // through to the CIM_ERR_NOT_FOUND thrown after the try.
            if (dn != null && dn.isQSVvol())
            	return generateInstance( op, localOnly, includeClassOrigin, propertyList, dn );
        }

        catch( final WBEMException we )
        {
            // WBEMExceptions keep their own code, while other throwables become CIM_ERR_FAILED.
            throw we;
        }

        catch( final Throwable th )
        {
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
        }
         throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
    }
  

    /**
     * Returns the keys followed by fixed setting values. Only Caption and Description depend on
     * the device: system S and DN string X give "S.X".
     */
    private CIMProperty<?>[] getProperties( final String[] propertyList, final CIMProperty<?>[] keys, final DeviceNumber dn ) throws Exception
    {
        final ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        ProviderLibs.addKeysToProperties( keys, props );

        props.add( new CIMProperty<UnsignedInteger16>( "DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false ) );       
        // Properties that carry no value here are still listed, with null values.
        props.add( new CIMProperty<String>( "CUImage", CIMDataType.STRING_T, null, false ) );
        props.add( new CIMProperty<String>( "SubsystemID", CIMDataType.STRING_T, null, false ) );
        props.add( new CIMProperty<String>( "EmulatedDevice", CIMDataType.STRING_T, null, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "ThinProvisionedPoolType", CIMDataType.UINT16_T, null, false ) );
        props.add( new CIMProperty<UnsignedInteger64>( "ThinProvisionedInitialReserve", CIMDataType.UINT64_T, null, false ) );
        props.add( new CIMProperty<Boolean>( "NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, false, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "DataRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "PackageRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false ) );
        props.add( new CIMProperty<UnsignedInteger8>( "DeltaReservationMax", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false ) );
        props.add( new CIMProperty<UnsignedInteger8>( "DeltaReservationMin", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false ) );
        props.add( new CIMProperty<UnsignedInteger8>( "DeltaReservationGoal", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false ) );
        // All three stripe-length properties share this null value.
        UnsignedInteger16 cvExtentStripeLn=null;
        props.add( new CIMProperty<UnsignedInteger16>( "ExtentStripeLength", CIMDataType.UINT16_T, cvExtentStripeLn, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "ExtentStripeLengthMax", CIMDataType.UINT16_T, cvExtentStripeLn, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "ExtentStripeLengthMin", CIMDataType.UINT16_T, cvExtentStripeLn, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "ParityLayout", CIMDataType.UINT16_T, null, false ) );
        props.add( new CIMProperty<UnsignedInteger64>( "UserDataStripeDepth", CIMDataType.UINT64_T, null, false ) );
        props.add( new CIMProperty<UnsignedInteger64>( "UserDataStripeDepthMin", CIMDataType.UINT64_T, null, false ) );
        props.add( new CIMProperty<UnsignedInteger64>( "UserDataStripeDepthMax", CIMDataType.UINT64_T, null, false ) );	        
        props.add( new CIMProperty<String>( "ElementName", CIMDataType.STRING_T, "UNKNOWN", false ) );        
        // A failed system-name lookup propagates as an Exception. getInstance and the callback
        // both wrap it as CIM_ERR_FAILED.
        final String value = RMIObjectMapping.getRMIObjectMapping( dn.getSerialNumber() )
                .getStorageSystemName() + "." + dn.getDNAsString();
        props.add( new CIMProperty<String>( "Caption", CIMDataType.STRING_T, value, false ) );
        props.add( new CIMProperty<String>( "Description", CIMDataType.STRING_T, value, false ) );
        props.add( new CIMProperty<UnsignedInteger16>( "ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false ) );
        return props.toArray( new CIMProperty[props.size()] );
    }

    /**
     * A non-static inner class, so returnItem can call this instrumentation's generateObjectPath
     * and generateInstance. DeviceNumber.getDNs hands it device numbers one at a time.
     */
    private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
        protected CallbackHandler(final CustomCloseableIterator<?> iter, final boolean isObjectPath, final ReferenceInfo refInfo, final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin, final String[] propertyList, final String sysName) {
            super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
        }

        @Override
        public boolean returnItem(final E item) {
            boolean ret = true;
            // Once the iterator is closed, whether by an earlier error or by the consumer, further
            // items are ignored.
            if( !mIter.isClosed() )
            {
                try
                {
                	final DeviceNumber dn = (DeviceNumber)item;
                	
                	// Volumes that are not QSV volumes are skipped without any error.
                	if (dn.isQSVvol())
                	{                		
	                    final CIMObjectPath retOP = SnapshotVolumeSettingInstrumentation.this.generateObjectPath(mOP, dn);
	                    // A reference request wins over isObjectPath: the path is registered with
	                    // refInfo instead of being added directly.
	                    if (null != mRefInfo)
	                    {
	                        mRefInfo.addReference(mIter, retOP);
	                    }
	                    
	                    else if( mIsObjectPath )
	                    {
	                        mIter.add(retOP);
	                    }
	                    else
	                    {
	                        mIter.add(SnapshotVolumeSettingInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, dn));	                        
	                    }
                	}
                }
                catch( final WBEMException we )
                {
                    // A failure stores the error and closes this device's iterator, so the
                    // isClosed check makes later items no-ops.
                    mIter.setException( we );
                    mIter.close();
                }
                catch( final Throwable thrown )
                {
                    final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown );
                    mIter.setException( we );
                    mIter.close();
                }
            }

            // Returns true for every item, skipped and failed ones included; stopping after an
            // error relies on the closed iterator instead.
            return true;
        }
    }
}
