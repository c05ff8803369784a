/*
 * Serves HITACHI_ArrayGroup data as CIM object paths and instances, and turns cache changes into
 * creation, deletion and modification indications. enumerate picks the managed devices, works out
 * search keys from expectedValues, and gives each device its own sub-iterator. Each sub-iterator
 * is fed through a CallbackHandler that ChassisArrayGroup.getChassisArrayGroup calls once per
 * group. The sub-iterators are then merged into the caller's iterator. generateObjectPath builds
 * the four-key path that generateInstance extends with properties and that getInstance checks.
 * processIndicationFilter sets the listen flags and registers or unregisters with CacheUpdater.
 * The cacheItem callbacks act only while isListening() is true.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Supplies the enumeration, single-instance and indication callbacks for array groups; it relies
 * on mHandle, mLogger and the listen flags inherited from BaseInstrumentation.
 */
@SuppressWarnings("unchecked")
public class ArrayGroupInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{
	
	/**
	 * Per-item filter and emitter. returnItem returns false once the requested array group has
	 * been emitted or the iterator is closed, and true otherwise. With mArrayGroup 3, an item in
	 * group 5 returns true and adds nothing, while an item in group 3 is added and returns false.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E>
	{
		/**
		 * Array group number to match; -1 turns the filter off, so every item is emitted.
		 */
		private final int mArrayGroup;
		
		protected CallbackHandler (
				final CustomCloseableIterator<?> iter,
				final boolean isObjectPath, 
				final ReferenceInfo refInfo, 
				final CIMObjectPath op, 
				final boolean localOnly, 
				final boolean includeClassOrigin, 
				final String [] propertyList,
				final int ag
		){
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			
			mArrayGroup = ag;
		}
		
		@Override
		public boolean returnItem(E item) 
		{
			boolean ret = true;
			
			// A closed iterator, after an error or a consumer close, gets nothing more added and
			// the method returns false.
			if(mIter.isClosed() != true)
			{
				try {
					// check for a match
					ChassisArrayGroup cag = item;
					if(mArrayGroup != -1)
					{
						if (cag.getArrayGroup() != mArrayGroup) {
							ret = true;
						}
						else
						{
							ret = false;
						}
					}
					// if no search parameters, or we have a match, then add the item to some kind of output
					if(	-1 == mArrayGroup
						||
						(mArrayGroup != -1 && false == ret))
					{
						// Reference output takes precedence over the object-path flag; only when
						// both are absent is a full instance built.
						if(null != mRefInfo)
						{
							mRefInfo.addReference(mIter, ArrayGroupInstrumentation.this.generateObjectPath(mOP, cag));
						}
						else if(mIsObjectPath)
						{
							mIter.add(ArrayGroupInstrumentation.this.generateObjectPath(mOP, cag));							
						}
						else
						{
							mIter.add(ArrayGroupInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, cag));
						}
					}
				} 
				catch (Throwable thrown) {
					// Any failure is stored on the iterator as CIM_ERR_FAILED and the iterator is
					// closed, so the consumer sees the error rather than a short result.
					final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();					
				}					
			}
			else { ret = false; }
			
