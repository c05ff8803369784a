/*
 * Builds HITACHI_DKUChassis objects, one per DKU chassis location reported for a managed device.
 * Each chassis is identified by a Tag that DKCChassisInstrumentation.createTag makes from the
 * chassis ID, model and serial number. generateObjectPath turns that Tag into the key pair, and
 * generateInstance adds constant status and descriptive properties on top of those keys. enumerate
 * walks the chassis locations of every matching device, while getInstance decodes a Tag and checks
 * it against the device and its chassis list.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Provides HITACHI_DKUChassis objects.
 * 
 */
public class DKUChassisInstrumentation extends BaseInstrumentation {
	
    /**
     * Enumerates the DKU chassis of the managed devices, restricted to the expected "Tag" when one is given.
     * 
     * {@inheritDoc}
     * 
     * @see BaseInstrumentation#enumerate(CustomCloseableIterator, CIMObjectPath, boolean, boolean, String[], String,
     *      String, boolean, boolean, Hashtable, ReferenceInfo)
     */
    @Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
		// Devices are chosen by the expected Tag when the request carries one, with SystemName and
		// Tag passed as the key names.
		final List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues,
				new String [] {"SystemName", "Tag"});
		try {
			String expChassisID = null;
			final String expTag = (null != expectedValues) ? (String) expectedValues.get("Tag") : null;
			if (null != expTag) {
				// A Tag names one chassis of one device, so any device count other than one, such
				// as zero when no device matches, is logged and ends the request with an empty,
				// finished result.
				if (devices.size() != 1) {
					mLogger.log(Level.SEVERE, 
							"Tag, {0}, results in Insf. managed devices - {1}", new Object[] {expTag, devices.size()});
					iter.done();
					return;
				}
				// Only the chassis ID part of the expected Tag is kept for matching, because
				// getManagedDevices has already narrowed the device.
				expChassisID = ProviderLibs.getEndString(expTag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			}
			for (final RMIObjectMapping device : devices) {
				Iterator<String> iterDKUChassis = PDEVInfoEntry.getDKUChassisLocations(device.getSerialNumber());
				while (iterDKUChassis.hasNext()) {
					String chassisID = iterDKUChassis.next();
					// Without an expected Tag every chassis location is returned; with one, only
					// the location equal to its chassis ID.
					if (null == expChassisID || expChassisID.equals(chassisID)) {
						// When refInfo is set, only the chassis path is handed to
						// refInfo.addReference with the iterator, instead of adding a path or
						// instance directly.
						if (null != refInfo) {
				        	refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject(), chassisID));
						} else if (isObjectPath) {
				        	iter.add(generateObjectPath(op, device.getRMIObject(), chassisID));
						} else {
				        	iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject(),
				        			chassisID));
						}
					}
				}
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

    /**
     * @see BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean,
     *      java.lang.String[], Object...)
     */
    @Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList,
            Object... o) throws Exception {
        // The path is built first, outside the try, so argument validation runs before the casts
        // below and its exceptions are thrown unchanged, not wrapped in CIM_ERR_FAILED.
        CIMObjectPath retOP = generateObjectPath(op, o);
        RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        String dkuID = (String) o[1];
      	try {
	        String model = rmiObj.getSMISMappingContainer().getModel();
	        String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
	        String tag = DKCChassisInstrumentation.createTag(dkuID, model, serialNum);
	        
	        // keys[0] and keys[1] are CreationClassName and Tag, in the order generateObjectPath
	        // creates them.
	        final CIMProperty<?>[] keys = retOP.getKeys();
	        // Description, ElementName, Name and Caption all carry the Tag, while ChassisTypes,
	        // OperationalStatus, StatusDescriptions and HealthState hold the same constant values
	        // for every chassis.
	        final CIMProperty<?>[] retProps = new CIMProperty<?>[] {
	        		keys[0],
	        		keys[1],
        			new CIMProperty<UnsignedInteger16[]>("ChassisTypes",
        					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {new UnsignedInteger16(18)}, false),
	        		new CIMProperty<String>("Description", CIMDataType.STRING_T, tag, false),
	        		new CIMProperty<String>("ElementName", CIMDataType.STRING_T, tag, false),
	        		new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, 
	        				"HITACHI", false),
	        		new CIMProperty<String>("Model", CIMDataType.STRING_T, model, false),
	        		new CIMProperty<String>("SerialNumber", CIMDataType.STRING_T, serialNum, false),
	        		new CIMProperty<String>("Name", CIMDataType.STRING_T, tag, false),
	        		new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
	        				CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false),
	        		new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,	
	        				new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
					new CIMProperty<UnsignedInteger16>("HealthState", 
							CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
					new CIMProperty<String>("Caption", CIMDataType.STRING_T, tag, false)
		        };

	        CIMInstance retInstance = new CIMInstance(retOP, retProps);
	        // filterProperties trims the instance to the properties named in propList.
	        return retInstance.filterProperties(propList);
	    } catch (Throwable th) {
	        throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    }
    }

    /**
     * @see BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, Object...)
     */
    @Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        // validateVARArgs checks the varargs against the types RMIObjectCache and then String,
        // with the class name as context, before the casts below rely on them.
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class, String.class }, o, 
        		"HITACHI_DKUChassis");
        RMIObjectCache rmiObj = (RMIObjectCache) o[0];
        String dkuID = (String) o[1];
        
        String model = rmiObj.getSMISMappingContainer().getModel();
        String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
        String tag = DKCChassisInstrumentation.createTag(dkuID, model, serialNum);

        final CIMProperty<?>[] keys = new CIMProperty<?>[] {
        		new CIMProperty<String>("CreationClassName",	CIMDataType.STRING_T,
					"HITACHI_DKUChassis", true),
                new CIMProperty<String>("Tag", CIMDataType.STRING_T, tag, true)
            };
        // Scheme, host, port, namespace and XML schema name are copied from op, so the path stays
        // in the caller's namespace.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_DKUChassis", keys, op.getXmlSchemaName());
    }

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath,
	 *      boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, boolean localOnly,
			final boolean includeClassOrigin, final String[] propertyList) throws WBEMException {
        // The device is resolved from the Tag key before the try block, so anything that lookup
        // throws reaches the caller unwrapped.
        final RMIObjectMapping device = 
        	ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
        try {
            String ccName = (null != op.getKey("CreationClassName")) ?
                (String) op.getKey("CreationClassName").getValue() : null;
            String tagKeyValue = (null != op.getKey("Tag")) ?
            		(String) op.getKey("Tag").getValue() : null;
            if (null != ccName && ccName.equals("HITACHI_DKUChassis") &&
            		null != tagKeyValue) {
            	// decodeTag yields a storage system value in vals[0] and the chassis ID in
            	// vals[1]. The chassis must exist on the device, and vals[0] must equal the
            	// device's storage system name.
            	String [] vals = DKCChassisInstrumentation.decodeTag(tagKeyValue);
            	String ssKeyValue = vals[0];
            	String dkuID = vals[1];
            	if (PDEVInfoEntry.dkuChassExists(device.getSerialNumber(), dkuID)) {
					String ssName = device.getStorageSystemName();
					if ((null != ssKeyValue) && ssKeyValue.equals(ssName)) {
			            return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject(),
			            		dkuID);
					}
            	}
            }
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Every failed check, such as a wrong CreationClassName, a missing Tag, an unknown chassis
		// or a different storage system name, ends here as CIM_ERR_NOT_FOUND.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
		
}
