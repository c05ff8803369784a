/*
 * Exposes each logical device of the managed storage systems as a CIM storage extent: it builds
 * object paths and instances from DeviceNumber objects, answers enumerate and getInstance
 * requests, and sends indications when the device cache changes. For enumerate, one inner callback
 * per storage system receives DeviceNumbers from DeviceNumber.getDNs and turns each into a
 * reference, a path or a full instance, and ProviderLibs then merges the per-system iterators into
 * the caller's iterator. The class name comes from getCCN, so a subclass that overrides it changes
 * the path class, the CreationClassName key, the getInstance check and the indication filter
 * queries together. Indications only flow after processIndicationFilter has turned on listening
 * and registered this object with CacheUpdater.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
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
import java.math.BigInteger;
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
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * The cache-update notifier side of this class only emits indications while isListening is true.
 * Registration with CacheUpdater is done in processIndicationFilter.
 */
public class LDEVExtentInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier 
{
			
	/**
	 * Per-iterator sink that converts each DeviceNumber it receives into output for one storage
	 * system's iterator, using the request options captured at construction.
	 */
	private class LDEVCallback<E extends DeviceNumber>
	extends IteratorCallbackIMPL<E>
	{

		/**
		 * The arguments are stored by the superclass as mIter, mIsObjectPath, mRefInfo, mOP,
		 * mLocalOnly, mIncludeClassOrigin and mPropertyList, which returnItem reads.
		 */
		protected LDEVCallback(CustomCloseableIterator<?> iter,
				boolean isObjectPath,
				ReferenceInfo refInfo,
				CIMObjectPath op, 
				boolean localOnly,
				boolean includeClassOrigin,
				String[] propertyList) 
		{
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin,
					propertyList);
		}

