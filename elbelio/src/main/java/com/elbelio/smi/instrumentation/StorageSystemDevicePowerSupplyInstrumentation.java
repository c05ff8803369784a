/*
 * Resolves single HITACHI_StorageSystemDevicePowerSupply association instances, each linking a
 * storage system (GroupComponent) to a power supply (PartComponent). It also builds the search
 * tables that tie the two sides together by system name. getInstance checks that both references
 * agree on the system name and that the power supply exists, then regenerates the storage-system
 * reference from its managed device.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Implements arrays associations - HITACHI_StorageSystem <=> HITACHI_PowerSupply
 */
public class StorageSystemDevicePowerSupplyInstrumentation extends BaseAssocInstrumentation {

	protected StorageSystemDevicePowerSupplyInstrumentation() {
		// Reference 1 is the storage system in the GroupComponent role and reference 2 is the
		// power supply in the PartComponent role; each side's instrumentation is looked up by its
		// class name.
		super("HITACHI_StorageSystemDevicePowerSupply", "HITACHI_StorageSystem", "GroupComponent", 
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_PowerSupply", "PartComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.PowerSupplyInstrumentation"));
	}
	
	/**
	 * Fails with CIM_ERR_NOT_FOUND for a path whose references are missing, lack a name key,
	 * disagree, or point at a power supply that cannot be found; Name "ABC" with SystemName "abc"
	 * matches, since case is ignored.
	 */
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {			
			String cpnStorageSystem = getReference1PropertyName();
			CIMObjectPath opStorageSystem  = (op.getKey(cpnStorageSystem) != null) ? (CIMObjectPath) op.getKey(cpnStorageSystem).getValue() : null;
			String cpnPowerSupply = getReference2PropertyName();
			CIMObjectPath opPowerSupply = (op.getKey(cpnPowerSupply) != null) ? (CIMObjectPath) op.getKey(cpnPowerSupply).getValue() : null;
					
			if (null != opPowerSupply && null != opStorageSystem) {
				String ssName	= (opStorageSystem.getKey("Name") != null && opStorageSystem.getKey("Name").getValue() != null) ? (String) opStorageSystem.getKey("Name").getValue() : null;
				if (null != ssName) {
					String ssNamePowerSupply = (opPowerSupply.getKey("SystemName") != null && opPowerSupply.getKey("SystemName").getValue() != null) ? (String) opPowerSupply.getKey("SystemName").getValue() : null;
					
					if (ssName.equalsIgnoreCase(ssNamePowerSupply)) {
						CIMInstance instPowerSupply = null;
						try {
							instPowerSupply = getReference2Instrumentation().getInstance(opPowerSupply, false, false, null);
						} catch (WBEMException we) {
							// Only a not-found lookup is swallowed, which leaves instPowerSupply
							// null so the method ends with its own NOT_FOUND naming op.
							if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
								throw we;
							}
						}
						if (null != instPowerSupply) {
							RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
							// The returned storage-system reference is regenerated from the device
							// mapped by its Name key rather than taken from the request.
							opStorageSystem    = this.getReference1Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, instPowerSupply.getObjectPath());
						}
					}
				}
			}
		}
		catch (WBEMException we) {
			// Rethrown as is so the Throwable handler below does not wrap it in CIM_ERR_FAILED.
			throw we;
		}
		catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());				
	}
	
	/**
	 * Get properties for reference 1
	 */
	public Hashtable<String, Object> getReference1SearchProperties(final CIMObjectPath opRef2) {
		final Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpSysName = opRef2.getKey("SystemName");
		if (null != cpSysName) {
			String sysName = (String) cpSysName.getValue();
			if (null != sysName) {
				ret.put("SystemName", sysName);
			}
		}
		return ret;
	}
	
	/**
	 * Get properties for reference 2
	 */
	public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath opRef1) {
		// Copies the storage system's Name into the power supply's SystemName key, e.g. Name "X"
		// gives {SystemName: "X"}; a missing or null Name gives an empty table.
		final Hashtable<String, Object> ret = new Hashtable<String, Object>();
		CIMProperty<?> cpName = opRef1.getKey("Name");
		if (null != cpName) {
			String name = (String) cpName.getValue();
			if (null != name) {
				ret.put("SystemName", name);
			}
		}
		return ret;
	}
}
