/*
 * Provides the storage-system class, with one instance per managed device, named by that device's
 * storage-system name. enumerate picks devices through ProviderLibs.getManagedDevices and builds
 * each one with generateInstance. generateInstance first calls generateObjectPath for the two keys
 * and then adds fixed identity and status properties. getInstance resolves a single device from
 * the path's Name key and checks both keys before building it. When a ReferenceInfo is supplied,
 * enumerate hands each path to it instead of adding to the iterator.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageSystemInstrumentation extends BaseInstrumentation {
        
    /**
     * This is the description paired with the second OtherIdentifyingInfo entry.
     */
    private static final String CV_VENDORDISPLAYARRAYTYPESERIAL =
        "Vendor+Model+Serial";
    
    /**
     * Devices are selected from the path's Name key and from expectedValues looked up under
     * SystemName or Name. Each instance is built in full even when only its path is used.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        
        try {
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
                    op, "Name", expectedValues, new String[] {"SystemName", "Name"});
            for(RMIObjectMapping device : devices) {
                CIMInstance ci = generateInstance(op, localOnly,
                        includeClassOrigin, propertyList,
                        device.getRMIObject());
                
                // With refInfo, only the object path is passed on, and refInfo decides what goes
                // into iter.
                if(null != refInfo) {
                    refInfo.addReference(iter, ci.getObjectPath());
                } else {
                    if(isObjectPath) {
                        iter.add(ci.getObjectPath());
                    } else {
                        iter.add(ci);
                    }
                }
            }
        } catch (WBEMException we) {
            // On failure the iterator is closed with the error and the method exits by rethrowing,
            // so the done call after the try runs only on success.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        
        if(null != iter) iter.done();
    }

    /**
     * o[0] must be the device's RMIObjectCache. generateObjectPath runs first and passes o to
     * validateVARArgs before the cast below.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList, Object... o) throws WBEMException {
        
        CIMObjectPath retOP = generateObjectPath(op, o);
        RMIObjectCache rmiObj = (RMIObjectCache)o[0];
        
        try {
            RMIObjectMapping device = rmiObj.getSMISMappingContainer();
            
            String model = device.getModel();
            String serialNumber = device.getSerialNumber();
            
            String[] otherID = null;
            String[] otherIDDesc = null;
            // For every vendor-and-type value but one, both identity arrays are set; for that one
            // they stay null and both properties carry null. Both OtherIdentifyingInfo entries
            // hold the same text: with model M1 and serial 123, each is the fixed vendor prefix
            // followed by +M1+123.
            if(device.getVendorAndType() != RMIObjectMapping.VendorAndType.HP_R800) {
                otherID = new String[] {"HITACHI+" + model + "+" + serialNumber,
                        "HITACHI+" + model + "+" + serialNumber};

                otherIDDesc = new String[] {"T10 Target Name Type 1",
                        CV_VENDORDISPLAYARRAYTYPESERIAL};
            }
            // With storage-system name S1, value is StorageSystem:S1, and it is used for Caption,
            // Description and ElementName.
            StringBuilder caption = new StringBuilder("StorageSystem:");
            caption = caption.append(device.getStorageSystemName());
            String value = caption.toString();

            // keys[0] and keys[1] are CreationClassName and Name, in the order generateObjectPath
            // builds them.
            CIMProperty<?>[] keys = retOP.getKeys();
            CIMProperty<?>[] props = new CIMProperty[] {
                    keys[0],
                    keys[1],
                    new CIMProperty<String>("NameFormat",
                            CIMDataType.STRING_T, "Other", false),
                    new CIMProperty<String[]>("OtherIdentifyingInfo",
                            CIMDataType.STRING_ARRAY_T, otherID, false),
                    new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T,
                            otherIDDesc, false),
                    new CIMProperty<UnsignedInteger16[]>("Dedicated",
                            CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_THREE,
                            new UnsignedInteger16(15),
                            new UnsignedInteger16(21) }, false),
                    new CIMProperty<UnsignedInteger16>("EnabledState",
                            CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<UnsignedInteger16>("RequestedState",
                            CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
                    new CIMProperty<UnsignedInteger16>("EnabledDefault",
                            CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
                            CIMDataType.UINT16_ARRAY_T,
                            ProviderLibs.getStorageOpStatus(rmiObj), false),
                    new CIMProperty<String[]>("StatusDescriptions",
                            CIMDataType.STRING_ARRAY_T,
                            new String[] {ProviderConstants.getOpStatusDescription(
                                    ProviderConstants.OP_STATUS_INDEX.OK)}, false),
                    new CIMProperty<UnsignedInteger16>("HealthState",
                            CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<String>("Caption",
                            CIMDataType.STRING_T, value, false),
                    new CIMProperty<String>("Description",
                            CIMDataType.STRING_T, value, false),
                    new CIMProperty<String>("ElementName",
                            CIMDataType.STRING_T, value, false)
                    };
        
            // All properties are built first and then trimmed to propertyList by filterProperties.
            return new CIMInstance(retOP, props).filterProperties(propertyList);
            
        } catch(Throwable th) {
            // Every failure inside the try, a WBEMException included, is reported as
            // CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
    }

    /**
     * Builds the two-key path in the caller's scheme, host, port and namespace.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op,
            Object... o) throws WBEMException {
        ProviderLibs.validateVARArgs(new Class[] {RMIObjectCache.class},
                o, "HITACHI_StorageSystem");
        RMIObjectCache rmiObj = (RMIObjectCache)o[0];
                
        String name = null;
        // If the name can't be read, the error is dropped and the Name key is built with a null
        // value.
        try {
            name = rmiObj.getSMISMappingContainer().getStorageSystemName();
        } catch(Exception e) {}
        
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("CreationClassName",
                    CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
                new CIMProperty<String>("Name",
                        CIMDataType.STRING_T, name, true)
                };
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                op.getNamespace(), "HITACHI_StorageSystem", keys, op.getXmlSchemaName());
    }
    
    @Override
    public CIMInstance getInstance(CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {

        // The device lookup sits outside the try, so its errors reach the caller exactly as
        // thrown.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name");
        
        try {
            CIMProperty<?> cpCCN = op.getKey("CreationClassName"); 
            String ccName = (null != cpCCN) ? (String)cpCCN.getValue() : null;
            // CreationClassName matches ignoring case, but Name must equal the device's name
            // exactly, so a Name of abc against device name ABC ends in CIM_ERR_NOT_FOUND.
            if("HITACHI_StorageSystem".equalsIgnoreCase(ccName)) {
                String name = device.getStorageSystemName();
                CIMProperty<?> cpName = op.getKey("Name");
                String nameVal = (null != cpName) ? (String)cpName.getValue() : null;
                
                if((null != nameVal) && (nameVal.equals(name))) {
                    return generateInstance(op, localOnly, includeClassOrigin,
                            propertyList, device.getRMIObject());
                }
            }
            
        } catch(WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }
        
        // This is reached when either key is missing or doesn't match.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                op.toString());
    }
}
