/*
 * Publishes battery-maintenance CIM instances, one per cluster numbered 1 to
 * DKxPowerSupplyAndBattery.MAX_BATTERY, built from a power supply and battery snapshot read
 * through MaintenanceUtils. enumerate walks every cluster index and, depending on the request,
 * feeds reference paths, object paths or full instances into the iterator. generateInstance and
 * getInstance both rely on generateObjectPath to build the key. The InstanceID key is the storage
 * system instance ID, a dot, then "Cluster" and the index. getInstance parses that same form back
 * into an index before reading a fresh snapshot.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.DKxPowerSupplyAndBattery;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class DKCBatteryMaintenanceInstrumentation extends BaseInstrumentation {
	
	/**
	 * Prefix joined to the 1-based cluster index in both the InstanceID key and the ClusterID
	 * property, e.g. index 2 gives "Cluster2"; getInstance strips it again when parsing.
	 */
	private static final String CLUSTER = "Cluster";
	
	public DKCBatteryMaintenanceInstrumentation() {
	}

	/**
	 * Emits one entry per cluster index from 1 to MAX_BATTERY: a reference path when refInfo is
	 * given, an object path when only paths are wanted, otherwise a full instance, and then marks
	 * the iterator done. On any failure the iterator is given the exception and closed before
	 * rethrowing, so its consumer sees the error; non-WBEM throwables are wrapped as
	 * CIM_ERR_FAILED.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, 
							boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, 
							String filterQuery, boolean continueOnError, boolean isObjectPath, 
							Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
													throws WBEMException {
		CIMObjectPath thisOP;
		
		try {
			// Get data
			DKxPowerSupplyAndBattery pwr = null;
			// pwr is read only by generateInstance, which this loop calls only when isObjectPath
			// is false, so leaving it null in path mode is never dereferenced.
			if (!isObjectPath) {
				// Need to minimise number of DSVP calls
				pwr = MaintenanceUtils.dsvp_GetPowerSupplyInfo();
			}
			
			for (int x = 0 ; x < DKxPowerSupplyAndBattery.MAX_BATTERY ; x++) {
				// Cluster numbers are 1-based and generateObjectPath rejects 0, so the loop
				// counter is shifted by one.
				Integer index = new Integer(x+1);
				if (null != refInfo) {
					thisOP = generateObjectPath(op, index);
					refInfo.addReference(iter, thisOP);
				} else {
					if (isObjectPath) {
						thisOP = generateObjectPath(op, index);
						iter.add(thisOP);
					} else {
						iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, index, pwr));
					}
				}
			}

			if (null != iter) {
				iter.done();
			}

			return;
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	/**
	 * Builds one cluster's instance; o must hold exactly two elements, the Integer cluster index
	 * (1 to MAX_BATTERY) and the DKxPowerSupplyAndBattery snapshot. A null path is logged and
	 * yields null rather than an exception. Non-WBEM failures, including a wrong element type,
	 * become CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {

		if ((null == o) || (o.length != 2)) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_DKCBatteryMaintenance");
		}

		CIMInstance ret = null;
		
		try {
			if (null != pOP) {
				CIMObjectPath retOP = generateObjectPath(pOP, o[0]);
				CIMProperty<?>[] keys = retOP.getKeys();
				int x = ((Integer) o[0]).intValue();
				if (x < 1 || x > DKxPowerSupplyAndBattery.MAX_BATTERY) {
					throw new WBEMException("Invalid ClusterID: " + o[0]);
				}

				// Switch to a 0-based position for the snapshot's per-cluster arrays: cluster 1
				// reads element 0 of getDkcBattery() and position 0 of each battery-life getter.
				x--;
				DKxPowerSupplyAndBattery pwr = (DKxPowerSupplyAndBattery) o[1];
				ArrayList<String> equipped = getBattaryInf(x, pwr.getDkcBattery());
				
				// keys[0] is the InstanceID key from generateObjectPath. An empty equipment list
				// is published as a null EquipmentInfo rather than an empty array, and the
				// finished instance is trimmed to propList by filterProperties.
				CIMProperty<?>[] props = { 
					keys[0],
					new CIMProperty<String>("ClusterID", CIMDataType.STRING_T, CLUSTER + ((Integer) o[0]).toString(), false),
					new CIMProperty<String[]>("EquipmentInfo", CIMDataType.STRING_ARRAY_T, equipped.isEmpty() ? null : equipped.toArray(new String[equipped.size()]), false),
					new CIMProperty("ValidFlag", CIMDataType.BOOLEAN_ARRAY_T, pwr.getBatteryLifeValid(x), false),
					new CIMProperty("SIMReportDay", CIMDataType.UINT16_ARRAY_T, pwr.getBatteryLifeSIMReportDay(x), false),
					new CIMProperty("UsedDay", CIMDataType.UINT16_ARRAY_T, pwr.getBatteryLifeUsedDay(x), false),
					new CIMProperty("InstallDay", CIMDataType.DATETIME_ARRAY_T, pwr.getBatteryLifeInstallDay(x), false),
				};
				
				ret = new CIMInstance(retOP, props).filterProperties(propList);
			} else {
				mLogger.severe("ObjectPath parameter is null");
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
		return ret;
	}

	/**
	 * Builds the key path for one cluster from a single Integer in o, keeping the scheme, host,
	 * port, namespace and schema of op. Example: index 1 gives an InstanceID of the storage system
	 * instance ID followed by ".Cluster1". An out-of-range index raises a WBEMException, which the
	 * catch below rewraps as CIM_ERR_FAILED.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {
		CIMObjectPath ret = null;

		if ((null == o) || (o.length != 1)) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_DKCBatteryMaintenance");
		}

		try {
			int val = ((Integer) o[0]).intValue();
			if (val < 1 || val > DKxPowerSupplyAndBattery.MAX_BATTERY) {
				throw new WBEMException("Invalid ClusterID: " + o[0]);
			}

			String instID = MaintenanceUtils.createStorageSystemInstanceID() + "." + CLUSTER + val;
			CIMProperty<?>[] keys = { 
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true),
			};
			
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
					op.getNamespace(), "HITACHI_DKCBatteryMaintenance",
					keys, op.getXmlSchemaName());
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}

		return ret;
	}
	
	/**
	 * Returns a new list copied from row x of the battery table with every null entry removed,
	 * since removeAll drops all matches; a null row gives an empty list. Example: {"A", null, "B"}
	 * gives [A, B].
	 */
	private ArrayList<String> getBattaryInf(int x, String[][] batteries) {
		ArrayList<String> batteryInf;
		if (batteries[x] == null) {
			batteryInf = new ArrayList<String>(0);
		} else {
			batteryInf = new ArrayList<String>(Arrays.asList(batteries[x]));
			List<String> nullList = Arrays.asList(new String[]{ null });
			batteryInf.removeAll(nullList);
		}
		return batteryInf;
	}

	/**
	 * Resolves a path back to one instance. The part from getAllButEndString must equal the
	 * current storage system instance ID, and the end part from getEndString must be "Cluster<n>"
	 * with n in 1..MAX_BATTERY. A mismatch anywhere ends in CIM_ERR_NOT_FOUND, while unexpected
	 * errors become CIM_ERR_FAILED. Each successful call reads a fresh snapshot.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			String cvInstanceID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;
			String storSysName = ProviderLibs.getAllButEndString(cvInstanceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			if (MaintenanceUtils.createStorageSystemInstanceID().equals(storSysName)) {
				String indexStr = ProviderLibs.getEndString(cvInstanceID);
				int index = -1;
				try {
					if (!indexStr.startsWith(CLUSTER)) {
						throw new NumberFormatException("Missing " + CLUSTER + " prefix: " + indexStr);
					}
					indexStr = indexStr.substring(CLUSTER.length());
					index = Integer.parseInt(indexStr);
				} catch (NumberFormatException nfe) {
					// index stays -1 here, so the range check below fails and the request falls
					// through to the not-found exception; e.g. "ClusterX" and "Battery1" both end
					// this way.
					mLogger.log(Level.SEVERE, "Unable to get index from InstanceID: " + cvInstanceID, nfe);
					// Force WBEMException to be thrown
				}
				
				if (index > 0 && index <= DKxPowerSupplyAndBattery.MAX_BATTERY) {
					DKxPowerSupplyAndBattery pwr = MaintenanceUtils.dsvp_GetPowerSupplyInfo();
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, new Integer(index), pwr);
				} else {
					mLogger.info("Battery index is invalid: " + index + ". Valid values are 1 - " + 2);
				}
			} else {
				mLogger.info("StorageSystem did not match, requested: " + storSysName + ", found: " + MaintenanceUtils.createStorageSystemInstanceID());
			}
			
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
	}
}
