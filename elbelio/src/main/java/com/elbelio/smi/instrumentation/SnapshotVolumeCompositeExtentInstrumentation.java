/*
 * Publishes volumes of type VolumeTypeEnum.QSVVOL as CIM composite-extent instances or object
 * paths, keyed by two class names, the system name and the device ID. enumerate picks the managed
 * devices and may narrow them to a pool, or to a chassis/array group resolved from an InstanceID.
 * It then has DeviceNumber.getDNs stream device numbers into one StorageVolumeCallbackHandler per
 * device, and merges their iterators into the caller's. The handler gets this object, and
 * generateInstance builds on generateObjectPath, so the key order set there drives both.
 * getInstance maps one path back to a device number and reuses generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageVolumeCallbackHandler;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class SnapshotVolumeCompositeExtentInstrumentation extends BaseInstrumentation
{
    /**
     * Key in expectedValues that carries the pool number; enumerate parses it as a short.
     */
    private final static String CPN_POOLID = "PoolID";

    /**
     * When iter is non-null it ends either closed (on error or when no group matches) or marked
     * done. A non-null expectedValues makes this an association-style request that must map to
     * exactly one managed device.
     */
    @Override
    public void enumerate( final CustomCloseableIterator<?> iter, final CIMObjectPath op, final boolean localOnly,
	            final boolean includeClassOrigin, final String[] propertyList, final String filterQueryLanguage,
	            final String filterQuery, final boolean continueOnError, final boolean isObjectPath,
	            final Hashtable<String,Object> expectedValues, final ReferenceInfo refInfo )
	                    throws WBEMException
	    {
	    	try
	    	{
	    	    final List<RMIObjectMapping> devices;
	    	    
	             String expInstID = null;
	             String expDevID = null;
	             String expPoolID = null;
	             ChassisArrayGroup cag =null;
	             if (expectedValues != null) {
	                 // The result must hold exactly one device, because devices.get(0) and the
	                 // group lookup below assume a single system.
	                 devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"SystemName","InstanceID"});
	                 if (1 != devices.size())
	                   throw new WBEMException("Association call but wrong number of managed devices: " + devices.size());                 
	                 expDevID = (String)expectedValues.get("DeviceID");
	                 expPoolID = (String) expectedValues.get(CPN_POOLID);
	                 expInstID = (String)expectedValues.get("InstanceID");
	                 // Only an InstanceID with no DeviceID and no PoolID is treated as a
	                 // chassis/array-group filter, with rets[0] as the chassis and rets[1] as the
	                 // array group. If a DeviceID or PoolID is present, cag stays null and the
	                 // InstanceID is not passed on.
	                 if (expInstID != null && expDevID == null && expPoolID == null) {
		                   Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
		                   int chassisId = rets[0];
		                   int arrayGroupId = rets[1];		                   
		                   
		                   cag = ChassisArrayGroup.find(devices.get(0).getRMIObject(),null, chassisId, arrayGroupId, isObjectPath);		                   
		                   // No matching group means nothing to return. Closing iter here ends the
		                   // call with an empty result, and the finally block then skips done()
		                   // because iter is already closed.
		                   if(cag == null)
		                   {
		                	   iter.close();
		                	   return;
		                   }		                	   
	                	   
	                 }
	             } else
	                 devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);

	         
	         // One sub-iterator per device; each is filled independently and
	         // processMultipleIterators merges them at the end.
	         final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
    	         
	         for( final RMIObjectMapping device : devices )
	         {
	        	 final CustomCloseableIterator<?> deviceIter;
	             // The element type follows whether paths or instances go back to the caller, as
	             // decided from isObjectPath and refInfo.
	             if( ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo) ) {
	                 deviceIter = new CustomCloseableIterator<CIMObjectPath>();
	             } else {
	                 deviceIter = new CustomCloseableIterator<CIMInstance>();
	             }
	             iterList.add(deviceIter);
	             // expInstID is forwarded only together with a resolved group, so the handler
	             // filters by group only in the InstanceID-only case.
	             final StorageVolumeCallbackHandler<DeviceNumber> callback = new StorageVolumeCallbackHandler<DeviceNumber>(
	                                      deviceIter, isObjectPath, refInfo, op, localOnly,includeClassOrigin,propertyList, null, (null == cag) ? null : expInstID, null, cag, VolumeTypeEnum.QSVVOL, this);	            
	             // -1 means no pool filter. A non-numeric or out-of-range PoolID such as "40000"
	             // makes parseShort throw, and the Throwable handler turns that into
	             // CIM_ERR_FAILED.
	             short id = ((expPoolID == null) ? -1 : Short.parseShort(expPoolID));
                 DeviceNumber.getDNs(device.getRMIObject(), callback, id, true, VolumeTypeEnum.QSVVOL);

	         }

	            ProviderLibs.processMultipleIterators( iter,iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));	        
	    	}
	        catch(WBEMException we)
	        {
	            // The exception is recorded on iter and iter is closed before rethrowing, so a
	            // consumer reading iter sees the error rather than a silently shortened list.
	            if(null!=iter)
	            {
	                iter.setException(we);
	                iter.close();
	            }
	            throw we;
	        }

	        catch(Throwable th)
	        {
	            // Any other failure, such as a parse error or a runtime exception from the device
	            // layer, is wrapped as CIM_ERR_FAILED and keeps its cause.
	            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,  th.toString(), null, th);
	            if(null!=iter)
	            {
	                iter.setException(we);
	                iter.close();
	            }
	            throw we;
	        }
	       finally
	        {
	            // Completes the iterator only when nothing closed it, which is the success path.
	            if(null!=iter && !iter.isClosed())
	            {
	                iter.done();
	            }

	        }
	    }

	@Override
	public CIMInstance generateInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin,
			                             final String[] propertyList, final Object... o) throws Exception 
	{
		// generateObjectPath runs outside the try, so its WBEMException propagates unwrapped. It
		// also checks o against DeviceNumber.class before the cast below.
		final CIMObjectPath retOP = generateObjectPath(op, o);
		final DeviceNumber dn = (DeviceNumber)o[0];
	    CIMInstance ret = null;
		try
		{
			// Returns null when op or dn is missing.
			if( null!=op && null!=dn)
			{		    
			    // Keys are read by position and expected in the order generateObjectPath builds
			    // them: CreationClassName, SystemCreationClassName, SystemName, DeviceID.
			    CIMProperty<?>[] keys = retOP.getKeys();
			    // The same block count is reported as both NumberOfBlocks and ConsumableBlocks.
			    final UnsignedInteger64 blocks = dn.getNumOfBlocks();
			    // For a DN string X, ElementName becomes "CompositeLDEVExtent:X", while the bare X
			    // fills Name, Caption and Description.
			    final String elName = "CompositeLDEVExtent:"+dn.getDNAsString();
			    UnsignedInteger16[] extentStatusvalue={ProviderConstants.UINT16_SIX};			    	    		    
			    CIMProperty<?>[] retProps =
			    	{
			    	   keys[0],//creation class name
			    	   keys[1],//systemcreationclassname
			    	   keys[2], //system name
			    	   keys[3],  //deviceID
			    	   new CIMProperty<UnsignedInteger64>("NumberOfBlocks",CIMDataType.UINT64_T,blocks,false),
			    	   new CIMProperty<UnsignedInteger64>("ExtentStripeLength",CIMDataType.UINT64_T,ProviderConstants.UINT64_ONE,false),
			    	   new CIMProperty<Boolean>("IsConcatenated",CIMDataType.BOOLEAN_T,true,false),
			    	   new CIMProperty<UnsignedInteger64>("BlockSize",CIMDataType.UINT64_T,dn.getBlockSize(),false),
			    	   new CIMProperty<UnsignedInteger64>("ConsumableBlocks",CIMDataType.UINT64_T,blocks,false),
			    	   new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy",CIMDataType.BOOLEAN_T,false,false),
			    	   new CIMProperty<UnsignedInteger16[]>("ExtentStatus",CIMDataType.UINT16_ARRAY_T,extentStatusvalue,false),
			    	   new CIMProperty<Boolean>("NoSinglePointOfFailure",CIMDataType.BOOLEAN_T,false,false),
			    	   new CIMProperty<UnsignedInteger16>("DataRedundancy",CIMDataType.UINT16_T,ProviderConstants.UINT16_ONE,false),
			    	   new CIMProperty<UnsignedInteger16>("PackageRedundancy",CIMDataType.UINT16_T,ProviderConstants.UINT16_ZED,false),
			    	   new CIMProperty<Boolean>("Primordial",CIMDataType.BOOLEAN_T,false,false),
			    	   new CIMProperty<String>("Name",CIMDataType.STRING_T,dn.getDNAsString(),false),
			    	   new CIMProperty<UnsignedInteger16[]>("OperationalStatus",CIMDataType.UINT16_ARRAY_T,new UnsignedInteger16[]{new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())},false), 
			    	   new CIMProperty<UnsignedInteger16>("HealthState",CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE,false),//OK
			    	   new CIMProperty<UnsignedInteger16>("EnabledState",CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE,false),
			    	   new CIMProperty<UnsignedInteger16>("RequestedState",CIMDataType.UINT16_T,ProviderConstants.UINT16_TWELVE,false),
			    	   new CIMProperty<UnsignedInteger16>("EnabledDefault",CIMDataType.UINT16_T,ProviderConstants.UINT16_TWO,false),//ENABLED
			    	   new CIMProperty<String>("Caption",CIMDataType.STRING_T,dn.getDNAsString(),false),
			    	   new CIMProperty<String>("Description",CIMDataType.STRING_T,dn.getDNAsString(),false), 
			    	   new CIMProperty<String>("ElementName",CIMDataType.STRING_T,elName,false), 
			    	   new CIMProperty<String[]>("StatusDescriptions",CIMDataType.STRING_ARRAY_T,new String[]{"OK"},false),
			    	   new CIMProperty<String[]>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T,new String[]{"SNIA:Intermediate","SNIA:Composite"},false)
			    	};

				 // filterProperties trims the full set down to the requested propertyList.
				 ret=  new CIMInstance(retOP,(CIMProperty[])retProps);
				 ret = ret.filterProperties(propertyList);
			}
		 return ret;
		}
		catch(Throwable th)
		{
	        // Every failure inside the try, a WBEMException included, is rewrapped as
	        // CIM_ERR_FAILED.
	        throw new WBEMException(WBEMException.CIM_ERR_FAILED,  th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... o) throws Exception 
	{
		ProviderLibs.validateVARArgs(new Class[]{DeviceNumber.class},
	                o, "HITACHI_SnapshotVolumeCompositeExtent");
		final DeviceNumber dn = (DeviceNumber)o[0];
		final String deviceID= dn.getDNAsString();
		CIMObjectPath ret = null;
		// With no op or no DN string, null is returned instead of a path.
		if(null!=op && null!=deviceID)
		{
		    String systemName;
            try {
                // The system name comes from the mapping for the DN's serial number, and a failed
                // lookup is reported as CIM_ERR_FAILED.
                systemName = RMIObjectMapping.getRMIObjectMapping( dn.getSerialNumber()).getStorageSystemName();
            } catch (Throwable th) {
                throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
            }			
		    
		    
	       // Key order matters, because generateInstance reads these keys back by index.
	       final CIMProperty<?>[] keys =
	        {
				 new CIMProperty<String>("CreationClassName",CIMDataType.STRING_T, "HITACHI_SnapshotVolumeCompositeExtent", true),
                 new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,"HITACHI_StorageSystem", true),
                 new CIMProperty<String>("SystemName", CIMDataType.STRING_T,systemName, true),
                 new CIMProperty<String>("DeviceID", CIMDataType.STRING_T,deviceID, true),
	        };

          // Scheme, host, port, namespace and XML schema name are copied from the request path, so
          // the new path addresses the same server and namespace.
          ret = new CIMObjectPath(op.getScheme(),op.getHost(),op.getPort(),op.getNamespace(),
        		                  "HITACHI_SnapshotVolumeCompositeExtent",(CIMProperty[])keys,op.getXmlSchemaName());

		}

		return ret;
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final boolean localOnly, final boolean includeClassOrigin,
			                       final String[] propertyList) throws WBEMException 
	{
        // The device lookup by SystemName runs outside the try, so its exceptions propagate as
        // thrown.
        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try {
        	 final String ccName =  null!= op.getKey("CreationClassName")?(String)op.getKey("CreationClassName").getValue() : null;
             final String sccName = null!= op.getKey("SystemCreationClassName")?(String)op.getKey("SystemCreationClassName").getValue() : null;
             final String deviceIDKeyVal = null!= op.getKey("DeviceID")?(String)op.getKey("DeviceID").getValue() : null;
             final String sysNameKeyVal = null!= op.getKey("SystemName")?(String)op.getKey("SystemName").getValue() : null;

             // A missing key or a different class name means the path is not one of this class's
             // paths, and it is reported as CIM_ERR_NOT_FOUND rather than as a failure.
             if (null == deviceIDKeyVal || null == sysNameKeyVal || null == ccName || !ccName.equals("HITACHI_SnapshotVolumeCompositeExtent") || null == sccName || !sccName.equals("HITACHI_StorageSystem") )
                 throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
                   

             // Resolves the DeviceID string on that device, where null means no such volume.
             final DeviceNumber data = DeviceNumber.find( deviceIDKeyVal,true,device.getRMIObject());
             if (data == null) {
                 throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
             }

             return generateInstance( op, localOnly, includeClassOrigin, propertyList, data );
       
        }
        catch(WBEMException we)
        {
            // NOT_FOUND and other WBEMExceptions keep their code; only other throwables become
            // CIM_ERR_FAILED.
            throw we;
        }
        catch(Throwable th)
        {
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
        }
	}
	
	
}
