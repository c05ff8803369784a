/*
 * Answers CIM enumerate requests for the association between each snapshot pool and its storage
 * configuration capabilities. enumerate has the pool instrumentation (reference 1) list every pool
 * into a local iterator, either as paths or as full instances depending on isObjectPath.
 * getObjPath or getInstance then walks that list, finds each pool's managed device and its
 * ThinPool of type QS, asks the capabilities instrumentation (reference 2) for the matching path,
 * and adds one association per found pool to the caller's iterator. On success the caller's
 * iterator ends with done(); on failure it holds the exception and is closed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Association class, defines the association between StorageConfigurationCapabilities of SnapshotPool and SnapshotPool
 * 
 */
public final class ElementConfigurationCapabilitiesSnapshotPoolInstrumentation extends BaseAssocInstrumentation {
	protected ElementConfigurationCapabilitiesSnapshotPoolInstrumentation() {
		// Pairs the association class with its two ends: the SnapshotPool class under the role
		// ManagedElement and the capabilities class under the role Capabilities, each with the
		// instrumentation that produces its objects.
		super("HITACHI_ElementConfigurationCapabilitiesSnapshotPool", "HITACHI_SnapshotPool", "ManagedElement", BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"), "HITACHI_StorageConfigurationCapabilitiesOfSnapshotPool", "Capabilities",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageConfigurationCapabilitiesOfSnapshotPoolInstrumentation"));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// ObjectPath for Reference1 - SnapshotPool
			// ObjectPath for Reference2 - StorageConfigurationCapabilities
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			// With no managed device mappings nothing is listed, and the caller's iterator is only
			// marked done.
			if (!devices.isEmpty()) {
				if (isObjectPath) {	
					CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
					// The pools are listed through a keyless path of the reference 1 class on op's
					// scheme, host, port and namespace. propertyList is null so that whole
					// instances come back and InstanceID can be read.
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

	/**
	 * Any Exception in the loop, a bad pool ID included, is rethrown as a CIM_ERR_FAILED
	 * WBEMException, which enumerate passes on unchanged.
	 */
	private void getInstance(CustomCloseableIterator<CIMInstance> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, String[] propertyList,
			CustomCloseableIterator<?> result) throws WBEMException {
		try {
			while (ants.hasNext()) {
				CIMInstance antInst = ants.next();
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antInst.getObjectPath(), "InstanceID");
				
				// Construct ThinPool device object
				String instID = (String) antInst.getPropertyValue("InstanceID");
				// The InstanceID segment returned by getEndString must parse as a short. If it
				// yields "12", find looks up QS pool 12 on the device; a non-numeric segment makes
				// parseShort throw and ends the whole enumeration.
				String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.QS);
				
				// A pool ID that find cannot resolve is logged at info level and skipped, so the
				// remaining pools are still processed.
				if (pool != null) {
					CIMObjectPath opDep = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
					CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(), opDep);
					if (ret != null) {
						result.add(ret);
					}
				} else {
					mLogger.info("Unable to find Snapshot Pool that matches " + instID);
				}
			}
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	/**
	 * Path-only counterpart of getInstance: it reads InstanceID from the path's keys rather than
	 * from properties. Its exceptions are not wrapped here and reach enumerate's handlers
	 * directly.
	 */
	private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, boolean localOnly, boolean includeClassOrigin, boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result) throws Exception{
		while (ants.hasNext()) {
			CIMObjectPath antObj = ants.next();
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antObj, "InstanceID");
			
			// Construct ThinPool device object
			String instID = (String) antObj.getKey("InstanceID").getValue();
			String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.QS);
			
			if (pool != null) {
				CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
				if (retOP != null) {
					result.add(retOP);
				}
			} else {
				mLogger.info("Unable to find Snapshot Pool that matches " + instID);
			}
		}
	}		

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Only the InstanceID key of objectName is used, stored under the name SystemName. It is
        // null when objectName or that key is absent.
        final String sysName = ((null != objectName) && (null != objectName.getKey("InstanceID")))?((String)objectName.getKey("InstanceID").getValue()):null;
        hTable.put("SystemName", sysName); //Search by ObjectPath key InstanceID
        return hTable;
	}	
	
	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Same lookup for the capabilities end, also stored under SystemName.
        final String name = ((null != objectName) && (null != objectName.getKey("InstanceID")))?((String)objectName.getKey("InstanceID").getValue()):null;
        hTable.put("SystemName", name);
        return hTable;
	}


}
