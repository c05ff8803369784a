/*
 * Answers CIM enumerate requests for the association between each thin provisioning pool and its
 * storage configuration capabilities. enumerate has the pool instrumentation (reference 1) list
 * all pools into a local iterator, as paths or as full instances depending on isObjectPath. The
 * chosen helper then resolves each entry's managed device and ThinPool of type AOU, builds the
 * capabilities path through the reference 2 instrumentation, and adds one association per found
 * pool to the caller's iterator. That iterator is finished with done() after a normal run, or is
 * given the exception and closed when anything fails.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public final class ElementConfigurationCapabilitiesThinProvisioningPoolInstrumentation extends BaseAssocInstrumentation {
	/**
	 * These class names, with the role names ManagedElement and Capabilities, are handed to the
	 * base constructor to describe the association and its two ends.
	 */
	private static final String CCN_HITACHI_ELEMENTCONFIGURATIONCAPABILITIESTHINPROVISIONINGPOOL = "HITACHI_ElementConfigurationCapabilitiesThinProvisioningPool";
	private static final String CCN_MANAGEDELEMENT = "HITACHI_ThinProvisioningPool";
	private static final String CCN_CAPABILITIES = "HITACHI_StorageConfigurationCapabilitiesOfThinProvisioningPool";

	protected ElementConfigurationCapabilitiesThinProvisioningPoolInstrumentation() {
		super(CCN_HITACHI_ELEMENTCONFIGURATIONCAPABILITIESTHINPROVISIONINGPOOL, CCN_MANAGEDELEMENT, "ManagedElement", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"), 
				CCN_CAPABILITIES,
				"Capabilities", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfThinProvisioningPoolInstrumentation"));
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// ObjectPath for Reference1 - ThinProvisioningPool
			// ObjectPath for Reference2 - StorageConfigurationCapabilities
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			// An empty mapping collection skips all listing; the caller still receives a
			// completed, empty iterator.
			if (!devices.isEmpty()) {
				if (isObjectPath) {	
					CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
					// A keyless path of the reference 1 class, built from op's scheme, host, port
					// and namespace, asks for every pool. The null propertyList requests complete
					// instances so that InstanceID is present.
					getReference1Instrumentation().enumerate(ant, new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), getReference1ClassName(), null), localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, expectedValues, refInfo);
					getObjPath(ant, localOnly, includeClassOrigin,continueOnError, op, iter);
				} else {
					CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
					getReference1Instrumentation().enumerate(ant, new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), getReference1ClassName(), null), localOnly, includeClassOrigin, null, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, expectedValues, refInfo);
					getInstance(ant, localOnly, includeClassOrigin,continueOnError, op, propertyList, iter);
				}
			}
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

	/** Reference1 - ThinPool,
	* Reference2 - StorageConfigurationCapabilitiesOfThinProvisioningPool
	* */
	private void getInstance(CustomCloseableIterator<CIMInstance> ants, 
						boolean localOnly, boolean includeClassOrigin, 
						boolean continueOnError, CIMObjectPath op, 
						String[] propertyList,CustomCloseableIterator<?> result) throws WBEMException {
		// Everything thrown inside the loop, including a NumberFormatException from the pool ID,
		// is wrapped as a CIM_ERR_FAILED WBEMException.
		try {
			while (ants.hasNext()) {
				CIMInstance antInst = ants.next();
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antInst.getObjectPath(), "InstanceID");
				
				// Construct ThinPool device object
				String instID = (String) antInst.getPropertyValue("InstanceID");
				// The segment that getEndString returns for ID_SEPERATOR_AS_CHAR must be a short.
				// A value of "3" selects AOU pool 3 of this device; anything non-numeric stops the
				// enumeration with an error.
				String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				final ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.AOU);
				
				if (pool != null) {
					// In instance mode the capabilities end is generated from op and the device's
					// RMI object.
					CIMObjectPath opDep = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
					CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(), opDep);
					if (ret != null) {
						result.add(ret);
					}
				} else {
					// Unresolved pool IDs are only logged, so one missing pool does not fail the
					// request.
					mLogger.info("Unable to find ThinPool that matches " + instID);
				}
			}
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	/**
	 * Path-mode twin of getInstance, reading InstanceID from the path keys. Its exceptions
	 * propagate unwrapped to enumerate, which converts them there.
	 */
	private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result) throws Exception{
		while (ants.hasNext()) {
			CIMObjectPath antObj = ants.next();
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antObj, "InstanceID");
			
			// Construct ThinPool device object
			String instID = (String) antObj.getKey("InstanceID").getValue();
			String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			final ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.AOU);
			
			if (pool != null) {
				// In path mode the capabilities end is generated from a StorageCapabilitiesIMPL
				// built from the found pool and the device's storage system name, not from the RMI
				// object used in instance mode.
				StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(pool, device.getStorageSystemName());
				CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, storageCapabilitiesIMPL);
				CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
				if (retOP != null) {
					result.add(retOP);
				}
			} else {
				mLogger.info("Unable to find ThinPool that matches " + instID);
			}
		}
	}		

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // The value comes from the InstanceID key and is null when objectName or that key is
        // missing; here it is stored under SystemName.
        final String sysName = ((null != objectName) && (null != objectName.getKey("InstanceID")))?((String)objectName.getKey("InstanceID").getValue()):null;
        hTable.put("SystemName", sysName);//Search by ObjectPath key InstanceID
        return hTable;
	}
	
	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Unlike reference 1, the capabilities end keeps the InstanceID key under its own name,
        // InstanceID.
        final String name = ((null != objectName) && (null != objectName.getKey("InstanceID")))?((String)objectName.getKey("InstanceID").getValue()):null;       
        hTable.put("InstanceID", name);//Search by ObjectPath key InstanceID
        return hTable;
	}

}
