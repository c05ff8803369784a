package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Represents the relationship between a Thin Provisioning Pool and the resources used to provide it
 *
 */
public final class ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Constructor.
	 */
	protected ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation() {

		super("HITACHI_ThinProvisioningPoolAllocatedFromStoragePool", "HITACHI_StoragePool", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"), "HITACHI_ThinProvisioningPool", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(com.elbelio.smi.common.CustomCloseableIterator,
	 *      javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String,
	 *      boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, boolean)
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {

		try {

			boolean needToCloseIter = true;

			// A request naming another association class adds nothing, but the iterator is still
			// marked done below.
			if (null != assocName && "HITACHI_ThinProvisioningPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) {

				// A null role matches either end. When the source is a storage pool, look up its
				// CAG, collect the thin pools built from its contained DNs and return them.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {

					Hashtable<Short, CIMObjectPath> poolObject = new Hashtable<Short, CIMObjectPath>();
					Hashtable<Short, ThinPool> thinPoolObject = new Hashtable<Short, ThinPool>();
					ArrayList<Short> poolIDs = new ArrayList<Short>();

					// A storage pool that does not exist yields an empty result, not an error.
					if (this.getReference1Instrumentation().instanceExists(objectName)) {

						// Get the CAG
						CIMProperty<?> instID = objectName.getKey("InstanceID");
						if (instID != null) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
							String val = (String) instID.getValue();
							if (val != null && val.length() > 0) {

								// Find the CAG
								ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);

								if (cag != null) {

									getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());

								} else {
									mLogger.severe("Can not find CAG: " + objectName);
								} // if (cag != null) {

							} else {
								mLogger.severe("InstanceID property doesn't have a value: " + objectName);
							} // if (val != null && val.length() > 0) {
						} else {
							mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
						} // if (instID != null) {
					} // if (getReference1Instrumentation().instanceExists(objectName)) {

					// Runs even when a lookup above failed. poolIDs is then empty and nothing is
					// added.
					this.returnAssocElementByThinPool(objectName, isObjectPath, poolIDs, thinPoolObject, iter, false, propertyList);

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {

					// When the source is a thin pool, return the storage pools (CAGs) its LDEVs
					// sit on.
					if (this.getReference2Instrumentation().instanceExists(objectName)) {

						this.getThinPoolCags(iter, objectName, isObjectPath, includeClassOrigin, propertyList, false);

					} // if ( this.getReference2Instrumentation().instanceExists( objectName ) ) {

				} // if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role ||
				// role.equalsIgnoreCase(getReference1PropertyName()))) {

			} // if (null != assocName && ...equalsIgnoreCase(assocName.getObjectName())) {

			// done() is reached only on success. On failure the iterator gets the exception and is
			// closed instead.
			if (null != iter) {
				iter.done();
			}

		} catch (WBEMException we) {
			// Rethrow WBEMExceptions as they are
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			// The failure is recorded on the iterator and also rethrown, so both the consumer and
			// the caller see it.
			throw we;
		} catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED with the original cause attached.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} // try

	} // assocEnumerate

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean,
	 *      java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

		/*
		 * For each device, find the thin pools and return the references to the storage pools (CAGs) they are
		 * allocated from.
		 */

		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// One iterator per device. They are merged into iter only after every device has been
		// processed.
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());

		try {

			for (RMIObjectMapping device : devices) {

				/*
				 * Create a new iterator
				 */
				CustomCloseableIterator<?> deviceIter;
				// The element type depends on whether object paths or instances are being
				// returned.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);

				Hashtable<Short, CIMObjectPath> poolObject = new Hashtable<Short, CIMObjectPath>();
				Hashtable<Short, ThinPool> thinPoolObject = new Hashtable<Short, ThinPool>();
				ArrayList<Short> poolIDs = new ArrayList<Short>();

				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1);

				// Convert to a list
				LinkedList<ThinPool> tps = callback.getReturnValue();

				// Free some space
				callback = null;

				ThinPool tp;

				// Iterate through the pools and return their references
				while (null != (tp = tps.poll())) {

					// Create the thin pool OP
					CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(op, tp);
					// true makes getThinPoolCags return association references or instances rather
					// than the storage pools themselves.
					this.getThinPoolCags(deviceIter, tpOP, isObjectPath, includeClassOrigin, propertyList, true);

				} /* End while ( null != ( tp = tps.poll() ) ) { */

				// Return the data
				returnRefElementByThinPool(op, isObjectPath, poolIDs, poolObject, thinPoolObject, deviceIter, localOnly, propertyList);

				// Each device iterator is marked done before the merge below.
				deviceIter.done();

			} // for (RMIObjectMapping device : devices) {

			// Store the the elements in the return iterator
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));

		} catch (WBEMException we) {
			// Rethrow WBEMExceptions as they are
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			if (null != iter) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// Only mark the iterator done if it wasn't closed
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}

	} // enumerate

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassorigin, String[] propList, Object... o) throws Exception {

		// o[0] must be the storage pool CIMObjectPath with an InstanceID key, and o[1] the
		// ThinPool. Fewer than two arguments are rejected.
		if (null == o || o.length < 2)
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_ThinProvisioningPoolAllocatedFromStoragePool");

		ThinPool tp = (ThinPool) o[1];
		// The device is found from the pool's serial number and is used for the LDEV lookups
		// below.
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());

		// Generate the thin pool instance
		CIMInstance tpInst = this.getReference2Instrumentation().generateInstance(opObjectName, localOnly, true, null, tp);

		// Now the association object path
		CIMObjectPath opAssoc = this.generateObjectPath(opObjectName, o[0], tpInst.getObjectPath());

		// Get the chassis and array group of the storage pool
		CIMObjectPath poolOP = (CIMObjectPath) o[0];
		CIMProperty<?> poolInstID = poolOP.getKey("InstanceID");
		String poolInstIDVal = (String) poolInstID.getValue();
		// rets[0] is compared with each LDEV's fb4 and rets[1] with its array group below.
		Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(poolInstIDVal);
		int poolFB4 = rets[0];
		int poolAG = rets[1];

		// Free some space
		poolOP = null;
		poolInstID = null;
		poolInstIDVal = null;
		rets = null;

		// Starts at zero, so a thin pool with no LDEVs on this storage pool reports SpaceConsumed
		// 0.
		UnsignedInteger64 value = ProviderConstants.UINT64_ZED;
		BigInteger spaceConsumed = BigInteger.ZERO;

		Set<String> ldevs = tp.getContainingLDEVs();

		for (String ldev : ldevs) {

			// Get the DN
			DeviceNumber dn = DeviceNumber.find(ldev, device.getRMIObject());
			if (dn == null) {
				mLogger.severe("Unable to find DN: " + ldev);
				continue;
			}
			// Get the array group
			int dnAG = ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true);

			// Only LDEVs on the same chassis and array group as the storage pool count toward
			// SpaceConsumed. For example, LDEVs of 10, 20 and 30 bytes where only the first and
			// third match give 40.
			if (dnAG == poolAG && dn.getFb4() == poolFB4) {
				// Summed as BigInteger so the total cannot overflow, then wrapped as an unsigned
				// 64-bit value.
				spaceConsumed = spaceConsumed.add(BigInteger.valueOf(dn.getNumOfBytes()));
			}

		}

		// Now set the properties
		value = new UnsignedInteger64(spaceConsumed);

		CIMProperty<?>[] keys = opAssoc.getKeys();
		// The instance carries the first two keys of the association path plus SpaceConsumed.
		CIMProperty<?>[] props = {
			keys[0],
			keys[1],
			new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, value, false)
		};

		return new CIMInstance(opAssoc, props).filterProperties(propList);

	} // generateInstance

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {

		try {

			String pnReference1 = getReference1PropertyName();
			// Get the ObjectPaths to the referenced items
			CIMObjectPath opStoragePool = (opObjectName.getKey(pnReference1) != null) ? (CIMObjectPath) opObjectName.getKey(pnReference1).getValue() : null;

			// Both referenced paths must exist and the thin pool must resolve. Otherwise control
			// falls through to CIM_ERR_NOT_FOUND.
			if (this.getReference1Instrumentation().instanceExists(opStoragePool)) {

				String pnReference2 = getReference2PropertyName();
				CIMObjectPath opThinPool = (opObjectName.getKey(pnReference2) != null) ? (CIMObjectPath) opObjectName.getKey(pnReference2).getValue() : null;

				if (this.getReference2Instrumentation().instanceExists(opThinPool)) {

					ThinPool tp = ProviderLibs.getThinPool(opThinPool);
					if (tp != null) {
						// Argument order matches generateInstance: storage pool path first,
						// ThinPool second.
						return generateInstance(opObjectName, localOnly, includeClassOrigin, propertyList, opStoragePool, tp);

					} // if ( tp != null ) {
				} // if (this.getReference2Instrumentation().instanceExists( opThinPool ) ) {

			} // if ( this.getReference1Instrumentation().instanceExists( opStoragePool ) ) {

		} catch (WBEMException we) {
			// Rethrow WBEMExceptions as they are
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		} // try

		// Reached when either reference is missing or the thin pool cannot be resolved.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());

	} // getInstance

	// ********************************************************
	// ******************* Private methods ********************
	// ********************************************************

	/**
	 * Method to get the ChassisArrayGroup objects from the list of DNs from a Thin Provisioning Pool
	 * 
	 * @param device
	 * @param dns
	 * @throws WBEMException
	 */
	private Hashtable<String, ChassisArrayGroup> getPoolDataFromDNs(RMIObjectMapping device, Set<String> dns) throws WBEMException {

		// Keyed by chassis array ID, and put replaces an existing entry, so each CAG appears once
		// even when several DNs lie on it.
		Hashtable<String, ChassisArrayGroup> cags = new Hashtable<String, ChassisArrayGroup>();

		for (String dnStr : dns) {

			if (!cags.contains(dnStr)) {

				// Get the DN
				DeviceNumber dn = DeviceNumber.find(dnStr, device.getRMIObject());
				// A DN that cannot be found is logged and skipped, not treated as fatal.
				if (dn != null) {

					// Get the array group
					int ag = ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true);

					// Find the CAG
					ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), null, Integer.valueOf(dn.getFb4()), Integer.valueOf(ag), false);

					if (cag != null && !cags.contains(cag.getChassisArrayID())) {
						cags.put(cag.getChassisArrayID(), cag);
					}

				} else {
					mLogger.severe("Unable to find DN: " + dnStr);
				} // if ( dn != null ) {
			} // if ( !cags.contains( dnStr ) ) {
		} // for ( String dnStr : dns ) {

		return cags;

	} // getPoolDataFromDNs

	/**
	 * The method get the ChassisArrayGroups from the Thin Provisioning Pool
	 * 
	 * @param iter
	 * @param objectName
	 * @param isObjectPath
	 * @param includeClassOrigin
	 * @param propertyList
	 * @param referenceCall
	 * @throws Exception
	 */
	private void getThinPoolCags(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath, boolean includeClassOrigin, String[] propertyList, boolean referenceCall) throws Exception {

		// Get the pool
		ThinPool tp = ProviderLibs.getThinPool(objectName);

		// An unresolvable pool is logged and adds nothing to iter.
		if (tp != null) {
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
			Hashtable<String, ChassisArrayGroup> cags = getPoolDataFromDNs(device, tp.getContainingLDEVs());

			// referenceCall chooses between association references or instances and the storage
			// pool elements themselves.
			if (referenceCall) {
				returnRefElementByCAG(iter, objectName, isObjectPath, includeClassOrigin, propertyList, tp, cags);
			} else {
				returnAssocElementByCAG(iter, objectName, isObjectPath, includeClassOrigin, propertyList, cags);
			}

		} else {
			mLogger.severe("Unable to find ThinPool(" + objectName + ")");
		} // if ( tp != null ) {

	} // getThinPoolCags

	/**
	 * The method gets data from the CAG needed to make instances and ObjectPaths for the Thin Provisioning Pool
	 * 
	 * @param poolOP
	 * @param poolIDs
	 * @param poolObject
	 * @param thinPoolObject
	 * @param containedDNs
	 * @throws WBEMException
	 */
	private void getThinProvisioningDataFromCAG(CIMObjectPath poolOP, ArrayList<Short> poolIDs, Hashtable<Short, CIMObjectPath> poolObject, Hashtable<Short, ThinPool> thinPoolObject, ArrayList<BaseDeviceNumber> containedDNs) throws WBEMException {

		// A null argument makes this a logged no-op that leaves the output collections unchanged.
		if (poolIDs == null || poolObject == null || thinPoolObject == null || containedDNs == null) {
			mLogger.info("A required parameter was null\n" + "poolIDs = " + poolIDs + ", poolObject = " + poolObject + ", thinPoolObject = " + containedDNs);
			return;
		}

		// Now get the pool IDs
		for (BaseDeviceNumber bdn : containedDNs) {

			// Find the RMI mapping
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(bdn.getSerialNumber());

			// Get the detailed DN
			DeviceNumber dn = DeviceNumber.find(bdn.getDNAsString(), true, device.getRMIObject());
			// Only DNs that are pool volumes lead to a thin pool. Other DNs are skipped.
			if (dn != null && dn.isVolumeIsPool()) {

				// Get the pool associated with the pool ID
				ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getSPoolID(), ThinPool.ThinPoolType.AOU);
				// Only AOU-type pools are looked up. A pool ID with no such pool is logged at info
				// level and skipped.
				if (tp != null) {

					// poolIDs keeps first-seen order and holds each pool ID once. Both tables are
					// filled under the same key, so the three collections stay in step.
					if (!poolIDs.contains(tp.getPoolID())) {
						poolIDs.add(Short.valueOf(tp.getPoolID()));
						// Every pool found maps to the same storage pool path, the one the lookup
						// started from.
						poolObject.put(tp.getPoolID(), poolOP);

						// Add to the list
						thinPoolObject.put(tp.getPoolID(), tp);
					} // if (!poolIDs.contains(tp.getPoolID())) {
				} else {
					mLogger.info("Unable to locate ThinPool(" + dn.getSPoolID() + "), probably a QS");
				} // if ( tp != null ) {
			} // if ( dn != null && dn.isVolumeIsPool() ) {

		} // for ( BaseDeviceNumber bdn : containedDNs ) {

	} // getThinProvisioningDataFromCAG

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#refEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String,
	 *      boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {

			boolean needToCloseIter = true;

			// Same routing as assocEnumerate, but the results are association references or
			// instances rather than the far-end elements.
			if (null != assocName && "HITACHI_ThinProvisioningPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) {

				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {

					Hashtable<Short, CIMObjectPath> poolObject = new Hashtable<Short, CIMObjectPath>();
					Hashtable<Short, ThinPool> thinPoolObject = new Hashtable<Short, ThinPool>();
					ArrayList<Short> poolIDs = new ArrayList<Short>();

					if (this.getReference1Instrumentation().instanceExists(objectName)) {

						// Get the CAG
						CIMProperty<?> instID = objectName.getKey("InstanceID");
						if (instID != null) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
							String val = (String) instID.getValue();
							if (val != null && val.length() > 0) {

								// Find the CAG
								ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);

								if (cag != null) {

									getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());

								} else {
									mLogger.severe("Can not find CAG: " + objectName);
								} // if (cag != null) {

							} else {
								mLogger.severe("InstanceID property doesn't have a value: " + objectName);
							} // if (val != null && val.length() > 0) {
						} else {
							mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
						} // if (instID != null) {
					} // if (getReference1Instrumentation().instanceExists(objectName)) {

					// With an empty poolIDs nothing is added.
					returnRefElementByThinPool(objectName, isObjectPath, poolIDs, poolObject, thinPoolObject, iter, false, propertyList);

				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {

					if (this.getReference2Instrumentation().instanceExists(objectName)) {
						// true makes the thin pool end return association references or instances
						// for each of its CAGs.
						this.getThinPoolCags(iter, objectName, isObjectPath, includeClassOrigin, propertyList, true);
					}

				} // if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role ||
					// role.equalsIgnoreCase(getReference1PropertyName()))) {

			} // if (null != assocName && ...equalsIgnoreCase(assocName.getObjectName())) {

			if (null != iter) {
				iter.done();
			}

		} catch (WBEMException we) {
			// Rethrow WBEMExceptions as they are
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} // try

	} // refEnumerate

	/**
	 * Method to return the associated Storage Pools (CAGs) of a Thin Provisioning Pool
	 * 
	 * @param iter
	 * @param objectName
	 * @param isObjectPath
	 * @param includeClassOrigin
	 * @param propertyList
	 * @param cags
	 * @throws Exception
	 */
	private void returnAssocElementByCAG(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath, boolean includeClassOrigin, String[] propertyList, Hashtable<String, ChassisArrayGroup> cags) throws Exception {

		// Hashtable enumeration order is unspecified, so the result order can differ between
		// calls.
		Enumeration<ChassisArrayGroup> theList = cags.elements();
		while (theList.hasMoreElements()) {
			ChassisArrayGroup cag = theList.nextElement();

			if (isObjectPath) {

				// Make the OP
				CIMObjectPath poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);
				iter.add(poolOP);

			} else {

				CIMInstance inst = getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, cag);
				iter.add(inst);

			} // if (isObjectPath) {

		} // while (theList.hasMoreElements()) {

	} // returnAssocElementByCAG

	/**
	 * Method to return the associated Thin Provisioning Pools from the list of ThinPools
	 * 
	 * @param objectName
	 * @param isObjectPath
	 * @param poolIDs
	 * @param thinPoolObject
	 * @param iter
	 * @param localOnly
	 * @param propertyList
	 * @throws Exception
	 */
	private void returnAssocElementByThinPool(CIMObjectPath objectName, boolean isObjectPath, ArrayList<Short> poolIDs, Hashtable<Short, ThinPool> thinPoolObject, CustomCloseableIterator<?> iter, boolean localOnly, String[] propertyList) throws Exception {

		// Return the data
		for (Short poolID : poolIDs) {

			// poolIDs and thinPoolObject are filled together, so every ID here has a matching
			// pool.
			ThinPool tp = thinPoolObject.get(poolID);

			if (isObjectPath) {

				// Make the OP
				CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(objectName, tp);
				iter.add(tpOP);

			} else {

				CIMInstance inst = getReference2Instrumentation().generateInstance(objectName, localOnly, true, propertyList, tp);
				iter.add(inst);

			} // if ( isObjectPath ) {

		} // for ( Short poolID : poolIDs ) {

	} // returnAssocElementByThinPool

	// ********************************************************
	// ************* ReferenceNames Specific Methods **********
	// ********************************************************

	/**
	 * Returns the references to the Storage Pools (CAGs) of a Thin Provisioning Pool
	 * 
	 * @param iter
	 * @param objectName
	 * @param isObjectPath
	 * @param includeClassOrigin
	 * @param propertyList
	 * @param tp
	 * @param cags
	 * @throws Exception
	 */
	private void returnRefElementByCAG(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath, boolean includeClassOrigin, String[] propertyList, ThinPool tp, Hashtable<String, ChassisArrayGroup> cags) throws Exception {

		// Return the data
		Enumeration<ChassisArrayGroup> theList = cags.elements();
		while (theList.hasMoreElements()) {
			ChassisArrayGroup cag = theList.nextElement();

			// Built before the branch because both the reference and the instance need the storage
			// pool path.
			CIMObjectPath poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);

			if (isObjectPath) {

				// Rebuild the object path with the schema namespace
				objectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), "http://schemas.vendor.example/wbem/wsman/1/vsp");
				// The rebuilt thin pool path serves both as the base path and as the Dependent
				// reference.
				CIMObjectPath opRef = this.generateObjectPath(objectName, poolOP, objectName);
				iter.add(opRef);

			} else {

				// The instance gets SpaceConsumed computed for this CAG only.
				CIMInstance inst = generateInstance(objectName, false, includeClassOrigin, propertyList, poolOP, tp);
				iter.add(inst);

			} // if ( isObjectPath ) {

		} // while (theList.hasMoreElements()) {

	} // returnRefElementByCAG

	/**
	 * Returns the references to the Storage Pools of the given Thin Provisioning Pools
	 * 
	 * @param op
	 * @param isObjectPath
	 * @param poolIDs
	 * @param poolObject
	 * @param thinPoolObject
	 * @param iter
	 * @param localOnly
	 * @param propertyList
	 * @throws Exception
	 */
	private void returnRefElementByThinPool(CIMObjectPath op, boolean isObjectPath, ArrayList<Short> poolIDs, Hashtable<Short, CIMObjectPath> poolObject, Hashtable<Short, ThinPool> thinPoolObject, CustomCloseableIterator<?> iter, boolean localOnly, String[] propertyList) throws Exception {

		// Return the data
		for (Short poolID : poolIDs) {

			CIMObjectPath poolOP = poolObject.get(poolID);

			// The storage pool path is rebuilt with the request's scheme, host and port and the
			// fixed resource URI. It keeps its own namespace, class and keys.
			poolOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), poolOP.getNamespace(), poolOP.getObjectName(), poolOP.getKeys(), "http://schemas.vendor.example/wbem/wsman/1/vsp");
			ThinPool tp = thinPoolObject.get(poolID);

			if (isObjectPath) {

				CIMObjectPath tpOP = this.getReference2Instrumentation().generateObjectPath(op, tp);
				CIMObjectPath opRef = this.generateObjectPath(op, poolOP, tpOP);
				iter.add(opRef);

			} else {

				CIMInstance inst = generateInstance(op, localOnly, true, propertyList, poolOP, tp);
				iter.add(inst);

			} // if ( isObjectPath ) {

		} // for ( Short poolID : poolIDs ) {

	} // returnRefElementByThinPool

} // ThinProvisioningPoolAllocatedFromStoragePoolInstrumentation
