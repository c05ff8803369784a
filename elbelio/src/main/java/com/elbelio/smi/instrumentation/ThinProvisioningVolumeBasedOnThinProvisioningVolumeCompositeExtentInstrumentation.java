/*
 * Serves the CIM association
 * HITACHI_ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtent, which pairs a thin
 * provisioning composite extent (Antecedent) with the storage volume (Dependent) built from the
 * same DeviceNumber. Association and reference requests take a DeviceID key from the given
 * endpoint and the managed device named by its SystemName key, and resolve a DeviceNumber from
 * them. They then build either the far endpoint, through the endpoint instrumentations, or the
 * association itself, through generateObjectPath or generateInstance. Full enumeration walks every
 * registered device mapping and collects AOU volumes through a per-device Callback iterator. It
 * then merges those iterators into the caller's iterator. The enumeration methods record any
 * failure on the caller's iterator, close it and rethrow it as a WBEMException; otherwise they
 * mark the iterator done.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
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
 * Endpoint paths are delegated to the two endpoint instrumentations fixed in the constructor,
 * while the association's own paths and instances are built here.
 */
public final class ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation extends BaseAssocInstrumentation {

	private static final String CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT = "HITACHI_ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtent";
	/**
	 * Class name of the Antecedent end; the Dependent end is named directly in the constructor.
	 */
	private static final String CCN_ANTECEDENT = "HITACHI_ThinProvisioningVolumeCompositeExtent";

