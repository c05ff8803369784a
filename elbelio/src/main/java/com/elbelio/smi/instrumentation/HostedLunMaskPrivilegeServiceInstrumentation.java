/*
 * Associates each managed device's storage system (Antecedent) with its LUN-mask privilege service
 * (Dependent), so each device yields exactly one pair. The constructor binds the two ends, and
 * each request method finds the device behind an object path through ProviderLibs. It then asks
 * the end instrumentations to generate the paths or instances from that device's RMI object. The
 * service end is keyed by SystemName, which getInstance compares directly with the system's Name.
 * The iterator methods complete with done, or on failure set the exception, close the iterator and
 * rethrow.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * HITACHI_HostedLunMaskPrivilegeService
 * Antecedent = HITACHI_StorageSystem
 * Dependent = HITACHI_LunMaskPrivilegeService
 * 
 */
public class HostedLunMaskPrivilegeServiceInstrumentation extends BaseAssocInstrumentation
{
	protected HostedLunMaskPrivilegeServiceInstrumentation() {
		// The first triple (class, role, instrumentation) is the storage-system end and the second
		// is the service end. The reference-1 and reference-2 getters below read these.
		super(
			"HITACHI_HostedLunMaskPrivilegeService",
			"HITACHI_StorageSystem",
			"Antecedent", 
			BaseInstrumentation.getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
			"HITACHI_LunMaskPrivilegeService",
			"Dependent",
			BaseInstrumentation.getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.LunMaskPrivilegeServiceInstrumentation"));
	}

	/**
	 * Adds the partner of objectName: a system gives its privilege service, and a service gives
	 * its system. When nothing matches (another association, another class, the wrong role or
	 * resultRole, or an absent instance), the iterator is still completed empty. resultClass and
	 * the filters are not consulted.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role, String resultRole,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			if(null != assocName && "HITACHI_HostedLunMaskPrivilegeService".equalsIgnoreCase(assocName.getObjectName())) {
				if(	objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) 
							&& (null == role || role.equalsIgnoreCase(getReference1PropertyName())) 
							&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))
							&& getReference1Instrumentation().instanceExists(objectName)) {
						
						// The device behind a storage-system path is found by its Name key.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");		
						if(isObjectPath) 
							iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						else { 
							iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
						}			
				} else if(	objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
						&& getReference2Instrumentation().instanceExists(objectName)){
					
					// The device behind a service path is found by its SystemName key, which holds
					// the hosting system's name.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					
					if(isObjectPath)
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					else {
						iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
					}
				}
			}
			// add dereferences iter on a match, so a null iter only works when nothing was added.
			if(null != iter)
				iter.done();
		} catch(WBEMException we) {
			// Setting the exception before closing lets whoever reads the iterator see why it
			// ended, and the caller still gets the rethrown exception.
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			// Non-WBEM failures, such as a NullPointerException from an absent key, become
			// CIM_ERR_FAILED with the cause attached.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Produces one association per device mapping, with both references generated from that
	 * device, so the result count equals the mapping count. Zero mappings leave a completed, empty
	 * iterator. The filter, expectedValues and refInfo arguments are ignored.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			for(RMIObjectMapping device : devices) {
				CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath lmpsOP = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				
				if(isObjectPath) 
					iter.add(generateObjectPath(op, ssOP, lmpsOP));
				else {
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, ssOP, lmpsOP));
				}
			}
			if(null != iter)
				iter.done();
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

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		try {
			String ssPropName = getReference1PropertyName();
			// An absent Antecedent or Dependent key gives null here, which leads to NOT_FOUND
			// below rather than an exception.
			CIMObjectPath ssOP = (null != op.getKey(ssPropName) ? ((CIMObjectPath)op.getKey(ssPropName).getValue()) : null );
			
			String lmpsPropName = getReference2PropertyName();
			CIMObjectPath lmpsOP = (null != op.getKey(lmpsPropName) ? ((CIMObjectPath)op.getKey(lmpsPropName).getValue()) : null);
			if(null != lmpsOP && null != ssOP) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(ssOP, "Name");				
				String ssName = (null != ssOP.getKey("Name") && null != ssOP.getKey("Name").getValue() ? (String)ssOP.getKey("Name").getValue() : null);
				String lmpsSysName = (null != lmpsOP.getKey("SystemName") && null != lmpsOP.getKey("SystemName").getValue() ? (String)lmpsOP.getKey("SystemName").getValue() : null);
				
				// The instance exists only if Name is present, the service's SystemName equals it,
				// and the device found by that Name reports the same name. For example, Name "S1"
				// with SystemName "S2" ends in NOT_FOUND.
				if(null != ssName && null != lmpsSysName && ssName.equals(lmpsSysName) && ssName.equals(device.getStorageSystemName())) {
					// The references are regenerated from the device, so the returned instance
					// holds generated paths rather than the caller's keys.
					ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());	
					lmpsOP = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, ssOP, lmpsOP);
				} 
			} 
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// NOT_FOUND and any other WBEMException pass through unwrapped; only other throwables
			// are converted.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Adds the one association containing objectName, accepted from either end when its role
	 * matches (or role is null) and the instance exists. The device is looked up by Name for a
	 * system or SystemName for a service, and both ends come from that device.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if(null != assocName && "HITACHI_HostedLunMaskPrivilegeService".equalsIgnoreCase(assocName.getObjectName())) {
				boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
				
				if(	(isObjectNameRef1 
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName())) 
						&& getReference1Instrumentation().instanceExists(objectName))
					|| (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) 
							&& (null == role || role.equalsIgnoreCase(getReference2PropertyName())) 
							&& getReference2Instrumentation().instanceExists(objectName))) {
					
					String prop2Examine = (isObjectNameRef1 ? "Name" : "SystemName");
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
					CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath lmpsOP = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					if(isObjectPath) 
						iter.add(generateObjectPath(objectName, ssOP, lmpsOP));
					else {
						iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, ssOP, lmpsOP));
					}
				}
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
		// done sits after the try block, so only a run that did not throw reaches it; on error the
		// handlers have already closed the iterator and rethrown.
		if(null != iter)
			iter.done();
	}
}