		/**
		 * Returns false only when the target iterator is already closed. After a conversion
		 * failure it still returns true for that item, but the iterator is then closed, so every
		 * later call returns false.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public boolean returnItem(E item) {
			boolean ret=(true);
			if (mIter.isClosed()) ret=(false);
			else
			{
				try
				{
					DeviceNumber dn=(item);
					// The output form is picked in a fixed order: a non-null refInfo wins over the
					// object-path flag, and a full instance is built only when neither applies.
					if (null != mRefInfo)
						mRefInfo.addReference(
								mIter,
								LDEVExtentInstrumentation.this.generateObjectPath(mOP,
										new Object[]{dn}));
					else if (mIsObjectPath)
						mIter.add(LDEVExtentInstrumentation.this.generateObjectPath(
								mOP,
								new Object[]{dn}));
					else
						mIter.add(
								LDEVExtentInstrumentation.this.generateInstance(
										mOP,
										mLocalOnly,
										mIncludeClassOrigin,
										mPropertyList,
										new Object[]{dn}));
				}
				catch(Exception e)
				{
					// Any failure, including one from path or instance generation, is wrapped as
					// CIM_ERR_FAILED and stored on the iterator before it is closed. This lets the
					// consumer see the cause instead of a silently truncated result.
					WBEMException we=new WBEMException(WBEMException.CIM_ERR_FAILED,
														e.toString(),
														null,
														e);
					mIter.setException(we);
					mIter.close();
				}
			}
			return ret;
		}
		
	} // private class LDEVCallback<E extends DeviceNumber>
	
	/**
	 * Called by the cache when a device appears. It builds the full current instance and delivers
	 * an instance-creation indication through mHandle. Errors are only logged, so a failure never
	 * reaches the cache.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		if(isListening()) {
			try {
				// The path for the indication source is built from the server host and the
				// implementation namespace, not from a client request. It has no keys of its own;
				// generateInstance adds them through generateObjectPath.
				CIMObjectPath op = new CIMObjectPath(
						null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_LDEVExtent",
						null,
						"http://schemas.storage-vendor.example/wbem/wsman/1/vsp");
				// A null property list means every property is included. pObj must be a
				// DeviceNumber, or generateObjectPath's vararg check rejects it and the exception
				// is logged.
				CIMInstance sourceInstance = generateInstance(
						op, 
						true, 
						true, 
						null, 
						new Object[]{pObj});
				// The indication is delivered with a null second argument; any exception from
				// creation or delivery is caught below.
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t) {
				mLogger.log(
						Level.SEVERE, 
						"Caught exception trying to generate a HITACHI_LDEVExtent added indication instance", 
						t);
			}
		}

	}
	
	/**
	 * Mirror of cacheItemAdded for removed devices. The source instance is built from the object
	 * the cache passes in, since the device may no longer be findable.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if(isListening()) {
			try {
				CIMObjectPath op = new CIMObjectPath(
						null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_LDEVExtent",
						null,
						"http://schemas.storage-vendor.example/wbem/wsman/1/vsp");
				// Built from the cached DeviceNumber itself; no lookup of the live device is done
				// here.
				CIMInstance sourceInstance = generateInstance(
						op, 
						true, 
						true, 
						null, 
						new Object[]{pObj});
				IndicationHelper helper = new IndicationHelper(mHandle);
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t) {
				mLogger.log(
						Level.SEVERE, 
						"Caught exception trying to generate a HITACHI_LDEVExtent deleted indication instance", 
						t);
			}
		}
	}

	/**
	 * pObj carries the previous state of the device. The current state is looked up again so the
	 * indication can carry both the old and the new instance.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		if(isListening()){
			try {
				// The cast fails for anything that is not a DeviceNumber; the ClassCastException
				// is caught by the Throwable handler and logged.
				DeviceNumber dn = (DeviceNumber)pObj;
				// Looks up the current device by its device-number string on the same storage
				// system, found through the serial number's RMI mapping.
				DeviceNumber newDN=DeviceNumber.find(
						dn.getDNAsString(),
						RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber())
											.getRMIObject());
				// If the device can no longer be found, no modification indication is sent and
				// only a severe log entry is written.
				if (newDN != null) {
					CIMObjectPath op = new CIMObjectPath(
							null,
							JServerProperties.getServerHost(),
							null,
							ProviderLibs.getImplementationNamespace(),
							"HITACHI_LDEVExtent",
							null,
							"http://schemas.storage-vendor.example/wbem/wsman/1/vsp");
					// The previous instance is built with localOnly false while the current one
					// uses true. Both use a null property list, so all properties are present.
					CIMInstance prevInstance = generateInstance(
							op, 
							false, 
							true, 
							null, 
							new Object[]{pObj});
					// The current instance comes from the freshly found DeviceNumber, not from
					// pObj.
					CIMInstance sourceInstance = generateInstance(
							op, 
							true, 
							true, 
							null, 
							new Object[] { newDN });
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstModificationInstance(
							sourceInstance,
							prevInstance);
					mHandle.deliverEvent(indication, null);
				} else 
					mLogger
					.severe("Unable to find a volume that with Device ID: "+
							dn.getDNAsString());
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_LDEVExtent modified indication instance",
						t);
			}
		}

	}

	/**
	 * Fills iter with extents from every managed storage system, optionally narrowed by
	 * expectedValues to one DeviceID or to one chassis and array group. On success the iterator is
	 * marked done in the finally block. On failure it gets the exception and is closed, and the
	 * exception is rethrown.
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
			ReferenceInfo refInfo) 
	throws WBEMException 
	{
		// Selects the managed systems by the SystemName key, with expectedValues able to narrow
		// the set. The last array lists the keys the helper considers.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
																		"SystemName",
																		expectedValues,
																		new String[]{"SystemName","InstanceID"});
		/*
		 * an iterator is created for each device and the results are then
		 * merged by the processMultipleIterators method of ProviderLibs
		 */
		try
		{
			// cag and deviceID stay null unless expectedValues narrows the query; null leads to -1
			// filters and a null device ID in getDNs below.
			ChassisArrayGroup cag = null;
			String deviceID=null;
			// A narrowing query must resolve to exactly one storage system. For example,
			// expectedValues naming a DeviceID while two systems match throws, and the
			// WBEMException handler then closes iter with that error.
			if (null != expectedValues && 0 < expectedValues.size())
			{
				if (1 != devices.size()) throw new WBEMException("expectedValues was not null but did not get 1 managed device. Number of devices: "+
																 devices.size()+
																 ", expectedValues: "+
																 expectedValues);
				// A DeviceID value takes priority: when it is present, InstanceID is not examined.
				deviceID=(String)expectedValues.get("DeviceID");
				
				if (null==deviceID)
				{
					// The null check on expectedValues is already guaranteed by the enclosing
					// condition.
					String expInstID=null!=expectedValues?
										 (String)expectedValues.get("InstanceID"):
										 null;
					
					if (null!=expInstID)
					{
						// The helper splits the InstanceID into two integers. Index 0 is used as
						// the fb4 value and index 1 as the array group.
						Integer[] rets=ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
						int fb4=rets[0].intValue(),
							ag=rets[1].intValue();
						
						// The lookup runs against the single storage system confirmed above.
						cag=ChassisArrayGroup.find(devices.get(0).getRMIObject(),
												   null,
												   fb4,
												   ag, 
												   isObjectPath);
						
						// An unknown chassis or array group produces an empty, closed result
						// rather than an error. Because iter is closed, the finally block does not
						// call done.
						if (null==cag)
						{
							iter.close();
							return;
						}
					}
					else mLogger.warning("ExpectedValues contains unknown values: "+expectedValues.toString());
				}
			}
			// One iterator per storage system; the loop fills them all before they are merged.
			List<CustomCloseableIterator<?>> iterList=new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for(RMIObjectMapping device : devices){
				CustomCloseableIterator<?> deviceIter;
				// The element type of each per-system iterator follows the same rule that is
				// passed to processMultipleIterators, so the merged iterator and its sources
				// agree.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath,
				                                               refInfo))
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				else
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				iterList.add(deviceIter);
				LDEVCallback<DeviceNumber> callback=new LDEVCallback<DeviceNumber>(deviceIter,
																				   isObjectPath,
																				   refInfo,
																				   op,
																				   localOnly,
																				   includeClassOrigin,
																				   propertyList);
				// getDNs pushes each matching device into the callback. The boolean is the same
				// test generateInstance uses to decide whether to build properties: a null or
				// non-empty property list. Without a chassis group, -1 is passed for the fb4, pg
				// and vdev filters.
				DeviceNumber.getDNs(device.getRMIObject(),
									callback, 
									isObjectPath,
									null==propertyList || 0<propertyList.length,
									deviceID,
									null==cag?-1:cag.getFb4(),
									null==cag?-1:cag.getPg(),
									null==cag?-1:cag.getVdev());
				 
			} //for ...
			
			// Merges all per-system results into the caller's iterator; the last argument says
			// whether they hold object paths.
			ProviderLibs.processMultipleIterators(iter, 
					iterList, 
					ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
			
		} catch (WBEMException we) {
			// A WBEMException, such as the device-count check above, reaches the caller unchanged
			// after being stored on the iterator.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED so callers only ever see
			// WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// done is called only if nothing above closed the iterator. This covers the normal
			// path, while the error paths and the empty-group early return have already closed it.
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}

	}

	/**
	 * Builds the instance for o[0], which must be a DeviceNumber, using the path from
	 * generateObjectPath. The path is generated outside the try, so its own WBEMException passes
	 * through unwrapped.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath p, 
			boolean localOnly, 
			boolean includeClassOrigin, 
			String[] propList,
			Object... o) throws Exception 
	{
		CIMObjectPath retOP=generateObjectPath(p, o);
		DeviceNumber dn=(DeviceNumber)o[0];
		try
		{
			ArrayList<CIMProperty<?>> props=new ArrayList<CIMProperty<?>>();
			// An empty, non-null property list skips building all properties, giving an instance
			// that has only its path. A null list means all properties.
			if ((null==propList) || (0<propList.length))
			{
				CIMProperty<?>[] keys=retOP.getKeys();
				ProviderLibs.addKeysToProperties(keys, props);
				props.add(new CIMProperty<String>("Name",
													 CIMDataType.STRING_T,
													 dn.getDNAsString(),
													 false));
				// The null argument to getConsistsOf is passed as is; its result is reported
				// unchanged.
				UnsignedInteger16 value=dn.getConsistsOf(null);
				props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf",
															 CIMDataType.UINT16_T,
															 value,
															 false));
				// Substance is the constant ONE for external devices and ZED otherwise.
				UnsignedInteger16 cvSubstance=(dn.isExternal()?
															   ProviderConstants.UINT16_ONE:
															   ProviderConstants.UINT16_ZED);
				props.add(new CIMProperty<UnsignedInteger16>("Substance",
																   CIMDataType.UINT16_T,
																   cvSubstance,
																   false));
				UnsignedInteger16[] cvGuardMode=dn.getGuardMode();
				props.add(new CIMProperty<UnsignedInteger16[]>("GuardMode",
																	 CIMDataType.UINT16_ARRAY_T,
																	 cvGuardMode,
																	 false));
				UnsignedInteger16 cvDataOrganization=dn.getDataOrganization();
				props.add(new CIMProperty<UnsignedInteger16>("DataOrganization",
																   CIMDataType.UINT16_T,
																   cvDataOrganization,
																   false));
				props.add(new CIMProperty<String>("ErrorMethodology",
														 CIMDataType.STRING_T,
														 dn.getRaidLevel(),
														 false));
				props.add(new CIMProperty<UnsignedInteger64>("BlockSize",
																	 CIMDataType.UINT64_T,
																	 dn.getBlockSize(),
																	 false));
				// For a multi-element LUSE (element count above 1), the head's own share is
				// computed by getHeadLUSENumBlocks instead of using the device's full block count.
				UnsignedInteger64 cvNumBlocks;
				if (dn.getSLUSEElmCount()>1) cvNumBlocks=getHeadLUSENumBlocks(dn);
				else cvNumBlocks=dn.getNumOfBlocks();
				props.add(new CIMProperty<UnsignedInteger64>("NumberOfBlocks",
																	 CIMDataType.UINT64_T,
																	 cvNumBlocks,
																	 false));
				// ConsumableBlocks always equals NumberOfBlocks; no blocks are held back.
				UnsignedInteger64 cvConsumableBlocks=cvNumBlocks;
				props.add(new CIMProperty<UnsignedInteger64>("ConsumableBlocks",
																	 CIMDataType.UINT64_T,
																	 cvConsumableBlocks,
																	 false));
				/*
				 *  for now we will just map these based on the raid level...
				 */
				ProviderConstants.RAID_Level rl = ProviderLibs.getRaidLevelFromString(dn.getRaidLevel());
				// True for every RAID level except RAID0 and UNKNOWN. The same rule is applied
				// again below for NoSinglePointOfFailure.
				boolean bValue=true;
				
				if ((rl == ProviderConstants.RAID_Level.RAID0)||
					(rl == ProviderConstants.RAID_Level.UNKNOWN))
				{
					bValue=false;					
				}
				props.add(new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy",
															CIMDataType.BOOLEAN_T,
															Boolean.valueOf(bValue),
															false));
				UnsignedInteger16[] cvExtentStatus=new UnsignedInteger16[] {ProviderConstants.UINT16_SIX};
				props.add(new CIMProperty<UnsignedInteger16[]>("ExtentStatus",
																	 CIMDataType.UINT16_ARRAY_T,
																	 cvExtentStatus,
																	 false));
				// Reset to true so the second redundancy property is derived independently, using
				// the same RAID0 and UNKNOWN test.
				bValue=true;;

				if ((rl == ProviderConstants.RAID_Level.RAID0)||
					(rl == ProviderConstants.RAID_Level.UNKNOWN))
				{
					bValue=false;					
				}
				props.add(new CIMProperty<Boolean>("NoSinglePointOfFailure",
															 CIMDataType.BOOLEAN_T,
															 Boolean.valueOf(bValue),
															 false));
				props.add(new CIMProperty<Boolean>("SequentialAccess",
														   CIMDataType.BOOLEAN_T,
														   Boolean.valueOf(false),
														   false));
				// Data and package redundancy are both derived from the RAID level string through
				// ProviderLibs.
				int dr=ProviderLibs.getDataRedudancy(dn.getRaidLevel());
				UnsignedInteger16 cvDataRed=new UnsignedInteger16(dr);
				props.add(new CIMProperty<UnsignedInteger16>("DataRedundancy",
																   CIMDataType.UINT16_T,
																   cvDataRed,
																   false));
				int pr=ProviderLibs.getPackageRedudancy(dn.getRaidLevel());
				UnsignedInteger16 cvPAckageRed=new UnsignedInteger16(pr);
				props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancy",
																   CIMDataType.UINT16_T,
																   cvPAckageRed,
																   false));
				UnsignedInteger8 cvDeltaRes=ProviderConstants.UINT8_100;
				props.add(new CIMProperty<UnsignedInteger8>("DeltaReservation",
															CIMDataType.UINT8_T,
															cvDeltaRes,
															false));

				props.add(new CIMProperty<Boolean>("Primordial",
												           CIMDataType.BOOLEAN_T,
												           Boolean.valueOf(false),
												           false));
				props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
															   CIMDataType.UINT16_ARRAY_T,
															   new UnsignedInteger16[]{new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())},
															   false));
				props.add(new CIMProperty<String[]>("StatusDescriptions",
													CIMDataType.STRING_ARRAY_T,
													new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},
													false));
				// health and enabled state are reported with fixed "good" values
				props.add(new CIMProperty<UnsignedInteger16>("HealthState",
															 CIMDataType.UINT16_T,
															 ProviderConstants.UINT16_FIVE,
															 false));
				props.add(new CIMProperty<UnsignedInteger16>("EnabledState",
															 CIMDataType.UINT16_T,
															 ProviderConstants.UINT16_FIVE,
															 false));
				
				props.add(new CIMProperty<UnsignedInteger16>("RequestedState",
															 CIMDataType.UINT16_T,
															 ProviderConstants.UINT16_TWELVE,
															 false));
				props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault",
															 CIMDataType.UINT16_T,
															 ProviderConstants.UINT16_TWO,
															 false));
				props.add(new CIMProperty<UnsignedInteger64>("ExtentStripeLength",
															 CIMDataType.UINT64_T,
															 ProviderConstants.UINT64_ONE,
															 false));
				props.add(new CIMProperty<String>("Caption",
												  CIMDataType.STRING_T,
												  dn.getDNAsString(),
												  false));
				props.add(new CIMProperty<String>("Description",
												  CIMDataType.STRING_T,
												  dn.getDNAsString(),
												  false));
				// For a device-number string X the element name is "LDEVExtent:X", while Caption
				// and Description carry X alone.
				String elName = "LDEVExtent:" + dn.getDNAsString();
				props.add(new CIMProperty<String>("ElementName",
												  CIMDataType.STRING_T,
												  elName,
												  false));
				props.add(new CIMProperty<Boolean>("IsConcatenated",
						 								  CIMDataType.BOOLEAN_T,
						 								  Boolean.valueOf(false),
						 								  false));
				props.add(new CIMProperty<String[]>("ExtentDiscriminator",
						 								  CIMDataType.STRING_ARRAY_T,
						 								  new String[] {"SNIA:Intermediate", 
						 													"SNIA:Composite"},
						 								  false));
			}
			// The key properties were copied into props as well, so the instance repeats the path
			// keys as ordinary properties.
			CIMInstance ci=new CIMInstance(retOP, 
										   props.toArray(new CIMProperty<?>[props.size()]));
			// Reduces the instance to the requested properties; a null list keeps all of them.
			return ci.filterProperties(propList);
		}
		catch(Throwable th){throw new WBEMException(WBEMException.CIM_ERR_FAILED,
													th.toString(),
													null,
													th); }
	}

	/**
	 * Builds the four-key path for the DeviceNumber in o[0], copying scheme, host, port, namespace
	 * and XML schema name from op while replacing its class name with getCCN.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, 
			Object... o) 
	throws Exception 
	{
		// Rejects arguments that do not match a single DeviceNumber before the cast below.
		ProviderLibs.validateVARArgs(
				new Class<?>[] { DeviceNumber.class }, 
				o, 
				getCCN());
		DeviceNumber dn = (DeviceNumber) o[0];
		String deviceID = dn.getDNAsString();
		try {
			String systemName = RMIObjectMapping.getRMIObjectMapping(
					dn.getSerialNumber()).getStorageSystemName();
			
			// SystemName is resolved through the device's serial-number mapping. A failed lookup
			// is wrapped as CIM_ERR_FAILED by the catch below.
			@SuppressWarnings("rawtypes")
			CIMProperty<?>[] keys = new CIMProperty[] {
					new CIMProperty<String>("CreationClassName",
							CIMDataType.STRING_T,
							getCCN(),
							true),
					new CIMProperty<String>("SystemCreationClassName",
							CIMDataType.STRING_T,
							"HITACHI_StorageSystem",
							true),
					new CIMProperty<String>("SystemName",
							CIMDataType.STRING_T,
							systemName,
							true),
					new CIMProperty<String>("DeviceID",
							CIMDataType.STRING_T,
							deviceID,
							true) };
			// Any keys already on op are dropped; only the four keys built above are used.
			return new CIMObjectPath(
					op.getScheme(), 
					op.getHost(), 
					op.getPort(),
					op.getNamespace(), 
					getCCN(), 
					keys, 
					op.getXmlSchemaName());
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
	}
	
	/**
	 * The CIM class name this instrumentation answers under; the composite extent gives its own.
	 */
	protected String getCCN() {
		return "HITACHI_LDEVExtent";
	}

	/**
	 * Returns the blocks that belong to the head of a LUSE: the head's total minus every other
	 * component found. For example, a total of 3000 with two other components of 1000 each gives
	 * 1000.
	 */
	private UnsignedInteger64 getHeadLUSENumBlocks(DeviceNumber dn) {
		UnsignedInteger64 ret = null;
		
		// The running total starts at the head's full count, which includes the other components.
		long totalBlocks = dn.getNumOfBlocksAsLong();
		for (long component : dn.getCompositeComponents()) {
			// The head's own entry in the component list is skipped, so it is not subtracted from
			// itself.
			if (component != dn.getDn()) {
				try {
					DeviceNumber compDN = DeviceNumber.find(String
							.valueOf(component), false, RMIObjectMapping
							.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject());
					// A component that cannot be found, or whose lookup throws, is only logged.
					// Its blocks stay in the total, so the result can be larger than the head's
					// true share.
					if (compDN != null) {
						totalBlocks -= compDN.getNumOfBlocksAsLong();
					}
					
					else {
						mLogger.severe("Could not find component DevNum: "+
							component);
					}
						
				} catch (Throwable e) {
					mLogger
							.log(Level.SEVERE,
									"A serious error occurred locating the component: "+
									component,
									e);
				}
			}
		}
		
		// Converted through BigInteger; a negative total would be passed to UnsignedInteger64 as
		// is.
		ret = new UnsignedInteger64(BigInteger.valueOf(totalBlocks));
			
		return ret;
	}

	/**
	 * Looks up one extent by the four keys in op. A missing or mismatched key, or an unknown
	 * device, results in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, 
			boolean localOnly,
			boolean includeClassOrigin, 
			String[] propertyList) throws WBEMException 
	{
		// The storage system is resolved from the SystemName key before the other keys are
		// checked.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
				op, 
				"SystemName");
		try {
			String ccName = null != op.getKey("CreationClassName") ? (String) op
					.getKey("CreationClassName").getValue() : null;
			String sccName = null != op.getKey("SystemCreationClassName") ? (String) op
					.getKey("SystemCreationClassName").getValue() : null;
			String deviceIDKeyVal = null != op.getKey("DeviceID") ? (String) op
					.getKey("DeviceID").getValue() : null;
			String sysNameKeyVal=null!=op.getKey("SystemName")?
								 (String)op.getKey("SystemName").getValue():
								 null;

			// All four keys must be present, and both class names must match exactly
			// (case-sensitive) with what generateObjectPath writes.
			if ((null == deviceIDKeyVal)||
				(null == sysNameKeyVal)||
				(null == ccName) ||
				(!ccName.equals(getCCN())) ||
				(null == sccName) ||
				!sccName.equals("HITACHI_StorageSystem")) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
						.toString());
			}
			// The device is searched only on the storage system named in the path.
			DeviceNumber dn = DeviceNumber.find(deviceIDKeyVal, device.getRMIObject());
			if (null != dn) {
				CIMInstance ci = generateInstance(op, localOnly,
						includeClassOrigin, propertyList, dn);
				return ci.filterProperties(propertyList);
			}
		} catch (WBEMException we) {
			// Rethrown as is so a NOT_FOUND from the key check is not turned into CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
		}
		// Reached only when the device lookup returned null.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Turns on or off one of the three indication kinds when query exactly matches its filter
	 * text, ignoring case. Other queries change nothing.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		boolean oldListenState = isListening();
		// The filter text is built with getCCN, so a subclass is matched on its own class name.
		if (("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA " + getCCN())
				.equalsIgnoreCase(query)) {
			if (startListening)
				setListen4InstAdd(true);
			else
				setListen4InstAdd(false);
		} else if (("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA " + getCCN())
				.equalsIgnoreCase(query)) {
			if (startListening)
				setListen4InstDel(true);
			else
				setListen4InstDel(false);
		} else if (("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA " + getCCN())
				.equalsIgnoreCase(query)) {
			if (startListening)
				setListen4InstMod(true);
			else
				setListen4InstMod(false);
		}
		// Registers with CacheUpdater only when the overall listening state goes from off to on,
		// and unregisters only when it goes from on to off. Toggling one kind while another stays
		// active leaves the registration alone.
		if (oldListenState != isListening()) {
			if (!oldListenState && isListening()) {
				CacheUpdater.registerUpdateCallback(
						CacheUpdater.CallBackType.LDEV, this, null);
			}
			else if (oldListenState && !isListening()) {
				CacheUpdater.unregisterUpdateCallback(
						CacheUpdater.CallBackType.LDEV, this, null);
			}
		}

	}

}
