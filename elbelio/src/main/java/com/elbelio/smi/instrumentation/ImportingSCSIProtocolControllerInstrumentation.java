/*
 * Builds CIM object paths and instances for the importing SCSI protocol controller, one for each
 * managed storage system. enumerate resolves the devices from SystemName and the expected values.
 * For each device it emits a reference, a path or an instance, all built from the device's
 * RMIObjectCache. The controller's DeviceID is the fixed text CV_NAME, so controllers of different
 * systems differ only in SystemName, which comes from the cache's mapping container. getInstance
 * resolves the device from SystemName and answers only when the path rebuilt for that device
 * matches the request.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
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

/**
 * Reports one importing SCSI protocol controller per managed device: the controller through
 * which the array reaches its external (imported) storage. generateObjectPath and
 * generateInstance take the device's RMIObjectCache.
 */
public class ImportingSCSIProtocolControllerInstrumentation extends BaseInstrumentation {

	/**
	 * DeviceID, Name, Caption, Description and ElementName of the controller.
	 */
	private static final String CV_NAME = "Importing SCSI Protocol Controller";

	protected ImportingSCSIProtocolControllerInstrumentation() {
	}


	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// Called outside the try, so an exception here reaches the caller without iter being
		// closed or finished.
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

		try {
			// Each device gives one item; when refInfo is set, a reference is added whatever
			// isObjectPath says.
			for (RMIObjectMapping device : devices) {
				if (null != refInfo) {
					refInfo.addReference(iter, this.generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath) {
					iter.add(this.generateObjectPath(op, device.getRMIObject()));
				} else {
					iter.add(this.generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));
				}
			}
		} catch (Throwable th) {
			// Every throwable, a WBEMException included, is wrapped as CIM_ERR_FAILED with its
			// cause kept, then recorded on iter before iter is closed.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

			if (null != iter) {
				iter.setException(we);
				iter.close();
			}

			throw we;
		} finally {
			// done is skipped after a failure because the catch has already closed the iterator.
			if (null != iter && ! iter.isClosed()) {
				iter.done();
			}
		}
	}


	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object... args) throws Exception {
		// Building the path first also checks args, so the keys copied below come from the same
		// cache object.
		CIMObjectPath opInstance = this.generateObjectPath(op, args);

		// Keys are copied from the built path so the instance and its path agree; the state,
		// health, status and name values are the same for every controller.
		CIMProperty<?>[] props = new CIMProperty[] {
			opInstance.getKey("SystemName"),
			opInstance.getKey("SystemCreationClassName"),
			opInstance.getKey("CreationClassName"),
			opInstance.getKey("DeviceID"),
			new CIMProperty<String>("Name", CIMDataType.STRING_T, CV_NAME, false),
			new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
			new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
			new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
			new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
			new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants.getOpStatusDescription(2) }, false),
			new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, CV_NAME, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, CV_NAME, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, CV_NAME, false)
		};

		// Properties not named in propList are dropped from the returned instance.
		return new CIMInstance(opInstance, (CIMProperty[]) props).filterProperties(propList);
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		// Checks args against the one expected type, RMIObjectCache, before the cast below.
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, args, "HITACHI_ImportingSCSIProtocolController");

		RMIObjectCache rmiObj = (RMIObjectCache) args[0];

		// DeviceID is CV_NAME for every system, so SystemName is the only key that tells two
		// controllers apart.
		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, CV_NAME, true),
			new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_ImportingSCSIProtocolController", true),
			new CIMProperty<String>("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true),
			new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true)
		};

		// Scheme, host, port, namespace and XML schema name are copied from op, so op must not be
		// null.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_ImportingSCSIProtocolController", keys, op.getXmlSchemaName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// This lookup is outside the try, so a failure to resolve SystemName reaches the caller as
		// its own WBEMException.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

		try {
			// Rebuilding the path and comparing model paths rejects requests whose other keys
			// differ, such as a wrong DeviceID or CreationClassName.
			if (op.equalsModelPath(this.generateObjectPath(op, device.getRMIObject()))) {
				return this.generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
			}
		} catch (Throwable th) {
			// Errors while building the path or the instance become CIM_ERR_FAILED, carrying the
			// original cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Thrown outside the try, so a request that matches no controller is reported as not-found
		// and not wrapped as CIM_ERR_FAILED.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

}
