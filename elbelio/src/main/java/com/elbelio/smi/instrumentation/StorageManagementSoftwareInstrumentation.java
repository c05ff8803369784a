package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageManagementSoftware Instrumentation
 * StorageManagementSoftware represents the provider software.
 */
public class StorageManagementSoftwareInstrumentation extends BaseInstrumentation {
	/**
	 * These values are the same for every device. Only InstanceID and the product name vary from
	 * one device to the next.
	 */
	private static final UnsignedInteger16[] CPV_CLASSIFICATIONS    = {ProviderConstants.UINT16_FIVE};
	private static final UnsignedInteger16 CPV_HEALTHSTATE          = ProviderConstants.UINT16_FIVE;
	private static final String CPV_INSTANCEID                      = "1";
	private static final String CPV_MANUFACTURER                    = "ExampleVendor";
	private static final UnsignedInteger16[] CPV_OPERATIONALSTATUS  = {ProviderConstants.UINT16_TWO};
	private static final String[] CPV_STATUSDESCRIPTIONS            = { "OK" };


	/**
	 * Returns the formatted instance ID.
	 * 
	 * @param rmiObj     The RMIObjectCache associated with this object.
	 * @throws WBEMException
	 */
	private String createInstanceID(RMIObjectCache rmiObj) throws WBEMException {
		// InstanceID is the device serial number, then the separator, then CPV_INSTANCEID. For
		// serial "12345" this gives "12345", the separator and "1". getInstance rebuilds this
		// string to match a requested key, so the two must stay in step.
		StringBuilder instID = new StringBuilder(rmiObj.getSMISMappingContainer().getSerialNumber());
		instID               = instID.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		instID               = instID.append(CPV_INSTANCEID);
		return instID.toString();
	}

