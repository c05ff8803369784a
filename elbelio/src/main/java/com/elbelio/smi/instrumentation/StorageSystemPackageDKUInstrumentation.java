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

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**************************************************************
 * This class is the instrumentation class for instances of
 * class type 'HITACHI_StorageSystemPackageDKU'.
 *
 * Type:          Association
 * Class Name:    HITACHI_StorageSystemPackageDKU
 * Description:   Storage systems contain chassis.
 *
 * Property Name: Dependent
 * Type:          reference HITACHI_StorageSystem
 * Description:   The storage system.
 *
 * Property Name: Antecedent
 * Type:          reference HITACHI_DKUChassis
 * Description:   The DKU chassis.
 *
 **************************************************************/
public class StorageSystemPackageDKUInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Constructor.
	 */
	protected StorageSystemPackageDKUInstrumentation()
	{
		// Same layout as the DKC association: reference 1 is the DKU chassis (Antecedent),
		// reference 2 the storage system (Dependent).
		super("HITACHI_StorageSystemPackageDKU",
			"HITACHI_DKUChassis", "Antecedent",
			BaseInstrumentation.getInstrumentationInstance(
			"com.elbelio.smi.instrumentation.DKUChassisInstrumentation"),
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
        if (null != assocName && 
            "HITACHI_StorageSystemPackageDKU".equalsIgnoreCase(assocName.getObjectName())) {
            // Storage system side: accepted only when role is null or Dependent, resultRole null
            // or Antecedent (ignoring case), and the system exists. All other cases, including an
            // unknown class, add nothing.
            if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
            		(null == role || role.equalsIgnoreCase("Dependent")) && 
            		(null == resultRole || resultRole.equalsIgnoreCase("Antecedent")) &&
                                getReference2Instrumentation().instanceExists(objectName)) {
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
                // Chassis are filtered by SystemName equal to the device's storage system name and
                // written straight into iter, since refInfo is null.
                getReference1Instrumentation().enumerate(iter, objectName, 
                		false, includeClassOrigin, propertyList, filterQueryLanguage, 
                		filterQuery, continueOnError, isObjectPath, createExpectedVals(device), null);
            } else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
            		(null == role || role.equalsIgnoreCase("Antecedent")) && 
            		(null == resultRole || resultRole.equalsIgnoreCase("Dependent")) && 
                                getReference1Instrumentation().instanceExists(objectName)) {
                // The reverse lookup finds the device from the chassis Tag key and adds its single
                // storage system.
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
      // The error path records the exception and closes the iterator instead of calling done(),
      // then rethrows.
      if (null != iter) {
          iter.setException(we);
          iter.close();
      }
			throw we;
		} catch (Throwable th) {
        // Non-WBEM failures become CIM_ERR_FAILED, keeping the original throwable as cause.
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
	private Hashtable<String, Object> createExpectedVals(RMIObjectMapping device) throws WBEMException {
		// A null storage system name makes Hashtable.put throw NullPointerException, which callers
		// report as CIM_ERR_FAILED.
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
			// One chassis enumeration per managed device, each into its own iterator, merged into
			// iter after the loop. An empty device collection yields an empty, completed result.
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
				// No keys: all DKU chassis are requested, and the SystemName expected value
				// restricts them to the current device.
				CIMObjectPath dkuOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                        op.getNamespace(), "HITACHI_DKUChassis", null);
				// The caller's output options are carried in newRefInfo, not in the fixed
				// arguments of the chassis enumeration below.
				ReferenceInfo newRefInfo = new ReferenceInfo(null,
        				ssOP, "Antecedent", "Dependent", localOnly,
        		        includeClassOrigin, propertyList, isObjectPath, this);
				getReference1Instrumentation().enumerate(deviceIter, dkuOP,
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

	@SuppressWarnings("null")
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
		String cpnStorageSystem = getReference2PropertyName();
        CIMObjectPath opStorageSystem = null != op.getKey(cpnStorageSystem) ? 
                                            (CIMObjectPath)op.getKey(cpnStorageSystem).getValue() : null;
		String cpnDKUChassis = getReference1PropertyName();
        CIMObjectPath opDKUChassis = null != op.getKey(cpnDKUChassis) ? 
                                            (CIMObjectPath)op.getKey(cpnDKUChassis).getValue() : null;
        // Both references must be present. If one is missing, or any check below fails,
        // CIM_ERR_NOT_FOUND is thrown without logging.
        if (null != opDKUChassis && null != opStorageSystem) {
        	String ssName = null != opStorageSystem.getKey("Name") && 
            	null != opStorageSystem.getKey("Name").getValue() ? 
            		(String)opStorageSystem.getKey("Name").getValue() : null;
        	// The tag is read only once the storage system Name is known. A missing tag gives a
        	// null prefix, and equalsIgnoreCase(null) is false, so that case also ends in
        	// CIM_ERR_NOT_FOUND.
        	if (null != ssName) {
            	String cvDKUChassisTag = null != opDKUChassis.getKey("Tag") && 
                	null != opDKUChassis.getKey("Tag").getValue() ? 
                		(String)opDKUChassis.getKey("Tag").getValue() : null;
                // The chassis tag is prefixed with the storage system name
                String ssNameDKU = (null != cvDKUChassisTag) ? 
                                    ProviderLibs.getAllButEndString(cvDKUChassisTag, ProviderConstants.ID_SEPERATOR_AS_CHAR) : null;
                if (ssName.equalsIgnoreCase(ssNameDKU)) {
                	// The device lookup comes before the chassis existence check here, so any
                	// exception from it is raised even for a chassis that does not exist.
                	RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");
                    if (getReference1Instrumentation().instanceExists(opDKUChassis)) {
                        // For the DKU chassis the device's RMI object is passed before the end
                        // part of the tag.
                        opDKUChassis = getReference1Instrumentation().generateObjectPath(opDKUChassis, device.getRMIObject(), ProviderLibs.getEndString(cvDKUChassisTag));
                        opStorageSystem = getReference2Instrumentation().generateObjectPath(opStorageSystem, device.getRMIObject());
                        return generateInstance(op, localOnly, includeClassOrigin, propertyList, opDKUChassis, opStorageSystem);
                    }
                }
        	}
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// WBEMExceptions pass through untouched so CIM_ERR_NOT_FOUND keeps its code.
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
            "HITACHI_StorageSystemPackageDKU".equalsIgnoreCase(assocName.getObjectName())) {
            // The source is matched by literal class name and role only; this method has no
            // resultRole.
            if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem") &&
    				(null == role || role.equalsIgnoreCase("Dependent")) &&
                                getReference2Instrumentation().instanceExists(objectName)) {
        		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
        		CIMObjectPath dkuOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                        objectName.getPort(), objectName.getNamespace(),
                        "HITACHI_DKUChassis", null,
                        objectName.getXmlSchemaName());
        		CIMObjectPath newObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
        				objectName.getPort(), objectName.getNamespace(),
        				objectName.getObjectName(), objectName.getKeys(),
        				objectName.getXmlSchemaName());
        		// newRefInfo pairs newObjectName, as the storage system end, with the
        		// Antecedent/Dependent roles and the caller's includeClassOrigin, propertyList and
        		// isObjectPath.
        		ReferenceInfo newRefInfo = new ReferenceInfo(null,
        				newObjectName, "Antecedent", "Dependent", false,
        		        includeClassOrigin, propertyList, isObjectPath, this);
        		getReference1Instrumentation().enumerate(iter, dkuOP,
        				false, true, new String[0], null, null,
        				continueOnError, true,
        				createExpectedVals(device),
        				newRefInfo);
        		// The chassis enumeration finishes the iterator
        		needToCloseIter = false;
            }
            else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_DKUChassis") &&
    				(null == role || role.equalsIgnoreCase("Antecedent")) &&
                                getReference1Instrumentation().instanceExists(objectName)) {
        		// A chassis source resolves its device through the Tag key and yields exactly one
        		// reference to its storage system.
        		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
        		CIMObjectPath newObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
        				objectName.getPort(), objectName.getNamespace(),
        				objectName.getObjectName(), objectName.getKeys(),
        				objectName.getXmlSchemaName()); 
        		CIMObjectPath ssOP = getReference2Instrumentation().generateObjectPath(newObjectName, device.getRMIObject());        		
            	if (isObjectPath) {
            		iter.add(generateObjectPath(newObjectName, newObjectName, ssOP));
                } else {
                	iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, newObjectName, ssOP));
                }
            }
      }
        // Skipped when the chassis enumeration has already finished the iterator. It runs inside
        // the try, so an exception from done() is still reported on the iterator.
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
