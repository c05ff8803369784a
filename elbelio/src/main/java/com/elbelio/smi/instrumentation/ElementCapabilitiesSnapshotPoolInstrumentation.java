/*
 * Builds associations between snapshot pools and their storage capabilities, starting from every
 * pool the snapshot pool instrumentation enumerates. For each pool path or instance, the device
 * and the pool number are read from its InstanceID, and the matching pool of type QS is looked up
 * on that device. A capabilities object made from that pool and the device's storage system name
 * supplies the other end. Pools that cannot be found are logged and skipped. Association and
 * reference queries go to the base class, which this file shapes only through the two
 * search-property overrides.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageCapabilitiesIMPL;
import com.elbelio.smi.common.ThinPool;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public final class ElementCapabilitiesSnapshotPoolInstrumentation extends  BaseAssocInstrumentation{

	/**
	 * Reference 1 is the snapshot pool end under role ManagedElement and reference 2 is the
	 * capabilities end under role Capabilities.
	 */
	protected ElementCapabilitiesSnapshotPoolInstrumentation() {
		super(
				"HITACHI_ElementCapabilitiesSnapshotPool",
				"HITACHI_SnapshotPool",
				"ManagedElement",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"),
				"HITACHI_StorageCapabilitiesOfSnapshotPool",
				"Capabilities",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfSnapshotPoolInstrumentation"));
	}
	
	
	/**
	 * Enumerates all snapshot pools into a private iterator, then turns each pool into an
	 * association; the path and instance forms differ only in that iterator's element type and the
	 * helper that reads it. The nested request uses a path with the pool class name and no keys,
	 * and passes a null property list, so no property filter is applied to the pools the helpers
	 * read.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath ref, boolean localOnly, boolean includeClassOrigin, 
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			if(isObjectPath){
				CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
				getReference1Instrumentation().enumerate(ant,
						new CIMObjectPath(ref.getScheme(), ref.getHost(), ref.getPort(), ref.getNamespace(), 
								getReference1ClassName(), null), localOnly,	includeClassOrigin, null, 
								filterQueryLanguage, filterQuery, continueOnError, isObjectPath, expectedValues, refInfo);
				// getObjPath declares Exception, so anything it throws other than a WBEMException
				// is wrapped by the Throwable branch below.
				getObjPath(ant, localOnly, includeClassOrigin, continueOnError, ref, iter);
			}
			else {
				CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
				getReference1Instrumentation().enumerate(ant, 
						new CIMObjectPath(ref.getScheme(), ref.getHost(), ref.getPort(), ref.getNamespace(),
								getReference1ClassName(), null), localOnly, includeClassOrigin, null, 
								filterQueryLanguage, filterQuery, continueOnError, isObjectPath, 
								expectedValues, refInfo);
				getInstance(ant, localOnly, includeClassOrigin, continueOnError, ref, propertyList, iter);
			}
			// done() is called only after every pool has been converted; a missing pool is merely
			// logged, but an exception from any pool aborts the whole enumeration.
			if(null!=iter) iter.done();
		}
		catch(WBEMException we) {
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Converts pool instances into association instances and adds them to result. Any Exception, a
	 * WBEMException from the end instrumentations included, is rewrapped as CIM_ERR_FAILED, so its
	 * original error code is replaced and the first failure stops the loop.
	 */
	private void getInstance(CustomCloseableIterator<CIMInstance> ants, boolean localOnly, boolean includeClassOrigin, 
			boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result) throws WBEMException {
		try {
			while(ants.hasNext()) {
				CIMInstance antInst  = ants.next();
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antInst.getObjectPath(), "InstanceID");
				String instID = (String)antInst.getPropertyValue("InstanceID");
				// poolID is the trailing piece of InstanceID that getEndString returns for the
				// separator char, and it must parse as a short: a piece such as 12 gives pool 12,
				// while 40000 or a non-numeric piece throws NumberFormatException and ends the
				// enumeration.
				String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				// Only pools of type QS are matched; a null result means the device has no such
				// pool with that number.
				ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.QS);
				if(pool!=null){
					StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(pool, device.getStorageSystemName());
					CIMObjectPath opDep = getReference2Instrumentation().generateObjectPath(
							op, storageCapabilitiesIMPL);
					CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList, antInst.getObjectPath(), 
							opDep);
					if(ret!=null) result.add(ret);
				}
				else{
					mLogger.info("Unable to find Snapshot Pool that matches " + instID);
				}
			}
			}
		catch (Exception e){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
					e.toString(), null, e);
		}

	}
	
	/**
	 * Path counterpart of getInstance: InstanceID is read from the path key rather than from a
	 * property, and exceptions are left to the caller, where enumerate wraps non-WBEM ones as
	 * CIM_ERR_FAILED.
	 */
	private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, boolean localOnly, boolean includeClassOrigin, 
			boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result) throws Exception{
		while(ants.hasNext()) {
			CIMObjectPath antObj  = ants.next();
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antObj, "InstanceID");
			String instID = (String) antObj.getKey("InstanceID").getValue();
			String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.QS);
			if(pool!=null){
				StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(pool, device.getStorageSystemName());
				CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(
						op, 
						storageCapabilitiesIMPL);
				// generateObjectPath may return null, and in that case no path is added for this
				// pool.
				CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
				if(retOP!=null){
					result.add(retOP);
				}
			}
			else{
				mLogger.info("Unable to find Snapshot Pool that matches " + instID);
			}

		}
	}
	
	/**
	 * Search keys for the pool end: the value of the InstanceID key is stored under both
	 * InstanceID and SystemName, so the table offers the same string under either name. A null
	 * path, or a path without InstanceID, gives an empty table.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
	    Hashtable<String, Object> hTable = new Hashtable<String, Object>();
	    String sysName = (null != objectName) && null != objectName.getKey("InstanceID") ?
	            (String)objectName.getKey("InstanceID").getValue() : null;
		if (null != sysName) {
			hTable.put("InstanceID", sysName);
			hTable.put("SystemName", sysName);
		}
		return hTable;
	}
	
	/**
	 * Same mapping for the capabilities end: its InstanceID value is copied under both names, and
	 * the table stays empty when the key is absent.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
	    Hashtable<String, Object> hTable = new Hashtable<String, Object>();
	    String name = (null != objectName) && null != objectName.getKey("InstanceID") ?
	            (String)objectName.getKey("InstanceID").getValue() : null;
		if (null != name) {
			hTable.put("InstanceID", name);
			hTable.put("SystemName", name);
		}
		return hTable;
	}

}
