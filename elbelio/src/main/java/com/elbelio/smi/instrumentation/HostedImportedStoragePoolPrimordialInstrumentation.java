/*
 * Links each managed device's storage system (GroupComponent) to its imported primordial pool
 * (PartComponent), so each device yields exactly one pair. The constructor binds the two ends,
 * each with a class, a role and an instrumentation. Each request method finds the device behind an
 * object path through ProviderLibs and asks each end's instrumentation to build its path or
 * instance from that device's RMI object. The three iterator methods end by calling done; on error
 * they record the exception on the iterator, close it and rethrow.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedImportedStoragePoolPrimordialInstrumentation extends BaseAssocInstrumentation {
	/**
	 * The first triple (class, role, instrumentation) is the storage-system end and the second is
	 * the pool end. The methods below reach them through the reference-1 and reference-2 getters.
	 */
	protected HostedImportedStoragePoolPrimordialInstrumentation() {
		super("HITACHI_HostedImportedStoragePoolPrimordial", "HITACHI_StorageSystem", 
				"GroupComponent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
				"HITACHI_ImportedStoragePoolPrimordial", "PartComponent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportedStoragePoolPrimordialInstrumentation"));
	}

	/**
	 * Adds the object at the other end from objectName: a system yields its pool, and a pool
	 * yields its system. A wrong association name, a wrong class, a mismatched role or resultRole,
	 * or a missing source instance adds nothing, but done is still called, so the result is empty.
	 * resultClass and the filter arguments are not read.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if(null != assocName && "HITACHI_HostedImportedStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName())) {
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) && getReference1Instrumentation().instanceExists(objectName)) {
					// A storage-system path identifies its device by its Name key.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");		
					if(isObjectPath) 
						iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					else
						iter.add(getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
				} else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())) && getReference2Instrumentation().instanceExists(objectName)) {
					// A pool path identifies its device by its InstanceID key.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					if(isObjectPath)
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					else {
						iter.add(getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, device.getRMIObject()));
					}
				}
			}
			// A null iter is tolerated only when nothing matched, because the add calls above
			// dereference it.
			if(null != iter)
				iter.done();
		} catch(WBEMException we) {
			// The failure is recorded on the iterator and the iterator is closed before the
			// rethrow, so its reader sees the error as well as the caller.
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			// Any other throwable, such as a NullPointerException from an absent key, is wrapped
			// as CIM_ERR_FAILED and keeps the original as its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Emits one association per device mapping, with both ends generated from the same device:
	 * three mappings give three results, and none gives an empty, completed iterator.
	 * expectedValues, refInfo and the filters are unused.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			for(RMIObjectMapping device : devices) {
				CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath opHostedImportedStoragePoolPrimordial = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				
				if(isObjectPath) 
					iter.add(generateObjectPath(op, opStorageSystem, opHostedImportedStoragePoolPrimordial));
				else {
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opHostedImportedStoragePoolPrimordial));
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
			String cpnStorageSystem = getReference1PropertyName();
			// A missing reference key leaves the value null, which then falls through to
			// NOT_FOUND.
			CIMObjectPath opStorageSystem = (null != op.getKey(cpnStorageSystem) ? ((CIMObjectPath)op.getKey(cpnStorageSystem).getValue()) : null );
			String cpnImportedStoragePoolPrimordial = getReference2PropertyName();
			CIMObjectPath opHostedImportedStoragePoolPrimordial = (null != op.getKey(cpnImportedStoragePoolPrimordial) ? ((CIMObjectPath)op.getKey(cpnImportedStoragePoolPrimordial).getValue()) : null);
			if(null != opHostedImportedStoragePoolPrimordial && null != opStorageSystem) {
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageSystem, "Name");				
				String ssName = (null != opStorageSystem.getKey("Name") && null != opStorageSystem.getKey("Name").getValue() ? (String)opStorageSystem.getKey("Name").getValue() : null);
				String cvImportedStoragePoolPrimordial = (null != opHostedImportedStoragePoolPrimordial.getKey("InstanceID") && null != opHostedImportedStoragePoolPrimordial.getKey("InstanceID").getValue() ? (String)opHostedImportedStoragePoolPrimordial.getKey("InstanceID").getValue() : null);
				// This derived value, taken from the pool's InstanceID with the ID separator, is
				// compared with the system Name below.
				String importedStoragePoolPrimordialStorageSystemName = ProviderLibs.getAllButEndString(cvImportedStoragePoolPrimordial, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				
				// All three checks must hold: Name is present, the pool's derived name equals it,
				// and the device found by that Name reports the same name. For example, Name "A"
				// with a derived name "B" ends in NOT_FOUND.
				if(null != ssName && null != importedStoragePoolPrimordialStorageSystemName && ssName.equals(importedStoragePoolPrimordialStorageSystemName) && ssName.equals(device.getStorageSystemName())) {
					// Both references are regenerated from the device instead of reusing the paths
					// the caller supplied.
					opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());	
					opHostedImportedStoragePoolPrimordial = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, opStorageSystem, opHostedImportedStoragePoolPrimordial);
				} 
			} 
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// WBEMExceptions, including the NOT_FOUND above, pass through unchanged.
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if(null != assocName && "HITACHI_HostedImportedStoragePoolPrimordial".equalsIgnoreCase(assocName.getObjectName())) {
				boolean isObjectnameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()); 
				// Either end is accepted when its role matches (or role is null) and the instance
				// exists. Both ends are then rebuilt from one device, so the result is the same
				// whichever end was given.
				if((isObjectnameRef1 && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && getReference1Instrumentation().instanceExists(objectName)) || (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation().instanceExists(objectName))) {
					String prop2Examine = (isObjectnameRef1 ? "Name" : "InstanceID");
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);
					CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath opHostedImportedStoragePoolPrimordial = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					if(isObjectPath)
						iter.add(generateObjectPath(objectName, opStorageSystem, opHostedImportedStoragePoolPrimordial));						
					else
						iter.add(generateInstance(objectName, false, includeClassOrigin, propertyList, opStorageSystem, opHostedImportedStoragePoolPrimordial));
				}
			}
			if(null != iter)
				iter.done();
		} catch(WBEMException we) {
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
