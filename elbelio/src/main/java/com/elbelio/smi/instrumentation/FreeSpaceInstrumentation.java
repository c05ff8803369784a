package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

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

/**
 * Provider for HITACHI_FreeSpace: one instance per free space inside a ChassisArrayGroup, keyed by
 * a DeviceID of the form "chassis.arrayGroup.fsIndex".
 */
public class FreeSpaceInstrumentation extends BaseInstrumentation {

	/**
	 * Enumerate the HITACHI_FreeSpace instances for the managed RAID systems,
	 * optionally limited by the InstanceID or ChassisArrayID in the expectedValues
	 * 
	 * @param iter - iterator used to return objects, this will be closed 
	 * 				  if an error occurs
	 * @param op - the object path to enumerate from
	 * @param localOnly - if we only want the values from this system or the device
	 * @param includeClassOrigin - if we want to include the origin of the class information in the instances
	 * @param propertyList - the list of properties to make sure and return (or null for all property values)
	 * @param filterQueryLanguage - if we are passed a query language to use for a filter (currently unsupported)
	 * @param filterQuery - the filter query (currently unsupported)
	 * @param continueOnError - if we should continue on an error
	 * @param isObjectPath - is this respsonse supposed to be a list of object paths or "instances"
	 * @param expectedValues - the property values that we want to limit the returns to (logical AND)
	 * @param refInfo the reference info that is passed back in for objects in the iterator as they arrive
	 * @throws WBEMException if there is an internal error 
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, new String[] {"InstanceID", "SystemName"});
		try {
			String expInstID = null != expectedValues ? (String)expectedValues.get("InstanceID") : null;
			// -1 is kept when neither InstanceID nor ChassisArrayID is given; for the array group,
			// -1 turns off the filter in CallbackHandler.
			int chassis = -1;
			int arrayGroup = -1;
				
			//limit to the chassis and array group given by the expected InstanceID
			if (expInstID != null) {
				Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
				chassis = rets[0];
				arrayGroup = rets[1];
			}
				
			//a given ChassisArrayID overrides the values from the InstanceID
			String chassisArrayID = null != expectedValues ? (String)expectedValues.get("ChassisArrayID") : null;
			// This runs after the InstanceID parse, so a ChassisArrayID wins when both are
			// present.
			if (chassisArrayID != null) {
				Integer[] rets = ProviderLibs.getChassisArrayIDInts(chassisArrayID);
				chassis = rets[0];
				arrayGroup = rets[1];
			}
				
			for (RMIObjectMapping device : devices) {
				// A new callback per device, each carrying the same array group filter.
				CallbackHandler<ChassisArrayGroup> callback =
					new CallbackHandler<ChassisArrayGroup>(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList, arrayGroup); 
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, chassis);
			}
		} catch (WBEMException we) {
			//we are going to pass this up the chain
			if (null != iter) {
				// The exception is set on the iterator before closing it, and is still rethrown to
				// the caller.
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED, keeping the original as the
			// cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}	

	/**
	 * Generate an CIMInstance for the given free space of a ChassisArrayGroup
	 * 
	 * @param op - the base object path for this instance
	 * @param localOnly - if we only want the values from this system or the device
	 * @param includeClassOrigin - if we want to include the origin of the class information in the instances
	 * @param propertyList - the list of properties to make sure and return (or null for all property values)
	 * @param args - (ChassisArrayGroup) the CAG holding the free space, (Integer) the free space index
	 * @return CIMInstance - instance for passed in value
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
				String[] propertyList, Object ... args) throws Exception {
		// generateObjectPath runs the argument type check before the casts below.
		CIMObjectPath theObjPath = generateObjectPath(op, args);
		ChassisArrayGroup cag = (ChassisArrayGroup)args[0];
		Integer fsIndex = (Integer)args[1];
		CIMProperty<?>[] props = getProperties(theObjPath.getKeys(), cag, fsIndex);
		CIMInstance ci = new CIMInstance(theObjPath,(CIMProperty[])props);
		return ci.filterProperties(propertyList);
	}
	
	/**
	 * Generate an CIMObjectPath for the given free space of a ChassisArrayGroup
	 * 
	 * 
	 * @param op - the base object path for this instance
	 * @param args (ChassisArrayGroup) - the CAG holding the free space
	 * @param args (Integer) - the free space index within the CAG
	 * @return CIMObjectPath - object path for this instance
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] {ChassisArrayGroup.class, Integer.class}, args, "HITACHI_FreeSpace");
		CIMObjectPath ret = null;
		try {
			
			ChassisArrayGroup cag = (ChassisArrayGroup)args[0];
			Integer fsIndex = (Integer)args[1];
			
			// With a null op or CAG no path is built and null is returned.
			if ((null != op) && (null != cag)) {
				// For chassis 1, array group 3 and fsIndex 0 the DeviceID is "1.3.0"; getInstance
				// parses this same dotted form back.
				String keyValue = cag.getChassis() + "." + cag.getArrayGroup() + "." + fsIndex;
				CIMProperty<?>[] keys = {
						new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_FreeSpace", true),
						new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
						new CIMProperty("SystemName", CIMDataType.STRING_T, RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getStorageSystemName(), true),
						new CIMProperty("DeviceID", CIMDataType.STRING_T, keyValue, true)};
				// Scheme, host, port, namespace and schema are taken from op so the new path
				// addresses the same server and namespace.
				ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_FreeSpace", keys, op.getXmlSchemaName());
			}
			return ret;
		} catch (WBEMException we) {
			//we are going to pass this up the chain
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
		
	/**
	 * Get the instance for the passed in HITACHI_FreeSpace object path
	 * 
	 * @param op - the base object path for this instance
	 * @param localOnly - if we only want the values from this system or the device
	 * @param includeClassOrigin - if we want to include the origin of the class information in the instances
	 * @param propertyList - the list of properties to make sure and return (or null for all property values)
	 * @return CIMInstance - instance for passed in value
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		
		// The device is looked up outside the try, so its exceptions are not wrapped by the
		// handlers below.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		try {
			String ccName = null != op.getKey("CreationClassName") ?
					(String)op.getKey("CreationClassName").getValue() : null;
			String sccName = null != op.getKey("SystemCreationClassName") ?
					(String)op.getKey("SystemCreationClassName").getValue() : null;
			String deviceIDKeyVal = null != op.getKey("DeviceID") ?
					(String)op.getKey("DeviceID").getValue() : null;
			String sysNameKeyVal = null != op.getKey("SystemName") ?
					(String)op.getKey("SystemName").getValue() : null;
					
			// All four keys must be present and both class names must match exactly
			// (case-sensitive); otherwise the path is reported as not found.
			if ((null == deviceIDKeyVal) || 
				(null == sysNameKeyVal) ||
				(null == ccName) ||
				(!ccName.equals("HITACHI_FreeSpace")) ||
				(null == sccName) ||
				(!sccName.equals("HITACHI_StorageSystem"))) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			
			// The DeviceID "1.3.0" gives chassis 1, array group 3 and free space index 0; index 2
			// becomes the fsIndex below.
			Integer[] cagVals = ProviderLibs.getChassisAndArrayGroupFromDeviceID(deviceIDKeyVal);
			ChassisArrayGroup data = ChassisArrayGroup.find(device.getRMIObject(), null,
					cagVals[0], cagVals[1], false);
			if (data == null) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
			return generateInstance(op, localOnly, includeClassOrigin, propertyList, data, cagVals[2]);
		} catch (WBEMException we) {
			//we are going to pass this up the chain
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
	}
	
	/**
	 * Get the properties for one free space of this particular ChassisArrayGroup
	 * 
	 * @param keys - the key properties to include
	 * @param cag - the ChassisArrayGroup holding the free space
	 * @param fsIndex - the free space index within the CAG
	 * @return CIMProperty[] - properties for passed in value
	 */
	private CIMProperty<?>[] getProperties(CIMProperty<?>[] keys, ChassisArrayGroup cag, Integer fsIndex) throws Exception {

		// The same "chassis.arrayGroup.fsIndex" string as the DeviceID, reused for Name, Caption,
		// Description and ElementName.
		String SPCAG = String.valueOf(cag.getChassis()) + "." + 
						cag.getArrayGroup() + "." + fsIndex;
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		// Keys go into the list first, ahead of the other properties.
		ProviderLibs.addKeysToProperties(keys, props);
		
		props.add(new CIMProperty("Name", CIMDataType.STRING_T, SPCAG, false));
		
		// Only "UNKNOWN" (exact match) or RAID0 (any case) count as non-redundant; this flag feeds
		// IsBasedOnUnderlyingRedundancy and NoSinglePointOfFailure.
		boolean raid1Plus = true;
		if (cag.getRaidLevel().compareTo("UNKNOWN") == 0 || cag.getRaidLevel().equalsIgnoreCase("RAID0")) {
			raid1Plus = false;
		}
		UnsignedInteger16 cvConsistsOf = cag.getConsistsOf(null);
		props.add(new CIMProperty("ConsistsOf", CIMDataType.UINT16_T, cvConsistsOf, false));

		String rl = cag.getRaidLevel();
		props.add(new CIMProperty("ErrorMethodology", CIMDataType.STRING_T, rl, false));

		UnsignedInteger64 cvBlockSize = cag.getBlockSize();
		
		props.add(new CIMProperty("BlockSize", CIMDataType.UINT64_T, cvBlockSize, false));

		// The block count is per free space, so fsIndex must be a valid position in the CAG's free
		// space list.
		UnsignedInteger64 cvNumberOfBlocks = cag.getNumFreeBlocks(fsIndex);
		props.add(new CIMProperty("NumberOfBlocks", CIMDataType.UINT64_T, cvNumberOfBlocks, false));
		
		// ConsumableBlocks equals NumberOfBlocks: the whole free space is reported as consumable.
		props.add(new CIMProperty("ConsumableBlocks", CIMDataType.UINT64_T, cvNumberOfBlocks, false));

		props.add(new CIMProperty("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T, raid1Plus, false));

		props.add(new CIMProperty("SequentialAccess",	CIMDataType.BOOLEAN_T, Boolean.valueOf(false),	false));

		UnsignedInteger16[] cvExtentStatus = { ProviderConstants.UINT16_SIX };

		props.add(new CIMProperty("ExtentStatus", CIMDataType.UINT16_ARRAY_T, cvExtentStatus, false));

		props.add(new CIMProperty("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, raid1Plus, false));

		int vDataRedundency = ProviderLibs.getDataRedudancy(cag.getRaidLevel());
		UnsignedInteger16 cvDataRedundancy = new UnsignedInteger16(vDataRedundency);
		props.add(new CIMProperty("DataRedundancy", CIMDataType.UINT16_T, cvDataRedundancy, false));

		int val = ProviderLibs.getPackageRedudancy(cag.getRaidLevel());
		UnsignedInteger16 value = new UnsignedInteger16(val);
		props.add(new CIMProperty("PackageRedundancy", CIMDataType.UINT16_T, value, false));

		props.add(new CIMProperty("Primordial", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false));
		
		props.add(new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
				  new UnsignedInteger16[] {new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false));


		props.add(new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
				  new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));

		props.add(new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));

		props.add(new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));

		props.add(new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));

		props.add(new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
		
		props.add(new CIMProperty("ExtentStripeLength", CIMDataType.UINT64_T, ProviderConstants.UINT64_ONE, false));
		
		props.add(new CIMProperty("Caption", CIMDataType.STRING_T, SPCAG, false));

		props.add(new CIMProperty("Description", CIMDataType.STRING_T, SPCAG, false));
		
		props.add(new CIMProperty("ElementName", CIMDataType.STRING_T, SPCAG, false));

		props.add(new CIMProperty("IsConcatenated", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false));

		props.add(new CIMProperty("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, new String[] {"SNIA:Remaining"}, false));
		
		return props.toArray(new CIMProperty[props.size()]); 
	}

	/**
	 * Used to process every CAG to get the free spaces that are held in the CAG info
	 * 
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E> {
		
		/**
		 * -1 accepts CAGs of every array group.
		 */
		private int mArrayGroup = -1;
		
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, 
				CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
				String[] propertyList, int arrayGroup) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			mArrayGroup = arrayGroup;
		}
		
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			// Once the iterator is closed, items are skipped and false is returned; otherwise true
			// is returned, including for filtered CAGs and after an error.
			if (!mIter.isClosed()) {
				try {
					ChassisArrayGroup cag = (ChassisArrayGroup)item;
					if (cag.getFsIndex() < 0) {
						//this cag does not have FS in it
						ret = true;
					} else if ((-1 != mArrayGroup) && (cag.getArrayGroup() != mArrayGroup)) {
						//this is not the ArrayGroup we are looking for
						ret = true;
					} else {
						ArrayList<UnsignedInteger64> freeSpaces = cag.getContainedFreeSpaces();
						// The list position is used as the free space index in the DeviceID and in
						// getNumFreeBlocks, so the two must stay in the same order.
						for (int count = 0; count < freeSpaces.size(); count++) {
							CIMObjectPath retOP = FreeSpaceInstrumentation.this.generateObjectPath(mOP, cag, count);
							// A reference request takes precedence over an object path request,
							// which takes precedence over full instances.
							if (null != mRefInfo) {
								mRefInfo.addReference(mIter, retOP);
							} else if (mIsObjectPath) {
								mIter.add(retOP);
							} else {
								CIMInstance ci  = FreeSpaceInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, cag, count);
								mIter.add(ci);
							}
						}
					}
				} catch (Throwable thrown) {
					// need to set the exception
					WBEMException we = new WBEMException (WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					// An error closes the iterator, so later CAGs are skipped by the isClosed
					// check above.
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}
}
