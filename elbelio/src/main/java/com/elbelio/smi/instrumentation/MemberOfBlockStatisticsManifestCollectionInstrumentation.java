/*
 * Serves the association that links a block statistics manifest collection (the Collection end) to
 * the block statistics manifests in it (the Member end), answering associator, reference and full
 * enumeration requests. Collection-to-manifest requests are handed to the manifest
 * instrumentation's enumerate with expected values from getReference2SearchProperties, which set a
 * manifest's SystemName to the collection's InstanceID. Manifest-to-collection requests find the
 * device from the manifest's InstanceID key and generate that device's collection. On error each
 * method records the exception on the caller's iterator, closes it and rethrows. Otherwise the
 * iterator is ended with done(), except when it was handed to a delegate enumerate call.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class MemberOfBlockStatisticsManifestCollectionInstrumentation extends BaseAssocInstrumentation
{


	/**
	 * Reference 1 is the collection end with role Collection and reference 2 the manifest end with
	 * role Member; the role strings matched in the methods below are these same two.
	 */
	protected MemberOfBlockStatisticsManifestCollectionInstrumentation() {
		super("HITACHI_MemberOfBlockStatisticsManifestCollection",
			  "HITACHI_BlockStatisticsManifestCollection",
			  "Collection",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestCollectionInstrumentation"),
			  "HITACHI_BlockStatisticsManifest",
			  "Member",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.BlockStatisticsManifestInstrumentation"));
	}

	/**
	 * Returns the objects at the far end of the association from objectName, as paths or instances
	 * per isObjectPath. A null or different assocName, an objectName of neither end class, a role
	 * or resultRole naming the wrong end, or an objectName that does not exist all leave iter
	 * empty and just end it with done().
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException
	{
		try {
			// Set false once iter is given to the manifest enumerate call, so this method does not
			// call done() on an iterator the delegate now holds.
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_MemberOfBlockStatisticsManifestCollection".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
					&& (null == role || role.equalsIgnoreCase("Collection"))
					&& (null == resultRole || resultRole.equalsIgnoreCase("Member"))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// The collection path is the enumeration target, the caller's filter and
						// property options pass through unchanged, the expected values carry
						// SystemName equal to the collection's InstanceID, and refInfo is null.
						getReference2Instrumentation().enumerate(iter,
																 objectName,
																 false,
																 includeClassOrigin,
																 propertyList,
																 filterQueryLanguage,
																 filterQuery,
																 continueOnError,
																 isObjectPath,
																 getReference2SearchProperties(objectName),
																 null);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						   && (null == role || role.equalsIgnoreCase("Member"))
						   && (null == resultRole || resultRole.equalsIgnoreCase("Collection"))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// The manifest's InstanceID key identifies the device, and the collection
						// end is generated from that device's object, so at most one result is
						// added.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						if (isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						} else {
							iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
						}
					}
				}
			}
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
			// Any other throwable, such as a NullPointerException from a null objectName, is
			// wrapped as CIM_ERR_FAILED so the caller only ever receives a WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists the association across all devices: for each device it builds that device's collection
	 * path and asks the manifest instrumentation for matching manifests. It passes a ReferenceInfo
	 * holding the collection path, both roles, the caller's options and this association, then
	 * merges the per-device iterators into iter.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
		throws WBEMException
	{
        try {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            // One iterator per device, sized to the device count, so each device's results stay
            // apart until the merge.
            List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
            for (RMIObjectMapping device: devices) {
            	CustomCloseableIterator<?> deviceIter;
                // instance are returned from the following enumerate call
                if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo)) {
               		deviceIter = new CustomCloseableIterator<>();
                } else {
               		deviceIter = new CustomCloseableIterator<>();
                }
                iterList.add(deviceIter);
            	
                CIMObjectPath opRef1 = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                // Keyless manifest class path used as the enumeration target for this device.
                CIMObjectPath opRef2 =
                        new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                op.getNamespace(), "HITACHI_BlockStatisticsManifest", null);
                // The caller's localOnly, includeClassOrigin, propertyList and isObjectPath are
                // kept here, because the call below asks only for object paths with class origin,
                // an empty property list and no filter.
                ReferenceInfo newRefInfo =
                        new ReferenceInfo(opRef1, null, "Collection", "Member", localOnly, includeClassOrigin, propertyList,
                                isObjectPath, this);
                getReference2Instrumentation().enumerate(deviceIter, opRef2, false, true, new String[0],
                        null, null, continueOnError, true, getReference2SearchProperties(opRef1), newRefInfo);
                
            }
            // Merges the per-device iterators into iter, using the same flag test that chose how
            // each per-device iterator was created.
            ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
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
		} finally {
            // Runs after the catch blocks as well; there iter was already closed, so the isClosed
            // check keeps done() from following close() on the error path.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
	}

	
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		// Returns an empty table when the collection path lacks an InstanceID key or its value is
		// null; Hashtable rejects null values, so both checks are needed. Example: InstanceID
		// "abc" gives {SystemName=abc}.
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		// manifests are matched by the collection's InstanceID as their SystemName
		CIMProperty<?> cpInstID = opRef1.getKey("InstanceID");
		if (null != cpInstID) {
			String instID = (String)cpInstID.getValue();
			if (null != instID) {
				ret.put("SystemName", instID);
			}
		}
		return ret;
	}


	/**
	 * Returns association objects linking objectName to its counterparts. Only role is checked,
	 * since a reference request has no result role; an unmatched association, class or role, or an
	 * absent instance, leaves iter empty and ends it with done().
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException
	{
		try {
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_MemberOfBlockStatisticsManifestCollection".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_BlockStatisticsManifestCollection") && 
					(null == role || role.equalsIgnoreCase("Collection"))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// The manifest side is a keyless class path, while the collection path is
						// copied with its keys and schema name so the ReferenceInfo carries the
						// exact collection; localOnly is fixed to false.
						CIMObjectPath opRef2 =
								new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(), "HITACHI_BlockStatisticsManifest", null);
						CIMObjectPath opRef1 =
								new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
		                ReferenceInfo newRefInfo =
		                        new ReferenceInfo(opRef1, null, "Collection", "Member", false, includeClassOrigin, propertyList,
		                        		isObjectPath, this);
						// Search properties are taken from objectName rather than opRef1, which
						// holds the same keys, so the result is identical.
						getReference2Instrumentation().enumerate(iter,
																 opRef2,
																 false,
																 true,
																 new String[0],
																 null,
																 null,
																 continueOnError,
																 true,
																 getReference2SearchProperties(objectName),
																 newRefInfo);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_BlockStatisticsManifest") &&
						   (null == role || role.equalsIgnoreCase("Member"))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// From the manifest side the single association object is built here, from
						// the device's collection path and a copy of the manifest path, using this
						// class's own generators.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						CIMObjectPath opRef1 = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						CIMObjectPath opRef2 =
								new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
						if (isObjectPath) {
							iter.add(generateObjectPath(objectName,
														opRef1,
														opRef2));
						} else {
							iter.add(generateInstance(objectName,
													  false,
													  includeClassOrigin,
													  propertyList,
													  opRef1,
													  opRef2));
						}
					}
				}
			}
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
