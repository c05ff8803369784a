package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Association from HITACHI_StorageSystem (GroupComponent) to HITACHI_SCSIArbitraryLogicalUnit
 * (PartComponent).
 */
public class StorageSystemDeviceArbitraryLogicalUnitInstrumentation extends
		BaseAssocInstrumentation {

	protected StorageSystemDeviceArbitraryLogicalUnitInstrumentation() {
		super("HITACHI_StorageSystemDeviceArbitraryLogicalUnit",
				"HITACHI_StorageSystem", "GroupComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_SCSIArbitraryLogicalUnit", "PartComponent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIArbitraryLogicalUnitInstrumentation"));
	}

    /*
     * @param    op                Specified objectName pattern whose scheme,host,port and 
     *                             namespace has to be used for the object paths
     * @param    includeClassOrigin        Indicates whether ClassOrigin attribute should be present 
     *                                     on all appropriate elements of the returned objects. 
     * @param    propertyList               If not null and if includeClassOrigin is false, must be an array 
     *                                        of zero or more strings each of which defines the name of a 
     *                                        property to be included. If not null and if includeClassOrigin is true,
     *                                        must be an array of any number of lower-case strings. If being a non-
     *                                        empty array each string defines the name of a property to be included; if 
     *                                        an empty array,no properties are returned. If propertyList is an array of 
     *                                        length zero, no properties are returned. If propertyList contains non-existent
     *                                        properties with respect to the elements to be returned, these are ignored. 
     * @throws WBEMException Thrown when an error occurs.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
                          boolean localOnly, boolean includeClassOrigin, 
                          String propertyList[], String filterQueryLanguage,
                          String filterQuery, boolean continueOnError,
                          boolean isObjectPath, Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException {
        // For each managed device, asks the LU instrumentation for the LUs whose SystemName equals
        // that storage system's Name key. depOP keeps op's keys while switching the class to the
        // LU class. Role names come from the base getters here, not from literals.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        // Each device's LUs go into their own iterator, merged into iter after the loop.
        List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
        try {
            for(RMIObjectMapping device : devices) {
                // The delegate adds paths or instances as newRefInfo's isObjectPath says.
                CustomCloseableIterator<?> deviceIter;
                if (isObjectPath) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // generate the storage system object path for the device
                CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                // Create the expected enumerate object path 
                CIMObjectPath depOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), 
                                                        op.getNamespace(), getReference2ClassName(), op.getKeys(),
                                                        op.getXmlSchemaName());
                // The LU lookup runs with fixed options: paths only, an empty property list and no
                // filter. The caller's output options travel in newRefInfo.
                ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null, getReference1PropertyName(), getReference2PropertyName(),
                                                              localOnly, includeClassOrigin, propertyList, isObjectPath, this);                
                // Enumerate the corresponding dependent instances
                getReference2Instrumentation().enumerate(deviceIter, depOP, false, true, new String[0], null, 
                                                         null, continueOnError, true, getReference2SearchProperties(ssOP), newRefInfo);
            }
            ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) { 
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);    
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /*
     * Return an object instance from a particular namespace with specified CIMObjectPath
     * @param    op               The CIMObjectPath invoked.
     * @param    localOnly        If true, the set of properties in each returned 
     *                            instance may be limited to elements introduced
     *                            or overridden by the definition of the defining
     *                            CIM class or any of its ancestors; if false,all
     *                            properties defined for the instance must be 
     *                            supplied.
     * @param    includeClassOrigin        Indicates whether ClassOrigin attribute should be present 
     *                                     on all appropriate elements of the returned objects. 
     * @param    propertyList               If not null and if includeClassOrigin is false, must be an array 
     *                                        of zero or more strings each of which defines the name of a 
     *                                        property to be included. If not null and if includeClassOrigin is true,
     *                                        must be an array of any number of lower-case strings. If being a non-
     *                                        empty array each string defines the name of a property to be included; if 
     *                                        an empty array,no properties are returned. If propertyList is an array of 
     *                                        length zero, no properties are returned. If propertyList contains non-existent
     *                                        properties with respect to the elements to be returned, these are ignored. 
     * @throws WBEMException Thrown when an error occurs.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
                                   boolean includeClassOrigin, String propertyList[]) throws WBEMException {
        try {
            // Get StorageSystem object path and validate
            String cpnStorageSystem = getReference1PropertyName();
            CIMObjectPath opStorageSystem = (op.getKey(cpnStorageSystem) != null ) ?
                                                 (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
             // Get SCSIArbitraryLogicalUnit object path and validate
            String cpnSCSIArbitraryLU = getReference2PropertyName();
            CIMObjectPath opSCSIArbitraryLU = (op.getKey(cpnSCSIArbitraryLU) != null ) ?
                                                 (CIMObjectPath)op.getKey(cpnSCSIArbitraryLU).getValue() : null;

            // Both reference keys must hold object paths. A missing key ends in NOT_FOUND, and a
            // wrong type is reported as CIM_ERR_FAILED. The device is resolved from the
            // StorageSystem path before any name check, so it is consulted even when the request
            // later ends in NOT_FOUND.
            if(null != opSCSIArbitraryLU && null != opStorageSystem) {
                                // Get the corresponding RMIObjectMapping to construct the object path
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem,"Name");
              // Get the storage system 
              String ssName = (opStorageSystem.getKey("Name") != null &&
                              opStorageSystem.getKey("Name").getValue() != null) ? 
                               (String) opStorageSystem.getKey("Name").getValue() : null;
              
              if (null != ssName) { // Get components of HITACHI_SCSIArbitraryLogicalUnit
                  String ssNameSCSIArbitraryLU =
                            (opSCSIArbitraryLU.getKey("SystemName") != null && opSCSIArbitraryLU.getKey("SystemName").getValue() != null) ? 
                                    (String) opSCSIArbitraryLU.getKey("SystemName").getValue() : null;
                  // StorageSystem Name and LU SystemName compare case-insensitively, so "SS1"
                  // matches "ss1". A missing SystemName is null, which equalsIgnoreCase rejects.
                  if(ssName.equalsIgnoreCase(ssNameSCSIArbitraryLU)) {
                     // Get the instance of the SCSIArbitraryLogicalUnit
                     CIMInstance instSCSIArbitraryLU = null;
                     try {
                         // Only NOT_FOUND is absorbed, so an LU that does not exist ends in
                         // NOT_FOUND for the association path. Other errors propagate.
                         instSCSIArbitraryLU = getReference2Instrumentation().getInstance(opSCSIArbitraryLU, false, false, null);                       
                     } catch (WBEMException we) {
                         if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND)
                              throw we;
                     }
                     if (null != instSCSIArbitraryLU) {
                          // The StorageSystem reference in the result is regenerated from the
                          // device, replacing the path taken from op. The LU reference is the path
                          // returned by the lookup.
                          opStorageSystem = getReference1Instrumentation( ).generateObjectPath(opStorageSystem, device.getRMIObject( ));
                         return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem,                              
                                                instSCSIArbitraryLU.getObjectPath( ));
                    }
                  }
              }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) { 
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached whenever a key, name or instance check above fails.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
      }
    /*
     * Get a new hash table with search values for the reference1instrumentation
     * @param objectName The key object of the SCSIArbitraryLogicalUnit
     * @return hashtable
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath objectName) {

        // Get the property Name/value connection from the object path
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Maps an LU path to StorageSystem search values by copying its SystemName key under
        // "SystemName". Example: LU SystemName "SS1" gives {SystemName=SS1}.
        String sysName = objectName != null && objectName.getKey("SystemName") != null ? (String) objectName
                .getKey("SystemName").getValue()
                : null;
        hTable.put("SystemName", sysName);
        return hTable;
    }

    /**
     * Get a new hash table with search values for the
     * reference2instrumentation
     * 
     * @param objectName
     *            The key object of the StorageSystem
     * @return hashtable
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
            CIMObjectPath objectName) {
        // Get the property Name/value connection from the object path
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Maps a StorageSystem path to LU search values: its Name key becomes the SystemName to
        // match. Example: Name "SS1" gives {SystemName=SS1}, the same pairing getInstance checks.
        String name = objectName != null && objectName.getKey("Name") != null ? (String) objectName
                .getKey("Name").getValue()
                : null;
        hTable.put("SystemName", name);
        return hTable;
    }

}