			return ret;
		}

		
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Only while some indication filter is active; otherwise cache changes are ignored.
		if (isListening()) {
			try {
				// The path has no keys; it only supplies the host, namespace and schema that
				// generateObjectPath copies into the source instance's path.
				final CIMObjectPath op = new CIMObjectPath(	null, 
															JServerProperties.getServerHost(), 
															null, 
															ProviderLibs.getImplementationNamespace(), 
															"HITACHI_ArrayGroup", 
															null, "http://schemas.storage.example/wbem/wsman/1/vsp");
				// A null property list yields every property in the indication's SourceInstance.
				final CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				final IndicationHelper helper = new IndicationHelper(mHandle);
				final CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} 
			catch (Throwable t) {
				// Errors are logged and not rethrown, so a failed indication does not disturb the
				// cache update that triggered it.
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ArrayGroup added indication instance", t);
			}
		}
	}

	@Override
	public<T extends Serializable> void cacheItemDeleted(T pObj) {
		if (isListening()) {
			try {
				final CIMObjectPath op = new CIMObjectPath(	null, 
															JServerProperties.getServerHost(), 
															null, 
															ProviderLibs.getImplementationNamespace(), 
															"HITACHI_ArrayGroup", 
															null, "http://schemas.storage.example/wbem/wsman/1/vsp");
				final CIMInstance sourceInstance = generateInstance(op, true, true, null, pObj);
				final IndicationHelper helper = new IndicationHelper(mHandle);
				final CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} 
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ArrayGroup deleted indication instance", t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if (isListening()) {
			try {
				final CIMObjectPath op = new CIMObjectPath(null, 
															JServerProperties.getServerHost(), 
															null, 
															ProviderLibs.getImplementationNamespace(), 
															"HITACHI_ArrayGroup", 
															null, "http://schemas.storage.example/wbem/wsman/1/vsp");
				// The previous state comes from the object handed in by the cache, before the
				// current state is looked up.
				final CIMInstance prevInstance = generateInstance(op, false, true, null, pObj);
				final ChassisArrayGroup cag = (ChassisArrayGroup)pObj;
				// The current state is fetched again from the device's RMI cache, located by the
				// serial number and chassis array ID of the changed object.
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
				RMIObjectCache rmiObj = device.getRMIObject();
				ChassisArrayGroup newInst = ChassisArrayGroup.find(rmiObj, cag.getChassisArrayID(), null, null, false);
				if(null != newInst)
				{
					final CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst);
					final IndicationHelper helper = new IndicationHelper(mHandle);
					final CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
					mHandle.deliverEvent(indication, null);
				}
				else
				{
					// If no current object is found, only a log entry is written and no
					// modification indication is sent.
					mLogger.severe("Unable to find a VDEV that with Device ID: " + cag.getChassisArrayID());
				}
			}
			catch (Throwable t) {
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ArrayGroup modified indication instance", t);
			}
		}
	}


	@Override
	public void enumerate(
			final CustomCloseableIterator<?> iter,
			final CIMObjectPath op,
			final boolean localOnly,
			final boolean includeClassOrigin,
			final String [] propertyList,
			final String filterQueryLanguage,
			final String filterQuery,
			final boolean continueOnError,
			final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues,
			final ReferenceInfo refInfo
	) throws WBEMException {
		try{

			// Each value stays -1 when the request does not restrict it, which the lookup and
			// CallbackHandler treat as no restriction.
			int fb4 = -1;
			int pg	= -1;
			int vdev = -1;
			int ag = -1;
			// see if we need to parse out the key properties
			// Get the device
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, new String[] { "SystemName", "InstanceID" } );
			// Key-driven searches only work against exactly one device; any other count ends the
			// call with an empty result.
			if (null != expectedValues )
			{
				// Note we assume it is the ObjectPath here
				if (1 == devices.size())
				{
					// see if we have the amount of required info we need
					final String expInstID = (String)expectedValues.get("InstanceID");
					if(null != expInstID)
					{
						// InstanceID is split into pool chassis (index 0, kept as fb4) and array
						// group (index 1, kept as ag); only ag is also passed to the
						// CallbackHandler.
						Integer [] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
						fb4 = rets[0];
						ag = rets[1];
					}// end of if(null != expInstID)
					else
					{
						final String deviceID = (String) expectedValues.get("DeviceID");
						if (null != deviceID)
						{
							if (devices.size() != 1)
							{
								this.mLogger.log(Level.SEVERE, "");
								if(null != iter)
								{
									iter.done();
								}
								return;
							}
							// A DeviceID is resolved on the single device into its fb4, pg and
							// vdev numbers; an unknown DeviceID ends the call with an empty
							// result.
							DeviceNumber dn = DeviceNumber.find(deviceID, devices.get(0).getRMIObject());
							if (dn == null)
							{
								this.mLogger.log(Level.SEVERE,
										"{0} called with parameters for an association call, no device info" +
										"available. expValues: {1}, devices found: {2}",
										new Object [] {"HITACHI_StoragePool", expectedValues, devices.size()});
								if(null != iter)
								{
									iter.done();
								}
								return;
							}
							fb4 = dn.getFb4();
							pg = dn.getPg();
							vdev = dn.getVdev();
						}
						else
						{
							// let's see what kind of info we have that the client supplied for use with searching
							final Integer expFB4 = (Integer)expectedValues.get("fb4");
							if(null != expFB4)
							{ fb4 = expFB4; }
							final Integer expPG = (Integer)expectedValues.get("pg");
							if(null != expPG)
							{ pg = expPG; }
						}
					}// end of else for if(null != expInstID)
				}
				else
				{
					// Zero or several devices with search keys present: the result is logged and
					// the iterator is finished empty.
					this.mLogger.log(Level.SEVERE, "Enumerate called with non-null expectedValues, however; insf. # of managed devices found. "+
							"Found {0}devices, expectedVals: {1}", new Object [] {devices.size(), expectedValues});
					if(null != iter)
					{
						iter.done();
					}
					return;
				}// end of if(1 == devices.size())
			}// end of if (null != expectedValues)
			// We have the key params we need, now enumerate the groups
			final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for( RMIObjectMapping device : devices )
			{
				CustomCloseableIterator<?> deviceIter = null;
				// The element type follows isReturnIteratorForObjectPath, which looks at both
				// isObjectPath and refInfo, and matches what the callback adds.
				if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}				
				iterList.add(deviceIter);
				final CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter, isObjectPath,
						refInfo, op, localOnly, includeClassOrigin, propertyList, ag);
				// The lookup receives all four search numbers; ag is also checked again by the
				// callback for each item.
				ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), 
													   callback, 
													   isObjectPath, fb4, pg, vdev, ag);
			}
			// The per-device iterators are merged into the caller's iterator using the same
			// path-or-instance decision.
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo) );
		}
		catch(final WBEMException we) {
			// The error is stored on the iterator and the iterator is closed before rethrowing, so
			// both the caller and the iterator's consumer see it.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}			
			throw we;		
		}
		catch(final Throwable th) {
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED with the original as cause.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally{
			// Runs on every exit, including the early returns; the error paths have closed the
			// iterator, so they skip done().
			if(null != iter && iter.isClosed() != true)
			{ iter.done(); }
		}
	}

	@Override
	public CIMInstance generateInstance(	final CIMObjectPath op, 
											final boolean localOnly, 
											final boolean includeClassOrigin, 
											final String [] propList,
											final Object... o
										) throws Exception 
	{
		// Exactly one ChassisArrayGroup argument is required; anything else is an
		// IllegalArgumentException.
		if(o.length != 1) throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_ArrayGroup");
		final ChassisArrayGroup cag = (ChassisArrayGroup) o[0];

		try{
			CIMInstance instRet = null;
			// A null path or null group gives a null result, not an error.
			if(null != op && null != cag)
			{
				final CIMObjectPath retOP = generateObjectPath(op, cag);
				final CIMProperty<?> [] keys = retOP.getKeys();
				// Name is chassis and array group joined by a dot; chassis 1 and group 5 give
				// "1.5". It is also used for Caption, Description and ElementName.
				final String name = String.valueOf(cag.getChassis()) + "." + cag.getArrayGroup();
				CIMProperty<?> [] retProps = null;
				// A non-empty property list or a null one builds the full set; an empty list gives
				// an instance with no properties at all.
				if( ( (null != propList) && (propList.length <= 0) ) )
				{ retProps = new CIMProperty[0]; }
				else
				{
					final ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
					// The four keys come in the order generateObjectPath creates them:
					// CreationClassName, SystemCreationClassName, SystemName, DeviceID.
					props.add(keys[0]);
					props.add(keys[1]);
					props.add(keys[2]);
					props.add(keys[3]);
					final UnsignedInteger16 value = cag.getConsistsOf(null);
					props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, value, false));
					final UnsignedInteger64 cvNumBlocks = cag.getNumberOfBlocks();
					props.add(new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, cvNumBlocks, false));
					props.add(new CIMProperty<UnsignedInteger64>("ExtentStripeLength", CIMDataType.UINT64_T, ProviderConstants.UINT64_ONE, false));
					// RAID0 or an unknown level gives no redundancy
					boolean raid1Plus = true;
					// The UNKNOWN test is case-sensitive and the RAID0 test is not. "raid0" gives
					// false, "RAID5" gives true. The flag feeds IsConcatenated (inverted),
					// IsBasedOnUnderlyingRedundancy and NoSinglePointOfFailure.
					if(	cag.getRaidLevel().compareTo("UNKNOWN") == 0 ||
						cag.getRaidLevel().equalsIgnoreCase("RAID0")
					)
					{ raid1Plus = false; }
					props.add(new CIMProperty<Boolean>("IsConcatenated", CIMDataType.BOOLEAN_T, (!raid1Plus), false));
					final String rl = cag.getRaidLevel();
					props.add(new CIMProperty<String>("ErrorMethodology", CIMDataType.STRING_T, rl, false));
					final UnsignedInteger64 cvBlocKSize = cag.getBlockSize();
					props.add(new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, cvBlocKSize, false));
					final UnsignedInteger64 cvConsumableBlocks = cag.getConsumableblocks();
					props.add(new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, cvConsumableBlocks, false));
					props.add(new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T, raid1Plus, false));
					props.add(new CIMProperty<Boolean>("SequentialAccess", CIMDataType.BOOLEAN_T, false, false));
					final UnsignedInteger16 [] cvExtentStatus = new UnsignedInteger16[] { ProviderConstants.UINT16_SIX } ;
					props.add(new CIMProperty<UnsignedInteger16 []>("ExtentStatus", CIMDataType.UINT16_ARRAY_T, cvExtentStatus, false));
					props.add(new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, raid1Plus, false));
					// Data and package redundancy are derived from the RAID level string by
					// ProviderLibs, not read from the group.
					final int valDataRedundency = ProviderLibs.getDataRedudancy(cag.getRaidLevel());
					final UnsignedInteger16 cvDataRedundancy = new UnsignedInteger16(valDataRedundency);
					props.add(new CIMProperty<UnsignedInteger16>("DataRedundancy", CIMDataType.UINT16_T, cvDataRedundancy, false));
					final int valPackageRedundancy = ProviderLibs.getPackageRedudancy(cag.getRaidLevel());
					final UnsignedInteger16 cvPackageRedundancy = new UnsignedInteger16(valPackageRedundancy);
					props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancy", CIMDataType.UINT16_T, cvPackageRedundancy, false));
					props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, false, false));
					props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, name, false));
					// EnabledState, RequestedState, EnabledDefault, OperationalStatus and
					// HealthState are fixed constants and do not reflect the group's state.
					props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
					props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
					props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
					props.add(new CIMProperty<UnsignedInteger16 []>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16 [] { new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false));
					props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
							new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false));
					props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_FIVE, false));
					props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false));
					props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false));
					props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false));
					String [] extentDiscriminator = null;
					// fb4 from 65 to 96 or from 16485 to 16516, bounds inclusive, gives the
					// Intermediate discriminator; fb4 70 matches, while 100 gets Pool Component.
					if(	( 65 <= cag.getFb4() && cag.getFb4() <= 96) 
						||
						( 16485 <= cag.getFb4() && cag.getFb4() <= 16516)
					)
					{ extentDiscriminator = new String [] { "SNIA:Intermediate", "SNIA:Composite" }; }
					else
					{ extentDiscriminator = new String [] { "SNIA:Pool Component", "SNIA:Composite" }; }
					props.add(new CIMProperty<String []>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, extentDiscriminator, false));
					retProps = props.toArray(new CIMProperty[props.size()]);
				}
				// filterProperties then narrows the full set to the requested names.
				instRet = new CIMInstance(retOP, retProps ).filterProperties(propList);
			}
			return instRet;
		}
		catch(final WBEMException we) {
			// WBEM errors pass through unchanged; all others are wrapped as CIM_ERR_FAILED.
			throw we;			
		}
		catch(final Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception 
	{
		// perform parameter validation
		ProviderLibs.validateVARArgs(new Class<?>[] { ChassisArrayGroup.class }, o, "HITACHI_ArrayGroup");
		final ChassisArrayGroup cag = (ChassisArrayGroup) o[0];

		// generate the path
		CIMObjectPath ret = null;
		// The device mapping, located by the group's serial number, supplies the SystemName key.
		final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
		try
		{
			if (null != op && null != cag)
			{
				final String systemName;
				try
				{ systemName = device.getStorageSystemName(); }
				catch(final Throwable th) {
					// Failure to read the system name surfaces as CIM_ERR_FAILED.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				}

				final String deviceID = cag.getChassisArrayID();
				// These four keys are the ones getInstance requires and checks by name.
				final CIMProperty <?>[] keys = new CIMProperty<?>[] {
						new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_ArrayGroup", true),
						new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
						new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),
						new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, true),
				};

				// generate the path
				ret = new CIMObjectPath(op.getScheme(), op.getHost(),
						op.getPort(), op.getNamespace(),
						"HITACHI_ArrayGroup", keys,
						op.getXmlSchemaName());
			}
			return ret;
		}
		catch(final WBEMException we)
		{
			throw we;
		}
		catch(final Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try
		{
			// Get the key info
			final String ccName = (null != op.getKey("CreationClassName")) ? (String) op.getKey("CreationClassName").getValue() : null;
			final String sccName = (null != op.getKey("SystemCreationClassName")) ? (String) op.getKey("SystemCreationClassName").getValue() : null;
			// Note: DMTF Standard - the only part of the key that may have a
			// specific value
			// in a subclass is the class name in the class namespace and the
			// host name in the
			// scoping namespace - that is, the namespace that represents the
			// top-level scope.
			final String deviceIDKeyVal = (null != op.getKey("DeviceID")) ? (String) op.getKey("DeviceID").getValue() : null;
			final String sysNameKeyVal = (null != op.getKey("SystemName")) ? (String) op.getKey("SystemName").getValue() : null;

			// see if we have the required parameters
			if ( 	null == deviceIDKeyVal ||
					null == sysNameKeyVal ||
					null == ccName ||
					(!ccName.equals("HITACHI_ArrayGroup")) ||
					null == sccName ||
					(!sccName.equals("HITACHI_StorageSystem")) )
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			// Get the device
			final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
			// The group is looked up on the device by its DeviceID key value.
			final ChassisArrayGroup data = ChassisArrayGroup.find(	device.getRMIObject(),
																	false, 
																	deviceIDKeyVal);
			// When no group matches, control falls through to the CIM_ERR_NOT_FOUND thrown after
			// the try block.
			if( data != null ) 
			{ return generateInstance(op, localOnly, includeClassOrigin, propertyList, data); }
		}
		catch(final WBEMException we)
		{
			throw we;
		}
		catch(final Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public void processIndicationFilter(final String query, boolean startListening) {
		// The state before this call is kept so that only a change in overall listening triggers
		// registration.
		boolean oldListenState = isListening();
		// Only these three exact queries, compared ignoring case, change a flag; any other query
		// leaves the state as it was.
		if("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_ArrayGroup".equalsIgnoreCase(query))
		{
			if(startListening)
			{ setListen4InstAdd(true); }
			else 
			{ setListen4InstAdd(false); }			
		}
		else if("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ArrayGroup".equalsIgnoreCase(query))
		{
			if(startListening)
			{ setListen4InstDel(true); }
			else 
			{ setListen4InstDel(false); }			
		}
		else if("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_ArrayGroup".equalsIgnoreCase(query))
		{
			if(startListening)
			{ setListen4InstMod(true); }
			else 
			{ setListen4InstMod(false); }
		}
		// check to see if we need to start or stop listening
		if(oldListenState == false && isListening())
		{ CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null); }
		else if(oldListenState == true && isListening() == false)
		{ CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.VDEV, this, null); }

	}

}
