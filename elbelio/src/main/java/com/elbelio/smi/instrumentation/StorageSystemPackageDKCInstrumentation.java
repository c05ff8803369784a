package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**************************************************************
 * This class is the instrumentation class for instances of
 * class type 'HITACHI_StorageSystemPackageDKC'.
 *
 * Type:          Association
 * Class Name:    HITACHI_StorageSystemPackageDKC
 * Description:   Storage systems contain chassis.
 *
 * Property Name: Dependent
 * Type:          reference HITACHI_StorageSystem
 * Description:   The storage system.
 *
 * Property Name: Antecedent
 * Type:          reference HITACHI_DKCChassis
 * Description:   The DKC chassis.
 *
 **************************************************************/
public class StorageSystemPackageDKCInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Constructor.
	 */
	protected StorageSystemPackageDKCInstrumentation()
	{
		super("HITACHI_StorageSystemPackageDKC",
			"HITACHI_DKCChassis", "Antecedent",
			BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.DKCChassisInstrumentation"),
			"HITACHI_StorageSystem", "Dependent",
			BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.StorageSystemInstrumentation"));
	}

	/**
	 * Enumerates the objects associated with the given source object.
	 *
	 * @param iter                   the custom closeable iterator
	 * @param assocName              The name of the association whose referenced objects are to be enumerated.
	 * @param objectName             The name of the source instance for which associated
	 *                               instances are enumerated.
	 * @param resultClass            The result class name; not used.
	 * @param role                   An optional string containing a Property name. If this
	 *                               parameter is not null, objects are returned only if
	 *                               objectName plays this role.
	 * @param includeClassOrigin     A boolean value indicating whether the ClassOrigin
	 *                               attribute should be present on all appropriate
	 *                               elements in the returned object.
	 * @param propertyList           An optional list of the properties to return.
	 * @param resultRole             An optional string containing a Property name. If this
	 *                               parameter is not null, objects are returned only if
	 *                               they play this role.
	 * @param filterQueryLanguage    The query language in which the filter parameter's value
	 *                               is expressed.
	 * @param filterQuery            The filter to apply to objects before returning them.
	 * @param isObjectPath           true to return object paths, false to return instances
	 * @throws WBEMException In case of any exception.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
		CIMObjectPath assocName, CIMObjectPath objectName,
		String resultClass, String role, String resultRole, 
		boolean includeClassOrigin, String[] propertyList, 
		String filterQueryLanguage, String filterQuery, 
		boolean continueOnError, boolean isObjectPath)
	throws WBEMException 
	{
		try {
        // A null or different association name adds nothing, but the iterator is still marked done
        // below, so the caller gets an empty result rather than an error.
        if (null != assocName && 
            "HITACHI_StorageSystemPackageDKC".equalsIgnoreCase(assocName.getObjectName())) {
            // Storage system as source: role must be null or Dependent, resultRole null or
            // Antecedent (ignoring case), and the system must exist; otherwise the chassis branch
            // is tried. A null objectName fails here and is reported as CIM_ERR_FAILED.
            if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
            		(null == role || role.equalsIgnoreCase("Dependent")) && 
            		(null == resultRole || resultRole.equalsIgnoreCase("Antecedent")) &&
                                getReference2Instrumentation().instanceExists(objectName)) {
                // The storage system's device is found through its Name key; the chassis branch
                // below uses the Tag key instead.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                // Chassis results are narrowed to those whose SystemName equals this device's
                // storage system name. No ReferenceInfo is passed, so the chassis instrumentation
                // writes into iter directly.
                getReference1Instrumentation().enumerate(iter, objectName, 
                		false, includeClassOrigin, propertyList, filterQueryLanguage, 
                		filterQuery, continueOnError, isObjectPath, createExpectedVals(device), null);
            } else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
            		(null == role || role.equalsIgnoreCase("Antecedent")) && 
            		(null == resultRole || resultRole.equalsIgnoreCase("Dependent")) && 
                                getReference1Instrumentation().instanceExists(objectName)) {
                // A chassis belongs to one storage system, so this branch adds a single entry.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
                if (isObjectPath) {
                	iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                } else {
                	iter.add(getReference2Instrumentation().generateInstance(objectName, 
                			false, includeClassOrigin, propertyList, device.getRMIObject()));
                }
            }
      }
		} catch (WBEMException we) {
        // On failure the exception is recorded on the iterator and it is closed before rethrowing.
        // done() is then never reached, so the consumer sees either completion or the error.
        if (null != iter) {
            iter.setException(we);
            iter.close();
        }
			throw we;
		} catch (Throwable th) {
        // Anything other than a WBEMException, including runtime exceptions, is reported as
        // CIM_ERR_FAILED with the original as cause.
        WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        if (null != iter) {
            iter.setException(we);
            iter.close();
        }
			throw we;
		}
		if (null != iter) {
      iter.done();
		}
	}

	/**
	 * Builds the expected SystemName value for the given device.
	 * @param device the managed device
	 * @return the expected values
	 * @throws WBEMException
	 */
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException
	{
		// Hashtable rejects null values, so a device without a storage system name throws
		// NullPointerException here, which callers report as CIM_ERR_FAILED.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("SystemName", device.getStorageSystemName());
		return ret;
	}
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, 
			CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, 
			String[] propertyList, String filterQueryLanguage, String filterQuery, 
			boolean continueOnError, boolean isObjectPath, 
			Hashtable<String, Object> expectedValues, 
			ReferenceInfo refInfo)
	throws WBEMException
	{
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
		try {
			// Every managed device contributes its chassis associations, each into its own
			// iterator, merged into iter after the loop. op supplies only scheme,
			// host, port and namespace; its class and keys are not consulted. With no devices
			// nothing is added and the iterator is only marked done.
			for (RMIObjectMapping device : devices) {
				// The delegate adds paths or instances as newRefInfo's isObjectPath says.
				CustomCloseableIterator<?> deviceIter;
				if (isObjectPath) {
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				} else {
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);
				CIMObjectPath ssOP = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				// A keyless class path asks for all chassis, and the SystemName expected value
				// limits them to this device.
				CIMObjectPath dkcOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                        op.getNamespace(), "HITACHI_DKCChassis", null);
				// The caller's localOnly, includeClassOrigin, propertyList and isObjectPath travel
				// in newRefInfo, with ssOP as the other end and the Antecedent/Dependent roles.
				// The direct arguments of the chassis enumeration below are fixed: object paths,
				// class origin, empty property list, no filter.
				ReferenceInfo newRefInfo = new ReferenceInfo(null,
        				ssOP, "Antecedent", "Dependent", localOnly,
        		        includeClassOrigin, propertyList, isObjectPath, this);
				getReference1Instrumentation().enumerate(deviceIter, dkcOP,
						false, true, new String[0], null, null,
						continueOnError, true, createExpectedVals(device), newRefInfo);
			}
			ProviderLibs.processMultipleIterators(iter, iterList, isObjectPath);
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
		if (null != iter) {
      iter.done();
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			String cpnStorageSystem = getReference2PropertyName();
            // Keys are read by the reference property names given to the constructor. A key value
            // that is not a CIMObjectPath throws ClassCastException, reported as CIM_ERR_FAILED.
            CIMObjectPath opStorageSystem = null != op.getKey(cpnStorageSystem) ? 
                                                (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
			String cpnDKCChassis = getReference1PropertyName();
            CIMObjectPath opDKCChassis = null != op.getKey(cpnDKCChassis) ? 
                                                (CIMObjectPath)op.getKey(cpnDKCChassis).getValue() : null;
            // Every failed check below logs at SEVERE and falls through to the CIM_ERR_NOT_FOUND
            // throw at the end.
            if (null != opDKCChassis && null != opStorageSystem) {
            	String ssName = null != opStorageSystem.getKey("Name") && 
                	null != opStorageSystem.getKey("Name").getValue() ? 
                		(String)opStorageSystem.getKey("Name").getValue() : null;
            	String cvDKCChassisTag = null != opDKCChassis.getKey("Tag") && 
                	null != opDKCChassis.getKey("Tag").getValue() ? 
                		(String)opDKCChassis.getKey("Tag").getValue() : null;
            	if (null != ssName && null != cvDKCChassisTag) {
                    // The chassis tag is prefixed with the storage system name
                    String ssNameDKC = (null != cvDKCChassisTag) ? 
                                        ProviderLibs.getAllButEndString(cvDKCChassisTag, ProviderConstants.ID_SEPERATOR_AS_CHAR) : null;
                    // The tag prefix from getAllButEndString must equal the storage system Name
                    // ignoring case, so a chassis is never paired here with another system.
                    if (ssName.equalsIgnoreCase(ssNameDKC)) {
                        if (getReference1Instrumentation().instanceExists(opDKCChassis)) {
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
                            // Only the part of the tag from getEndString is passed on to build the
                            // chassis path.
                            String tag = ProviderLibs.getEndString(cvDKCChassisTag);
                            // Both references are regenerated through their instrumentations from
                            // the device's RMI object, not returned as passed in.
                            opDKCChassis = getReference1Instrumentation().generateObjectPath(opDKCChassis, tag, device.getRMIObject());
                            opStorageSystem = getReference2Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
                            return generateInstance(op, localOnly, includeClassOrigin, propertyList, opDKCChassis, opStorageSystem);
                        }
                        mLogger.log(Level.SEVERE, "{0} does not exists", opDKCChassis);
                    } else {
                        mLogger.log(Level.SEVERE, "StorageSystem name {0} != DKCChassis atg {1}", new Object[] {ssName, ssNameDKC});
                    }
            	} else {
                    // Reports the first missing value: Name on the storage system path when ssName
                    // is null, otherwise Tag on the chassis path.
                    mLogger.log(Level.SEVERE, "Could not find {0} in property {1}", new Object[] {(null==ssName) ? "Name" : "Tag", (null==ssName) ? opStorageSystem : opDKCChassis});
            	}
            } else {
                mLogger.log(Level.SEVERE, "Passed in objectpath({0}) is missing a key.",op);
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// Rethrown unchanged so the CIM_ERR_NOT_FOUND above is not rewrapped as CIM_ERR_FAILED
			// by the next catch.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, 
			CIMObjectPath assocName, CIMObjectPath objectName,
			String role, boolean includeClassOrigin, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, 
			boolean continueOnError, boolean isObjectPath)
	throws WBEMException 
	{
		try {
			boolean needToCloseIter = true;
        if (null != assocName && 
            "HITACHI_StorageSystemPackageDKC".equalsIgnoreCase(assocName.getObjectName())) {
            // Unlike assocEnumerate, only role is checked, and the class names are compared as
            // literals.
            if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") &&
            		(null == role || role.equalsIgnoreCase("Dependent")) &&
                                getReference2Instrumentation().instanceExists(objectName)) {
            	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
        		CIMObjectPath dkcOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                        objectName.getPort(), objectName.getNamespace(),
                        "HITACHI_DKCChassis", null,
                        objectName.getXmlSchemaName());
        		CIMObjectPath newObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
        				objectName.getPort(), objectName.getNamespace(),
        				objectName.getObjectName(), objectName.getKeys(),
        				objectName.getXmlSchemaName());
        		// newRefInfo carries the storage system as the other end, with the caller's
        		// includeClassOrigin, propertyList and isObjectPath; localOnly is always false
        		// here.
        		ReferenceInfo newRefInfo = new ReferenceInfo(null,
        				newObjectName, "Antecedent", "Dependent", false,
        		        includeClassOrigin, propertyList, isObjectPath, this);
        		// As in enumerate, the chassis side is driven with object paths, class origin and
        		// an empty property list, filtered by SystemName; the caller's options come from
        		// newRefInfo.
        		getReference1Instrumentation().enumerate(iter, dkcOP,
        				false, true, new String[0], null, null,
        				continueOnError, true,
        				createExpectedVals(device),
        				newRefInfo);
        		// The chassis enumeration finishes the iterator
        		needToCloseIter = false;
            } else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_DKCChassis") &&
            		(null == role || role.equalsIgnoreCase("Antecedent")) &&
                                getReference1Instrumentation().instanceExists(objectName)) {
            	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
        		CIMObjectPath newObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
        				objectName.getPort(), objectName.getNamespace(),
        				objectName.getObjectName(), objectName.getKeys(),
        				objectName.getXmlSchemaName());        		
        		// The owning storage system is derived from the device found by the chassis Tag
        		// key, and exactly one reference is added.
        		CIMObjectPath ssOP = getReference2Instrumentation().generateObjectPath(newObjectName, device.getRMIObject());        		
            	if (isObjectPath) {
            		iter.add(generateObjectPath(newObjectName, newObjectName, ssOP));
                } else {
                	iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, newObjectName, ssOP));
                }
            }
      }
        // done() runs inside the try here, so an exception from it is also recorded on the
        // iterator and rethrown.
        if (null != iter && needToCloseIter) {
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
}