	/**
	 * Generates an array of CIMInstances, and adds them to the result.
	 *
	 * @param it               The iterator to hold the result.(outparam)
	 * @param op               The CIMObjectPath from which to build the instance.
	 * @param localOnly        Control flag for if the returned values must only be local.
	 * @param includeClassOrigin Control flag for if the returned instances must contain class origins.
	 * @param propertyList     The list of property names to search against regardless of search value.
	 * @param filterQueryLanguage Filtering query language.
	 * @param filterQuery         Filtering query.
	 * @param continueOnError     A hint to the provider that if possible, it should continue to return data when an error occurs.
	 * @param isObjectPath        Control flag for if object paths must be enumerated.
	 * @param expectedValues     Hint for associations to reduce search set.
	 * @param refInfo			  Hint for the reference instrumentation.
	 * @throws WBEMException
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> it, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Initialize device instances.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);

			CIMInstance inst;
			// For each valid device generate the instance and add it to the iterator.
			for (RMIObjectMapping device : devices) {
				inst = this.generateInstance(op, localOnly, includeClassOrigin,
						propertyList, device.getRMIObject());
				// When a reference helper is given, each instance is handed to it instead of the
				// iterator, and isObjectPath is not consulted.
				if (null != refInfo) {
					refInfo.addReference(it, inst.getObjectPath());
				}
				else {
					// If isObjectPath, it should add just the object path into the iterator.
					if (true == isObjectPath) {
						it.add(inst.getObjectPath());
					}
					else {
						it.add(inst);
					}
				}
			}
		}
		catch (WBEMException we) {
			// The exception is attached and the iterator closed before rethrowing, so a consumer
			// reading the iterator sees the failure. done() below is reached only when the loop
			// finished without error.
			if (null != it) {
				// If there is any WBEMException set it in the iterator and close the iterator.
				it.setException(we);
				it.close();
			}
			throw we;
		}
		catch (Throwable th) {
			// Wrap any other exceptions that occur in a WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Anything other than WBEMException becomes CIM_ERR_FAILED, with the original kept as
			// the cause.
			if (null != it) {
				it.setException(we);
				it.close();
			}
			throw we;
		}
		if (null != it) {
			// If the iterator handed in, complete the iterator.
			// Otherwise it is up to the caller to mark the iterator as done.
			it.done();
		}
	}

	/**
	 * This method generates an instance.<br>
	 * 
	 * HITACHI_StorageManagementSoftware instance is generated with the following params.
	 * 
	 * @param op                 The CIMObjectPath to build the returned instance from.
	 * @param localOnly          Control flag for if the returned values must only be local.
	 * @param includeClassOrigin Control flag for if the returned instances must contain class origins.
	 * @param propertyList       The list of property names to search against regardless of search value.
	 * @param o                  The RMIObjectCache from which to build the instance.
	 * @return CIMInstance		The returned CIMInstance.
	 * @throws Exception
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, Object... o)
			throws Exception {
		// Building the path first also runs the argument check, and the cast of o[0] below relies
		// on it.
		CIMObjectPath newOP = generateObjectPath(op, o);

		RMIObjectCache rmiObj = (RMIObjectCache) o[0];
		
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

		// Key properties are taken from the generated path, so the instance and its path carry the
		// same InstanceID.
		props.addAll(Arrays.asList(newOP.getKeys()));
		
		props.add(new CIMProperty("VersionString", CIMDataType.STRING_T, "8.0.0", false));
		props.add(new CIMProperty("Manufacturer", CIMDataType.STRING_T, CPV_MANUFACTURER, false));
		props.add(new CIMProperty("Classifications", CIMDataType.UINT16_ARRAY_T, CPV_CLASSIFICATIONS, false));
		
		String name   = ProviderLibs.getProviderProductName(rmiObj.getSMISMappingContainer());
		props.add(new CIMProperty("Name", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, CPV_OPERATIONALSTATUS, false));
		props.add(new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, CPV_STATUSDESCRIPTIONS, false));
		props.add(new CIMProperty("HealthState", CIMDataType.UINT16_T, CPV_HEALTHSTATE, false));

		// The product name fills Name, Caption, Description and ElementName alike.
		props.add(new CIMProperty("Caption", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty("Description", CIMDataType.STRING_T, name, false));
		props.add(new CIMProperty("ElementName", CIMDataType.STRING_T, name, false));

		// Build the instance.
		CIMInstance ci = new CIMInstance(newOP, props.toArray(new CIMProperty<?>[props.size()]))
			.filterProperties(propertyList);

		return ci.filterProperties(propertyList);
	}

	/**
	 * This method generates an object path.<br>
	 * 
	 * HITACHI_StorageManagementSoftware op is generated with the following params.
	 * 
	 * @param op        The CIMObjectPath to build the returned instance from.
	 * @param o         The RMIObjectCache from which to build the instance.
	 * @return          Returns the CIMObjectPath.
	 * @throws WBEMException
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws WBEMException {
		// o is checked against a single RMIObjectCache entry before the cast below.
		ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, o, "HITACHI_StorageManagementSoftware");
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];

		String instID = this.createInstanceID(rmiObj);
		CIMProperty<?>[] keys = {
			new CIMProperty("InstanceID", CIMDataType.STRING_T, instID, true)
		};
		// Scheme, host, port, namespace and schema name come from the request. The class name and
		// keys are always replaced, so any keys already in op are not used.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_StorageManagementSoftware", keys, op.getXmlSchemaName());
	}

	/**
	 * This method gets a single instance from the Object Path.
	 * 
	 * @param op                 The CIMObjectPath to build the returned instance from.
	 * @param localOnly          Control flag for if the returned values must only be local.
	 * @param includeClassOrigin Control flag for if the returned instances must contain class origins.
	 * @param propertyList       The list of property names to search against regardless of search value.
	 * @return CIMInstance		 The resulting CIMInstance.
	 * @throws WBEMException
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		try {
			// Get the device from the InstanceID.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 0);
			CIMProperty<?> cpInstanceID = op.getKey("InstanceID");
			// A path without an InstanceID key skips generation and ends in CIM_ERR_NOT_FOUND.
			String cvInstanceID = (String) (null != cpInstanceID ? cpInstanceID.getValue() : null);
			// If we have a valid OP and valid RMIObject on the device attempt to generate an instance.
			if (null != cvInstanceID) {
				// Finding a device is not taken as a match on its own. The requested InstanceID
				// must equal the one this class builds for that device, otherwise the result is
				// CIM_ERR_NOT_FOUND.
				if (cvInstanceID.equals(createInstanceID(device.getRMIObject()))) {
					CIMInstance ci = this.generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());

					return ci.filterProperties(propertyList);
				}
			}
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable th) {
			// Same wrapping as in enumerate: CIM_ERR_FAILED with the original as cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