	/**
	 * Receives each DeviceNumber found for one device during enumerate and appends the association
	 * path or instance for it to that device's own iterator.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

		protected Callback(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		@Override
		public boolean returnItem(E item) {
			// Returns false once the target iterator is closed, which includes a close caused by
			// an earlier failure in this callback; a failure in the current call still returns
			// true.
			boolean ret = true;
			if (mIter.isClosed()) {
				ret = false;
			} else {
				try {
					DeviceNumber dn = (DeviceNumber) item;
					if (mIsObjectPath) {
						// Calls the enclosing provider's builders, so each item becomes an
						// association path keyed by both endpoints, not an endpoint path.
						mIter.add(ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation.this.generateObjectPath(mOP, dn));
					} else {
						mIter.add(ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation.this.generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, dn));
					}
				} catch (Exception e) {
					// Any failure, including a ClassCastException from an item that is not a
					// DeviceNumber, is wrapped as CIM_ERR_FAILED, stored on the iterator, and ends
					// that iterator by closing it.
					final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e); //$NON-NLS-1$
					mIter.setException(we);
					mIter.close();
				}
			}
			return ret;
		}
	}

	/**
	 * Registers the association class name, the Antecedent end with its composite extent
	 * instrumentation, and the Dependent end HITACHI_StorageVolume with its storage volume
	 * instrumentation; both instrumentations are looked up by fully qualified class name.
	 */
	protected ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation() {
		super(CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT, CCN_ANTECEDENT, "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeCompositeExtentInstrumentation"), "HITACHI_StorageVolume", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Returns the far endpoint of objectName. From a composite extent it yields the storage
	 * volume, and from a storage volume it yields the composite extent; both are built from the
	 * one DeviceNumber matching the source DeviceID.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			// A null assocName, or one naming another association, adds nothing but still ends
			// with iter.done().
			if ((null != assocName) && CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT.equalsIgnoreCase(assocName.getObjectName())) {
				// A null role or resultRole matches any role, and all comparisons ignore case; for
				// a composite extent source, a given role must be Antecedent and a given
				// resultRole Dependent.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName())) && ((null == resultRole) || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					// With shouldTestInst false, the existence lookup on the source object is
					// skipped.
					if ((!shouldTestInst) || (getReference1Instrumentation().instanceExists(objectName))) {
						final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if (null != deviceIDProp) {
							final String deviceID = (String)deviceIDProp.getValue();
							final RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							// This branch builds the volume without the AOU flag and SLUSE count
							// checks that the storage volume branch below applies.
							final DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
							if (isObjectPath) {
								iter.add(getReference2Instrumentation().generateObjectPath(objectName, deviceNum));
							} else {
								iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, deviceNum));
							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName())) && ((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName())) && ((!shouldTestInst) || (getReference2Instrumentation().instanceExists(objectName)))) {
					final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if (null != deviceIDProp) {
						final String deviceID = (String)deviceIDProp.getValue();
						final RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						final DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
						// Only an AOU volume with a nonzero SLUSE element count yields a composite
						// extent; for example, a found volume whose getSLUSEElmCount() is 0 adds
						// nothing.
						if (!((null == deviceNum) || (!deviceNum.isAOUVol()) || (deviceNum.getSLUSEElmCount() == 0))) {
							if (isObjectPath) {
								iter.add(getReference1Instrumentation().generateObjectPath(objectName, deviceNum));
							} else if (null != deviceNum) {
								iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, deviceNum));
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			// The iterator is closed with the error before the rethrow, so its consumer sees the
			// failure as well.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Non-WBEM failures, including runtime errors from the lookups, are reported as
			// CIM_ERR_FAILED with the cause kept.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); //$NON-NLS-1$
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when no exception was thrown.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * Lists association objects across all managed devices. DeviceNumber.getDNs is asked for each
	 * device's AOU volumes, and a Callback turns each one into output on a per-device iterator.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// One child iterator per device, with the list sized to the device count.
		final List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try {
			for (RMIObjectMapping device : devices) {
				final CustomCloseableIterator<?> deviceIter;
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				iterList.add(deviceIter);
				final Callback<DeviceNumber> callback = new Callback<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
				// getDNs hands its results to the callback instead of returning them; the short -1
				// and true arguments are passed through unchanged.
				DeviceNumber.getDNs(device.getRMIObject(), callback, (short) -1, true, VolumeTypeEnum.AOUVOL);
			}
			// The child iterators are merged into the caller's iterator only after getDNs has been
			// called for every device.
			ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we; 
		} catch (Throwable th) {
			if (null != iter) {
				final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); //$NON-NLS-1$
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// done() is skipped when the iterator is already closed, as happens after an error
			// above.
			if ((null != iter) && (!iter.isClosed())) {
				iter.done();
			}
		}
	}

	/**
	 * Builds the association instance for params[0], which must be a DeviceNumber; a null or empty
	 * params throws IllegalArgumentException. Both endpoint paths come from the same op and
	 * DeviceNumber, so the pair always shares one device.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, Object ... params) throws Exception {

		if ((null == params) || (params.length < 1)) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT); //$NON-NLS-1$
		}

		final DeviceNumber deviceNum = (DeviceNumber)params[0];

		final CIMObjectPath opCompLDev = getReference1Instrumentation().generateObjectPath(op, deviceNum);
		final CIMObjectPath opSV = getReference2Instrumentation().generateObjectPath(op, deviceNum);

		// Each key is a reference typed by its endpoint class name and flagged as a key;
		// generateObjectPath builds the same two keys, so the two methods must change together.
		final CIMProperty<?>[] keys = { new CIMProperty<CIMObjectPath>(
				getReference1PropertyName(),
				new CIMDataType(getReference1ClassName()),
				opCompLDev,
				true),
				new CIMProperty<CIMObjectPath>(
						getReference2PropertyName(),
						new CIMDataType(getReference2ClassName()),
						opSV,
						true) };
		// The association path reuses op's scheme, host, port, namespace and XML schema name, and
		// replaces only the class name and keys.
		final CIMObjectPath assocOP = new CIMObjectPath(
				op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT,
				keys,
				op.getXmlSchemaName());

		final CIMProperty<?>[] props = getProperties(keys);
		final CIMInstance ci = new CIMInstance(assocOP, props);
		// propertyList filters the finished instance after all properties, keys included, have
		// been built.
		return ci.filterProperties(propertyList);
	}

	/**
	 * Same argument rules and key construction as generateInstance, but it returns only the
	 * association path, without the extent properties.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... params) throws Exception {

		if ((null == params) || (params.length < 1)) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT); //$NON-NLS-1$
		}

		final DeviceNumber deviceNum = (DeviceNumber)params[0];

		final CIMObjectPath opCompLDev = getReference1Instrumentation().generateObjectPath(op, deviceNum);
		final CIMObjectPath opSV = getReference2Instrumentation().generateObjectPath(op, deviceNum);

		final CIMProperty<?>[] keys = { new CIMProperty<CIMObjectPath>(
				getReference1PropertyName(),
				new CIMDataType(getReference1ClassName()),
				opCompLDev,
				true),
				new CIMProperty<CIMObjectPath>(
						getReference2PropertyName(),
						new CIMDataType(getReference2ClassName()),
						opSV,
						true) };
		return new CIMObjectPath(
				op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT,
				keys,
				op.getXmlSchemaName());
	}

	/**
	 * Resolves a full association path back to its instance. It answers CIM_ERR_NOT_FOUND unless
	 * both references carry the same DeviceID on the same system with the expected class names,
	 * and the device is an AOU volume with SLUSE elements.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {

		try {
			// A missing Antecedent or Dependent key leaves a null here, which falls through to
			// NOT_FOUND.
			final CIMObjectPath opTPVolCompExt= (op.getKey(getReference1PropertyName()) != null) ? (CIMObjectPath)op.getKey(getReference1PropertyName()).getValue() : null;
			final CIMObjectPath opSV = (op.getKey(getReference2PropertyName()) != null) ? (CIMObjectPath)op.getKey(getReference2PropertyName()).getValue() : null; 
			if (!(null == opTPVolCompExt || null == opSV)) {
				// The managed device is looked up before the DeviceIDs are compared. An exception
				// from this lookup is therefore reported as CIM_ERR_FAILED, or rethrown as is when
				// it is a WBEMException, rather than as NOT_FOUND.
				final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opTPVolCompExt, "SystemName"); //$NON-NLS-1$
				final CIMProperty<?> propTPVolCompExtDeviceID = opTPVolCompExt.getKey("DeviceID");
				final String tpVolCompExtDeviceID = (null != propTPVolCompExtDeviceID) ? (String) propTPVolCompExtDeviceID.getValue() : null;
				final CIMProperty<?> propSVDeviceID = opSV.getKey("DeviceID");
				final String svDeviceID = (null != propSVDeviceID) ? (String) propSVDeviceID.getValue() : null;

				// For example, an Antecedent DeviceID of A with a Dependent DeviceID of B ends in
				// NOT_FOUND, as does a Dependent without a DeviceID key.
				if ((null != svDeviceID) && svDeviceID.equals(tpVolCompExtDeviceID)) {					
					
					final String tpVolCompExtCCName = (null != opTPVolCompExt.getKey("CreationClassName")) ? (String) opTPVolCompExt.getKey("CreationClassName").getValue() : null;
					final String tpVolCompExtSCCName = (null != opTPVolCompExt.getKey("SystemCreationClassName")) ? (String) opTPVolCompExt.getKey("SystemCreationClassName").getValue() : null;
					final String tpVolCompExtSysNameKeyVal = (null != opTPVolCompExt.getKey("SystemName")) ? (String) opTPVolCompExt.getKey("SystemName").getValue() : null;

					final String svCCName =  (null != opSV.getKey("CreationClassName")) ? (String) opSV.getKey("CreationClassName").getValue() : null;
					final String svSCCName = (null != opSV.getKey("SystemCreationClassName")) ? (String) opSV.getKey("SystemCreationClassName").getValue() : null;
					final String svSysNameKeyVal = (null != opSV.getKey("SystemName")) ? (String) opSV.getKey("SystemName").getValue() : null;

					// These comparisons are case-sensitive, unlike the class name checks in the
					// enumeration methods. Both SystemCreationClassName values must be
					// HITACHI_StorageSystem, and both SystemName values must match.
					if (null != tpVolCompExtCCName && tpVolCompExtCCName.equals(getReference1ClassName()) && null != tpVolCompExtSCCName && tpVolCompExtSCCName.equals("HITACHI_StorageSystem") && null != tpVolCompExtSysNameKeyVal && tpVolCompExtSysNameKeyVal.equals(svSysNameKeyVal)
							&& null != svCCName && svCCName.equals(getReference2ClassName()) && null != svSCCName && svSCCName.equals("HITACHI_StorageSystem")) {
						final DeviceNumber deviceNum = DeviceNumber.find(tpVolCompExtDeviceID, true, device.getRMIObject());
						if (!((null == deviceNum) || (!deviceNum.isAOUVol()) || (deviceNum.getSLUSEElmCount() == 0))) {
							// The instance is built from the request path op itself, so its
							// scheme, host, port and namespace carry into the result.
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, deviceNum);
						}
					}
				}
			} //else it is null or invalid, so does error handling for bad objectpath
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); //$NON-NLS-1$
		}	
		// Reached by every path that is rejected by the checks above.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString()); //$NON-NLS-1$
	}

	/**
	 * Key references come first, then StartingAddress, EndingAddress and OrderIndex as non-key
	 * properties set to fixed ProviderConstants values, whatever the device.
	 */
	protected CIMProperty<?>[] getProperties(CIMProperty<?>[] keys) throws WBEMException {

		final ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

		ProviderLibs.addKeysToProperties(keys, props);
		props.add(new CIMProperty<UnsignedInteger64>("StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty<UnsignedInteger64>("EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty<UnsignedInteger16>("OrderIndex", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false));	

		return props.toArray(new CIMProperty[props.size()]);
	}

	/**
	 * Builds the DeviceID search table for the storage volume end.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {

		final Hashtable<String,Object> hTable = new Hashtable<String,Object>();

		final String name = (null != objectName && (null != objectName.getKey("DeviceID"))) ? (String)objectName.getKey("DeviceID").getValue() : null;
		// Hashtable rejects null values, so a null objectName, or one without a DeviceID key,
		// makes put throw a NullPointerException.
		hTable.put("DeviceID", name);
		return hTable;
	}

	/**
	 * Returns the association objects that reference objectName in the given role, not the far
	 * endpoints; at most one per request, since only one DeviceNumber is resolved.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {

		try {

			if ((null != assocName) && (CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT.equalsIgnoreCase(assocName.getObjectName()))) {

				String deviceID = null;
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))) {
					// For a composite extent source the existence check always runs, while the
					// storage volume branch below skips it.
					if (getReference1Instrumentation().instanceExists(objectName)) {
						final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
						if (null != deviceIDProp) {
							deviceID = (String)deviceIDProp.getValue();
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))) {
					final CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
					if (null != deviceIDProp) {
						deviceID = (String)deviceIDProp.getValue();
					}
				}

				// deviceID stays null after a wrong class or role, a missing key, or a failed
				// existence check, and then nothing is added.
				if (null != deviceID) {
					final RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName"); //$NON-NLS-1$
					final DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
					if (!(null == deviceNum || !deviceNum.isAOUVol() || deviceNum.getSLUSEElmCount() == 0)) {
						if (isObjectPath) {
							// Uses this provider's own builders, with objectName as the base for
							// the location fields.
							iter.add(generateObjectPath(objectName, deviceNum));
						} else {
							iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, deviceNum));
						}
					}
				}
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); //$NON-NLS-1$
			// Only this method logs unexpected failures before reporting them to the iterator.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter) {
			iter.done();
		}
	}
}
