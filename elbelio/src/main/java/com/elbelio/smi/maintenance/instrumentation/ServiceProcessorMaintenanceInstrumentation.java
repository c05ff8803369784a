/*
 * Serves the single HITACHI_ServiceProcessorMaintenance instance of the embedded storage system.
 * Its only key, InstanceID, is HITACHI_StorageSystem joined by
 * ProviderConstants.ID_SEPERATOR_AS_CHAR to the embedded system's name. As a result, enumerate
 * emits one result and getInstance succeeds only for that exact key. Properties combine the SVP
 * mode and type from MaintenanceUtils with the local network address and subnet mask of the
 * embedded subsystem info. Var-args are ignored throughout, and the callers here pass null.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.maintenance.common.MaintenanceUtils;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx2;

public class ServiceProcessorMaintenanceInstrumentation extends
		BaseInstrumentation {
		
	/**
	 * Resolves the embedded mapping on every call. Any failure in that lookup surfaces as
	 * CIM_ERR_FAILED with the cause attached.
	 */
	public static String createInstanceID() throws WBEMException {
		
		try {
			StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
			ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
	
			RMIObjectMapping rmiObjMap = RMIObjectMapping.getEmbeddedRMIObjectMapping();
			ret.append(rmiObjMap.getStorageSystemName());
			return ret.toString();
		} catch (Exception e) {
		  throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting instance ID: " + e, null, e);
		}
	}
	
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
			
		try {
			// refInfo takes precedence over isObjectPath. In every mode exactly one path or
			// instance is added before done().
			if (null != refInfo) {
				CIMObjectPath retOP = generateObjectPath(op, (Object[])null);
				refInfo.addReference(iter, retOP);
			} else if (isObjectPath) {
				iter.add(generateObjectPath(op, (Object[])null));
			} else {
				iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList,  (Object[])null));
			}
			
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath p, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {
			
		CIMInstance ret = null;

		try {
			CIMObjectPath op = generateObjectPath(p, o);
			CIMProperty<?>[] keys = op.getKeys();
			// Get the full array values
			String[] vals = MaintenanceUtils.getComputerSystemInfo();
			if (vals == null || vals.length != 2) {
				mLogger.severe("getComputerInfo failed to return proper values");
					vals = new String[2];
					vals[1] = null; 
					vals[0] = null;
			}
			// IPAddress and SubnetMask come from the embedded subsystem's local network fields,
			// independent of the path given in p.
			Robj_interface_DISKgetSubsystemInfoEx2 info = RMIObjectMapping.getEmbeddedRMIObjectMapping().getSubsystemInfo();
			CIMProperty<?>[] props = new CIMProperty[] { keys[0],				
					new CIMProperty<String>("SVPMode", CIMDataType.STRING_T, vals[0], false),
					new CIMProperty<String>("SVPType", CIMDataType.STRING_T, vals[1], false),
					new CIMProperty<String>("IPAddress", CIMDataType.STRING_T, info.getStrLocalNetworkAddress(), false),
					new CIMProperty<String>("SubnetMask", CIMDataType.STRING_T, info.getStrLocalNetworkSubnetMask(),  false) };
			
			ret = new CIMInstance(op, props).filterProperties(propList);

			return ret;
			
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {

		CIMObjectPath ret = null;

		try {
		  String instanceID = null;
		  // The key depends only on the embedded system, so every call yields the same key. Only
		  // scheme, host, port, namespace and schema name vary, copied from op.
		  instanceID = createInstanceID();

			CIMProperty<?>[] keys = new CIMProperty[] { new CIMProperty<String>(
					"InstanceID", CIMDataType.STRING_T, instanceID, true) };

			ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
					op.getNamespace(), "HITACHI_ServiceProcessorMaintenance",
					keys, op.getXmlSchemaName());

			return ret;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
			
		try {
			// Retrieve the values of each of the keys in the op object 
			// provided.
			String cvInstanceID = null != op.getKey("InstanceID") ? (String) op
					.getKey("InstanceID").getValue() : null;

			// A missing key is reported as CIM_ERR_FAILED, while a key that differs from this
			// system's ID is reported as CIM_ERR_NOT_FOUND.
			if (cvInstanceID == null) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Object does not contain InstanceID property: " + op);
			}

			String thisInstanceID = createInstanceID();
			if (!thisInstanceID.equals(cvInstanceID)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						"Could not find instance: " + op.toString());
			}

			return generateInstance(op, localOnly, includeClassOrigin,
					propertyList, (Object[]) null);
		} catch (WBEMException we) {
			// WBEMExceptions pass through unchanged so their status codes survive. Only other
			// throwables become CIM_ERR_FAILED.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
	}
}
