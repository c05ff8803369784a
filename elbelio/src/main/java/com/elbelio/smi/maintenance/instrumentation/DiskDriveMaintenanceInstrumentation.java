/*
 * Publishes the physical disk drives of managed storage systems as CIM maintenance instances, each
 * keyed by a single InstanceID string. createInstanceID builds that string from the system name
 * and the drive's RDEV and CDEV numbers, and parseInstanceID splits it back, so the two must stay
 * in step. enumerate walks each device returned by getManagedDevices and collects its drive
 * entries. It then passes each entry to generateObjectPath or generateInstance, depending on
 * whether references, paths or full instances were asked for. getInstance reverses the key: it
 * parses the InstanceID, finds the matching drive entry and rebuilds it through the same
 * generateInstance path.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class DiskDriveMaintenanceInstrumentation extends BaseInstrumentation {

	/**
	 * Builds prefix.systemName.RDEV.CDEV, taking the system name from the device mapping for the
	 * entry's serial number; for a system named A.B, RDEV 3 and CDEV 7 this yields prefix.A.B.3.7.
	 */
	public static String createInstanceID(PDEVInfoEntry pdevInfoEntry)
			throws Exception {

		StringBuilder ret = new StringBuilder("HITACHI_StorageSystem");
		ret.append(".");
		ret.append(RMIObjectMapping.getRMIObjectMapping(
				pdevInfoEntry.getSerialNumber()).getStorageSystemName());
		ret.append(".");
		ret.append(pdevInfoEntry.getRdev());
		ret.append(".");
		ret.append(pdevInfoEntry.getCdev());

		return ret.toString();
	}
	
	public static String[] parseInstanceID(String instanceID)
    {
        String[] ret = null;

        if (null != instanceID)
        {
            StringTokenizer tok = new StringTokenizer(instanceID, ".");
            int items = tok.countTokens();

            // Exactly five dot-separated tokens are accepted, so the system name must itself
            // contain exactly one dot; prefix.A.B.3.7 becomes {A.B, 3, 7}, and any other count
            // leaves ret null.
            if (items == 5)
            {
                tok.nextToken(); //Skip the first token as we know it is HITACHI_StorageSystem
                
                ret = new String[3];
                
                //Storage System Name
                ret[0] = tok.nextToken() + "." + tok.nextToken();
                
                // The two remaining tokens fill slot 1 (RDEV) and slot 2 (CDEV); the token count
                // checked above keeps index inside the array.
                int index = 1;
                while (tok.hasMoreElements())
                {
                    ret[index++] = tok.nextToken();
                }
            }
        }

        // A null or malformed ID is only logged here, so callers must handle the null return.
        if (null == ret)
        {
            mLogger.warning("Could not parse DiskDriveMaintenance instanceID: " + instanceID);
        }
        
        return ret;
    }


	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		try {

			// Devices are narrowed by any InstanceID in expectedValues, and each device's drive
			// entries are gathered into a list through the callback before any result is produced.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
					"InstanceID", expectedValues);

			for (RMIObjectMapping device : devices) {
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1,-1);
				
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback = null;
				PDEVInfoEntry pdev = null;
				// poll drains the list from the head, so each entry is emitted once and removed
				// from the list as it goes.
				while (null != (pdev = pdevs.poll())) {

					// A reference request takes priority over isObjectPath; only without refInfo
					// does that flag choose between bare paths and full instances.
					if (null != refInfo) {
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						refInfo.addReference(iter, retOP);
					} else if (isObjectPath) {
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						/* Add to iterator */
						iter.add(retOP);
					} else {

						iter.add(generateInstance(op, localOnly,
								includeClassOrigin, propertyList, pdev));

					}
				}

			}
		} catch (WBEMException we) {
			// Errors are stored on the iterator and the iterator is closed; they are not rethrown
			// from this method.
			iter.setException(we);
			iter.close();
		} catch (Throwable th) {

			WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					"Exception during enum operation: " + th, null, th);
			iter.setException(we);
			iter.close();

		} finally {
			// Runs on every exit, including after a close, and marks the iterator done unless it
			// already reports done.
			if (iter != null && !iter.isDone()) {
				iter.done();
			}
		}

	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {

		CIMObjectPath retOP = generateObjectPath(op, o);

		PDEVInfoEntry infoEntry = (PDEVInfoEntry) o[0];

		CIMInstance ret = null;

		try {

			// A negative FB4 or PG number is published as a property with a null value rather than
			// rejected.
			UnsignedInteger32 fb4 = (infoEntry.getFb4() < 0) ? null
					: new UnsignedInteger32(infoEntry.getFb4());
			UnsignedInteger32 pg = (infoEntry.getPg() < 0) ? null
					: new UnsignedInteger32(infoEntry.getPg());
			CIMProperty<?>[] keys = retOP.getKeys();

			// RDEV, CDEV and capacity go through unsigned constructors, so a negative value there
			// throws and surfaces below as CIM_ERR_FAILED.
			CIMProperty<?>[] props = new CIMProperty<?>[] {
					keys[0],
					new CIMProperty("RDEVNumber", CIMDataType.UINT32_T,
							new UnsignedInteger32(infoEntry.getRdev()), false),
					new CIMProperty("CDEVNumber", CIMDataType.UINT32_T,
							new UnsignedInteger32(infoEntry.getCdev()), false),
					new CIMProperty("HDDSerialNumber", CIMDataType.STRING_T,
							infoEntry.getHddSerial(), false),
					new CIMProperty("DriveType", CIMDataType.STRING_T,
							infoEntry.getDriveTypeString(), false),
					new CIMProperty("Capacity", CIMDataType.UINT64_T,
							new UnsignedInteger64(BigInteger.valueOf(infoEntry
									.getHddCapa())), false),
					new CIMProperty("FB4Number", CIMDataType.UINT32_T, fb4,
							false),
					new CIMProperty("PGNumber", CIMDataType.UINT32_T, pg, false),
					new CIMProperty("HDDLocation", CIMDataType.STRING_T,
							infoEntry.getHddLocation(), false), };

			// The full property set is built first, then filtered down to the requested propList.
			ret = new CIMInstance(retOP, props).filterProperties(propList);

		} catch (Throwable th) {

			// WBEMExceptions pass through unchanged; any other failure is wrapped as
			// CIM_ERR_FAILED with the cause attached.
			if (th instanceof WBEMException) {
				throw (WBEMException) th;
			}

			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}

		return ret;

	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {

		ProviderLibs.validateVARArgs(new Class[] { PDEVInfoEntry.class }, o,
				"HITACHI_DiskDriveMaintenance");

		PDEVInfoEntry infoEntry = (PDEVInfoEntry) o[0];

		// This key is what parseInstanceID and getInstance expect, so changing its format here
		// breaks lookups.
		String instID = createInstanceID(infoEntry);
		CIMProperty<?>[] keys = new CIMProperty[] { new CIMProperty<String>(
				"InstanceID", CIMDataType.STRING_T, instID, true), };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
				.getNamespace(), "HITACHI_DiskDriveMaintenance", keys, op
				.getXmlSchemaName());

	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		// A missing InstanceID key leaves cvInstID null and falls through to NOT_FOUND.
		String cvInstID = (null != op.getKey("InstanceID")) ? (String) op
				.getKey("InstanceID").getValue() : null;

		if (cvInstID != null) {
			
			// The device mapping is looked up from the value ProviderLibs extracts from the
			// InstanceID with a dot separator and index 2, before the ID is parsed.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(ProviderLibs.getSerialFromString(cvInstID,".",2));
			
			//Split the InstanceID into storage system name, RDEV and CDEV
	           String[] instIDValues = parseInstanceID(cvInstID);
	           
	           if (null != instIDValues)
	           {
	               // A bad number from parseInt or an unknown device ends in the NOT_FOUND thrown
	               // at the end; a lookup or generation failure is thrown.
	               try
	               {
			
					String ssName = instIDValues[0];
	
					// The parsed name must equal the mapped device's name, so an ID naming a
					// different system ends in NOT_FOUND.
					if (ssName.equals(device.getStorageSystemName())) {
						
						int rdev = Integer.parseInt(instIDValues[1]);
						int cdev = Integer.parseInt(instIDValues[2]);
	                     		
						// find takes the CDEV before the RDEV.
						PDEVInfoEntry infoEntry =	PDEVInfoEntry.find(device.getRMIObject(),cdev, rdev);
							
						if (null != infoEntry) {
							// A generation failure is rewrapped as CIM_ERR_FAILED, and the
							// WBEMException catch below lets it escape.
							try {
								CIMInstance ret = generateInstance(op, localOnly,
										includeClassOrigin, propertyList,infoEntry);
		                                    if (ret != null)
		                                    {
		                                        return ret;
		                                    }
								
							} catch (Exception e) {
								throw new WBEMException(
										WBEMException.CIM_ERR_FAILED,
										"Unable to generate PDEVCapacity instance",
										null, e);
							}
						}
					}
	               }
	               catch (WBEMException e){ throw e; }
	               catch (Exception e){}
	           }
	           else
	           {
	               mLogger.severe("Unable to determine RDEV number and CDEV number from InstanceID value: " + cvInstID);
	           }
	       }
		// Every path that neither returns an instance nor throws ends here.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
				"Unable to find an instance that matches: " + op);
	}
}
