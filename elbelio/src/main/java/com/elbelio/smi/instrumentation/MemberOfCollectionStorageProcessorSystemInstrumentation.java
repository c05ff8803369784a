/*
 * Serves the association between a redundancy set (the Collection end) and the storage processor
 * systems that belong to it (the Member end). Set-to-processor requests go to the processor system
 * instrumentation with expected values from getReference2SearchProperties, matching a processor
 * system's ElementName to the set's InstanceID. Processor-to-set requests find the device from the
 * processor system's Name key and generate that device's redundancy set. enumerate repeats the
 * set-to-processor delegation for every device into separate iterators and merges them. Errors are
 * recorded on the caller's iterator, which is then closed, and rethrown as WBEMException.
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

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class MemberOfCollectionStorageProcessorSystemInstrumentation extends BaseAssocInstrumentation
{


	/**
	 * Reference 1 is the redundancy set end with role Collection and reference 2 the storage
	 * processor system end with role Member; these role strings are the ones matched in the
	 * methods below.
	 */
	protected MemberOfCollectionStorageProcessorSystemInstrumentation() {
		super("HITACHI_MemberOfCollectionStorageProcessorSystem",
			  "HITACHI_RedundancySet",
			  "Collection",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.RedundancySetInstrumentation"),
			  "HITACHI_StorageProcessorSystem",
			  "Member",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"));
	}

	/**
	 * Returns far-end objects as paths or instances per isObjectPath; when the association name,
	 * the class of objectName, role or resultRole does not fit, or objectName does not exist, iter
	 * is ended empty with done().
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException
	{
		try {
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_MemberOfCollectionStorageProcessorSystem".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
					&& (null == role || role.equalsIgnoreCase("Collection"))
					&& (null == resultRole || resultRole.equalsIgnoreCase("Member"))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// Computed once and passed as the expected values of the processor system
						// enumeration, which receives the caller's iterator and options directly,
						// with a null ReferenceInfo.
						Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(objectName);
						getReference2Instrumentation().enumerate(iter,
																 objectName,
																 false,
																 includeClassOrigin,
																 propertyList,
																 filterQueryLanguage,
																 filterQuery,
																 continueOnError,
																 isObjectPath,
																 ref2SearchProps,
																 null);
						// The delegate now holds iter, so done() is not called here.
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						   && (null == role || role.equalsIgnoreCase("Member"))
						   && (null == resultRole || resultRole.equalsIgnoreCase("Collection"))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// The device is looked up from the processor system's Name key, and that
						// device's redundancy set is the only object added.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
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
			// Unchecked failures, including a NullPointerException from a null objectName, are
			// wrapped as CIM_ERR_FAILED so callers only see WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Lists every association instance by running, for each device, the set-to-processor
	 * delegation into its own iterator and merging all of them into iter.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,  boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
		throws WBEMException
	{
		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device: devices) {
                CustomCloseableIterator<?> deviceIter;
                // The per-device iterator's element type follows isObjectPath, the same flag later
                // passed to processMultipleIterators.
                if (isObjectPath) {
                    deviceIter = new CustomCloseableIterator<CIMObjectPath>();
                } else {
                    deviceIter = new CustomCloseableIterator<CIMInstance>();
                }
                iterList.add(deviceIter);
                // Path to this device's redundancy set; its InstanceID becomes the ElementName
                // filter below.
                CIMObjectPath opRedundancySet = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                CIMObjectPath opStorageProcessorSystem =
                        new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                op.getNamespace(), "HITACHI_StorageProcessorSystem", null);
                ReferenceInfo newRefInfo =
                        new ReferenceInfo(opRedundancySet, null, "Collection", "Member", localOnly, includeClassOrigin, propertyList,
                                isObjectPath, this);
                Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(opRedundancySet);
                // Every device writes into its own iterator, asking for object paths with class
                // origin, an empty property list and no filter. The caller's options ride in
                // newRefInfo.
                getReference2Instrumentation().enumerate(deviceIter, opStorageProcessorSystem, false, true, new String[0],
                        null, null, continueOnError, true, ref2SearchProps, newRefInfo);
			}
			// Merges the per-device results into the caller's iterator.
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

        // Reached only on success, because both catch blocks rethrow, so done() never follows
        // close() from the error path.
        if (null != iter) {
		    iter.done();
        }
	}

	
	/**
	 * Maps a processor system path to a search on the redundancy set side, with SystemName set to
	 * the processor system's Name. Example: Name "SP-0" gives {SystemName=SP-0}.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
        String sysName = null != opRef2 &&
                         null != opRef2.getKey("Name") ? (String)opRef2.getKey("Name").getValue() : null;
        ret.put("SystemName", sysName);
		return ret;
	}

	/**
	 * Example: a redundancy set path with InstanceID "RS1" gives {ElementName=RS1}.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		// processor systems are matched by the redundancy set's InstanceID as their ElementName
        String sysName = null != opRef1 &&
                         null != opRef1.getKey("InstanceID") ? (String)opRef1.getKey("InstanceID").getValue() : null;
        ret.put("ElementName", sysName);
		return ret;
	}


	/**
	 * Returns association objects for objectName, checking only role. From a redundancy set it
	 * delegates as enumerate does for one device, but writes straight into iter; from a processor
	 * system it builds the single association object here.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException
	{
		try {
			boolean needToCloseIter = true;
			if (null != assocName && "HITACHI_MemberOfCollectionStorageProcessorSystem".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_RedundancySet") && 
					(null == role || role.equalsIgnoreCase("Collection"))) {
					if (getReference1Instrumentation().instanceExists(objectName)) {
						CIMObjectPath opStorageProcessorSystem =
								new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(), "HITACHI_StorageProcessorSystem", null);
						// A full copy of the set path, keys and schema name included, goes into
						// the ReferenceInfo, while the processor system target is a keyless class
						// path.
						CIMObjectPath opRedundancySet =
								new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
		                // localOnly is fixed to false, while includeClassOrigin, propertyList and
		                // isObjectPath come from the caller.
		                ReferenceInfo newRefInfo =
		                        new ReferenceInfo(opRedundancySet, null, "Collection", "Member", false, includeClassOrigin, propertyList,
		                        		isObjectPath, this);
		                Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(opRedundancySet);
		                getReference2Instrumentation().enumerate(iter, opStorageProcessorSystem, false, true, new String[0],
		                        null, null, continueOnError, true, ref2SearchProps, newRefInfo);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageProcessorSystem") &&
						   (null == role || role.equalsIgnoreCase("Member"))) {
					if (getReference2Instrumentation().instanceExists(objectName)) {
						// Both ends are needed: the device's redundancy set path, generated here,
						// and a copy of the given processor system path.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMObjectPath opRedundancySet = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
						CIMObjectPath opStorageProcessorSystem =
								new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
						if (isObjectPath) {
							iter.add(generateObjectPath(objectName,
														opRedundancySet,
														opStorageProcessorSystem));
						} else {
							iter.add(generateInstance(objectName,
													  false,
													  includeClassOrigin,
													  propertyList,
													  opRedundancySet,
													  opStorageProcessorSystem));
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
			// Any other throwable is wrapped as CIM_ERR_FAILED, recorded on iter and rethrown,
			// matching the handling in the other methods.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
