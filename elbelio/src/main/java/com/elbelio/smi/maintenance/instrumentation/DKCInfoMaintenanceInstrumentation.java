/*
 * Publishes a single DKC information maintenance instance for the storage system, keyed only by
 * the storage system instance ID. Unit counts come from a DKCInfo object, while power status,
 * configuration type, full serial number and the equipped DKC list are read on every call from the
 * embedded RMI object cache and MaintenanceUtils. enumerate and getInstance both build the
 * instance through generateInstance, and generateObjectPath supplies the key they share. Three of
 * the four lookups log their failures and leave their property null instead of failing the
 * instance.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.DKCInfo;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

public class DKCInfoMaintenanceInstrumentation extends BaseInstrumentation {

	/* Bit masks marking each DKC as equipped */
	private static final long DKC0_EQUIPED = 0x80000000L;
	private static final long DKC1_EQUIPED = 0x40000000L;
	
	public DKCInfoMaintenanceInstrumentation() {
	}

	/**
	 * On success emits exactly one entry, as there is one instance per storage system: a reference
	 * path, an object path, or an instance built from a freshly read DKCInfo. On failure the
	 * iterator receives the exception and is closed before it is rethrown, with non-WBEM
	 * throwables wrapped as CIM_ERR_FAILED.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, 
							boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, 
							String filterQuery, boolean continueOnError, boolean isObjectPath, 
							Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
													throws WBEMException {
		CIMObjectPath thisOP;
		
		try {
			if (null != refInfo) {
				thisOP = generateObjectPath(op);
				refInfo.addReference(iter, thisOP);
			} else {
				if (isObjectPath) {
					thisOP = generateObjectPath(op);
					iter.add(thisOP);
				} else {
					DKCInfo dkcInfo = DKCInfo.getDKCInfo();
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, dkcInfo));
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
	 * Expects a non-null DKCInfo as the first element of o; further elements are ignored. A null
	 * path returns null without logging. The CU and DKA counts are widened to uint64 through
	 * BigInteger.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath pOP, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {

		if ((null == o) || (o.length < 1) || (null == o[0])) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "HITACHI_DKCInfoMaintenance");
		}

		DKCInfo dkcInfo = (DKCInfo) o[0];
		CIMInstance ret = null;
		
		try {
			if (null != pOP) {
				RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping().getRMIObject();
				
				CIMObjectPath retOP = generateObjectPath(pOP);
				CIMProperty<?>[] keys = retOP.getKeys();
				String pwrStatus = getPowerStatus(rmiObj);
				String configType = getConfigType(rmiObj);
				String fullSerialNumber = getFullSerialNumber(rmiObj);
				// Unlike the three lookups above, this one catches nothing itself, so its failures
				// reach the catch blocks below and fail the whole instance.
				String[] equipedInfo = getDKCEquipedInfo();
				
				CIMProperty<?>[] props = { 
					keys[0],
					new CIMProperty<UnsignedInteger64>("MaxmumNumberOfCUs", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(dkcInfo.getNumberOfCUs())), false),
					new CIMProperty<UnsignedInteger64>("NumberOfDKAs", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(dkcInfo.getNumberOfDKAs())), false),
					new CIMProperty<String>("ConfigurationType", CIMDataType.STRING_T, configType, false),
					new CIMProperty<String>("PowerStatus", CIMDataType.STRING_T, pwrStatus, false),
					new CIMProperty<String>("FullSerialNumber", CIMDataType.STRING_T, fullSerialNumber, false),
					new CIMProperty<String[]>("EquipInfo", CIMDataType.STRING_ARRAY_T, equipedInfo, false)
				};
				
				ret = new CIMInstance(retOP, props).filterProperties(propList);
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
	 * Ignores o and returns a path whose InstanceID is the storage system instance ID itself, so
	 * every request maps to the same single key.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {
		CIMObjectPath ret = null;

		try {
			CIMProperty<?>[] keys = { 
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, MaintenanceUtils.createStorageSystemInstanceID(), true),
			};
			
			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
					op.getNamespace(), "HITACHI_DKCInfoMaintenance",
					keys, op.getXmlSchemaName());
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}

		return ret;
	}
	
	/**
	 * Domestic with VOS3 support gives "H", other domestic gives "A", overseas gives "PCM", and
	 * neither gives null. Any failure is logged and also yields null.
	 */
	private String getConfigType(RMIObjectCache rmiObj) {
		String ret = null;
		
		try {
			if (rmiObj.isDomestic()) {
				if (rmiObj.supportedVOS3()) {
					ret = "H";
				} else {
					ret = "A";
				}
			} else if (rmiObj.isOverSeas()) {
				ret = "PCM";
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "getConfigType: " + t, t);
		}
		
		return ret;
	}
	
	/**
	 * A non-negative value is tested against both masks, so 0xC0000000 gives ["DKC#0", "DKC#1"]
	 * and 0x40000000 gives ["DKC#1"]. A negative value is taken as a failure code, logged by its
	 * magnitude, and gives an empty array; the result is never null.
	 */
	private String[] getDKCEquipedInfo() throws WBEMException {
		List<String> retVals = new ArrayList<String>(2);
		
		long dkcEquip = MaintenanceUtils.getGetDKCEquipInfo();
		if (dkcEquip > -1) {
			if ((dkcEquip & DKC0_EQUIPED) == DKC0_EQUIPED) {
				retVals.add("DKC#0");
			}
	        if ((dkcEquip & DKC1_EQUIPED) == DKC1_EQUIPED) {
	            retVals.add("DKC#1");
	        }
		} else {
			mLogger.severe("dsvp_GetDKCEquipInfo failed with code: " + Math.abs(dkcEquip));
		}
		
		return retVals.toArray(new String[retVals.size()]);
	}
	
	/**
	 * RMI, lookup and any other failures are each logged and give null, so the instance still
	 * builds without a serial number.
	 */
	private String getFullSerialNumber(RMIObjectCache rmiObj) {
		String ret = null;
		
		try {
			Robj_interface_DISKgetSubsystemInfoEx sysInf = rmiObj.getSubsystemInfoEx();
			ret = sysInf.getStrDKCFullSerialNumber();
		} catch (RemoteException re) {
			mLogger.log(Level.SEVERE, "getFullSerialNumber: " + re, re);
		} catch (GetRmiException gre) {
			mLogger.log(Level.SEVERE, "getFullSerialNumber: " + gre.getErrMsgEn(), gre);
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "getFullSerialNumber: " + t, t);
		}
		
		return ret;
	}

	/**
	 * Matches only when the InstanceID equals the current storage system instance ID exactly; any
	 * other value, null included, gives CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			String cvInstanceID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;
			if (MaintenanceUtils.createStorageSystemInstanceID().equals(cvInstanceID)) {
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, DKCInfo.getDKCInfo());
			} else {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
		}
	}
	
	/**
	 * 10 gives "On", 30 gives "Off" and any other code gives "Wanting"; if the remote call fails
	 * the error is logged and null is returned.
	 */
	private String getPowerStatus(RMIObjectCache rmiObj) {
		String ret = null;
		
		try {
			int pwr = rmiObj.remotePowerSwitchStatus();
			
			switch (pwr) {
			case 10:
				ret = "On";
				break;
			case 30:
				ret = "Off";
				break;
			default:
				ret = "Wanting";
			}
		} catch (RemoteException re) {
			mLogger.log(Level.SEVERE, "remotePowerSwitchStatus: " + re, re);
		} catch (SANRmiException sre) {
			mLogger.log(Level.SEVERE, "remotePowerSwitchStatus: " + sre.getErrMsgEn(), sre);
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "remotePowerSwitchStatus: " + t, t);
		}
		
		return ret;
	}
}
