/*
 * Publishes up to two power-supply entries per managed storage device: one for the DKC side and
 * one for the DKU side, each only when that side's status info is present, always DKC first.
 * enumerate walks the devices matched on SystemName and, for each present side, hands a path to
 * refInfo during association traversal or adds a path or a full instance to iter.
 * generateObjectPath builds the four-key path using the fixed side name as DeviceID, and
 * generateInstance reuses that path and maps the raw hardware status onto OperationalStatus.
 * getInstance serves a single path by rebuilding the expected path from its DeviceID and comparing
 * the two.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DKStatusInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class PowerSupplyInstrumentation extends BaseInstrumentation {
	private static final String CV_NAME_DKC = "DKC Power Supply";
	private static final String CV_NAME_DKU = "DKU Power Supply";


	protected PowerSupplyInstrumentation() {
	}


	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// Runs before the try, so if the device lookup throws, iter is neither given the exception
		// nor closed nor marked done.
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

		try {
			for (RMIObjectMapping device : devices) {
				DKStatusInfo dkInfo = DKStatusInfo.getDKStatusInfo(device.getRMIObject());

				// A non-null refInfo means an association is being resolved, so only paths are
				// produced and isObjectPath and the property list are not consulted.
				if (null != refInfo) {
					if (null != dkInfo.getDKCStatusInfo()) {
						CIMObjectPath retOP = this.generateObjectPath(op, CV_NAME_DKC, dkInfo);
						refInfo.addReference(iter, retOP);
					}

					if (null != dkInfo.getDKUStatusInfo()) {
						CIMObjectPath retOP = this.generateObjectPath(op, CV_NAME_DKU, dkInfo);
						refInfo.addReference(iter, retOP);
					}
				} else {
					if (isObjectPath) {
						if (null != dkInfo.getDKCStatusInfo()) {
							iter.add(this.generateObjectPath(op, CV_NAME_DKC, dkInfo));
						}

						if (null != dkInfo.getDKUStatusInfo()) {
							iter.add(this.generateObjectPath(op, CV_NAME_DKU, dkInfo));
						}
					} else {
						if (null != dkInfo.getDKCStatusInfo()) {
							iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, CV_NAME_DKC, dkInfo));
						}

						if (null != dkInfo.getDKUStatusInfo()) {
							iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, CV_NAME_DKU, dkInfo));
						}
					}
				}
			}
		} catch (Throwable th) {
			// Any failure, checked or not, reaches the caller as CIM_ERR_FAILED with the original
			// throwable attached as its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} finally {
			// After the catch has closed iter, isClosed() is true and done() is skipped; on
			// success every device has been added before iter is marked done.
			if (null != iter && ! iter.isClosed()) {
				iter.done();
			}
		}
	}


	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		// Built first because generateObjectPath checks that args are a String and a DKStatusInfo,
		// which guards the two casts that follow.
		CIMObjectPath opInstance = this.generateObjectPath(op, args);
		String cvPwrSupplyName = (String) args[0];
		DKStatusInfo dkInfo = (DKStatusInfo) args[1];
		UnsignedInteger16 cvStatus = null;
		String[] cvDescription = new String[1];
		int status = 1;

		// The name decides which side's status is read; any other name is rejected, so DeviceID
		// values are limited to these two strings.
		if (CV_NAME_DKC.equals(cvPwrSupplyName)) {
			if (null == dkInfo.getDKCStatusInfo()) {
				return null;
			}

			status = dkInfo.getDKCStatusInfo().getNDKCHWPS();
		} else if (CV_NAME_DKU.equals(cvPwrSupplyName)) {
			if (null == dkInfo.getDKUStatusInfo()) {
				return null;
			}

			status = dkInfo.getDKUStatusInfo().getNDKUHWPS();
		} else {
			throw new IllegalArgumentException("Invalid name passed in");
		}

		// Raw status 1 to 5 maps to the constants TWO, SIX, FIVE, FOUR and ELEVEN, paired with
		// getOpStatusDescription(2), (6), (5), (4) and (11); for example, a raw value of 3 gives
		// OperationalStatus {5}. On any other value, cvStatus and cvDescription[0] stay null and
		// are still placed in the instance.
		switch (status) {
			case 1:
				cvStatus = ProviderConstants.UINT16_TWO;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(2);
				break;
			case 2:
				cvStatus = ProviderConstants.UINT16_SIX;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(6);
				break;
			case 3:
				cvStatus = ProviderConstants.UINT16_FIVE;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(5);
				break;
			case 4:
				cvStatus = ProviderConstants.UINT16_FOUR;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(4);
				break;
			case 5:
				cvStatus = ProviderConstants.UINT16_ELEVEN;
				cvDescription[0] = ProviderConstants.getOpStatusDescription(11);
				break;
			default:
				mLogger.severe("Unexpected value battery status: " + status);
				break;
		}

		// Key values are copied from the generated path so that the instance and its path cannot
		// disagree; EnabledState, RequestedState, EnabledDefault and HealthState are fixed
		// constants whatever the status.
		CIMProperty<?>[] props = new CIMProperty[] {
			opInstance.getKey("SystemName"),
			opInstance.getKey("SystemCreationClassName"),
			opInstance.getKey("CreationClassName"),
			opInstance.getKey("DeviceID"),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, cvPwrSupplyName, false),
			new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
			new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
			new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
			new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { cvStatus }, false),
			new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, cvDescription, false),
			new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, cvPwrSupplyName, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, cvPwrSupplyName, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, cvPwrSupplyName, false)
		};

		// filterProperties trims the instance down to the requested property list.
		return new CIMInstance(opInstance, (CIMProperty[]) props).filterProperties(propList);
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { String.class, DKStatusInfo.class }, args, "HITACHI_PowerSupply");

		String value = (String) args[0];
		DKStatusInfo dkInfo = (DKStatusInfo) args[1];

		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, value, true),
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_PowerSupply", true),
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, RMIObjectMapping.getRMIObjectMapping(dkInfo.getSerialNumber()).getStorageSystemName(), true),
			new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true)
		};

		// Scheme, host, port, namespace and schema name are carried over from op; only the class
		// name and keys are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_PowerSupply", keys, op.getXmlSchemaName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// Resolved outside the try, so anything this lookup throws is passed on as is rather than
		// rewrapped as CIM_ERR_FAILED.
		RMIObjectMapping rmiMap = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

		try {
			CIMProperty<?> cpDeviceID;

			if (null != (cpDeviceID = op.getKey("DeviceID"))) {
				String cvDeviceID = (String) cpDeviceID.getValue();
				DKStatusInfo dkInfo = DKStatusInfo.getDKStatusInfo(rmiMap.getRMIObject());

				// equalsModelPath compares class and keys only, so a path whose SystemName or
				// class-name keys differ from the rebuilt one falls through to CIM_ERR_NOT_FOUND.
				if (op.equalsModelPath(this.generateObjectPath(op, cvDeviceID, dkInfo))) {
					return this.generateInstance(op, localOnly, includeClassOrigin, propertyList, cvDeviceID, dkInfo);
				}
			}
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
