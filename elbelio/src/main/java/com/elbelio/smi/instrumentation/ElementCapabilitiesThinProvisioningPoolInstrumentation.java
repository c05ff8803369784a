/*
 * Builds the association between each thin provisioning pool of type AOU and a capabilities object
 * derived from that pool. enumerate first lists the pools through the reference1 instrumentation
 * into a private iterator. getObjPath or getInstance then walks that iterator, recovers each
 * pool's device and numeric pool ID from its InstanceID, looks the pool up, wraps it in a
 * StorageCapabilitiesIMPL and emits one association pointing at the pool and its capabilities. A
 * pool that cannot be found is logged and skipped. Both search-property overrides return the
 * object's InstanceID value under the InstanceID and SystemName keys.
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

public final class ElementCapabilitiesThinProvisioningPoolInstrumentation extends BaseAssocInstrumentation {
	/**
	 * This is the association class name; the next two constants are the class names of the
	 * ManagedElement end and the Capabilities end.
	 */
	private final static String CCN_HITACHI_ELEMENTCAPABILITIESTHINPROVISIONINGPOOL = "HITACHI_ElementCapabilitiesThinProvisioningPool";
	private final static String CCN_MANAGEDELEMENT = "HITACHI_ThinProvisioningPool";
	private final static String CCN_CAPABILITIES = "HITACHI_StorageCapabilitiesOfThinProvisioningPool";

	protected ElementCapabilitiesThinProvisioningPoolInstrumentation() {
        super(
        	CCN_HITACHI_ELEMENTCAPABILITIESTHINPROVISIONINGPOOL,
        	CCN_MANAGEDELEMENT,
        	"ManagedElement",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"),
        	CCN_CAPABILITIES,
        	"Capabilities",
            getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesOfThinProvisioningPoolInstrumentation"));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {

		try 
	    {
	        // Enumerate the thin pools first, then pair each with its capabilities
	        if (isObjectPath)
	        {
				// Pools are gathered into this separate iterator first because each pool has to be
				// read back to build its capabilities end. The query path carries op's scheme,
				// host, port and namespace, reference1's class name and no keys.
				CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
				getReference1Instrumentation().enumerate(ant, new CIMObjectPath(
						op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
						getReference1ClassName(), null), localOnly, includeClassOrigin,
						null, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
						expectedValues, refInfo);
				
				getObjPath(ant, localOnly, includeClassOrigin, continueOnError, op, iter);
	        }
	        else
	        {
				CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
				// propertyList is passed as null, so the pool instances keep every property,
				// including the InstanceID read later. The caller's list applies only to the
				// association instances.
				getReference1Instrumentation().enumerate(ant, new CIMObjectPath(
						op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
						getReference1ClassName(), null), localOnly, includeClassOrigin,
						null, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
						expectedValues, refInfo);
				
				getInstance(ant, localOnly, includeClassOrigin, continueOnError, op, propertyList, iter);
	        }
	        
	        // Reached only after every pool has been paired. An exception from either helper skips
	        // this and goes to the handlers below, which close the iterator instead.
	        if (null != iter)
	        {
	            iter.done();
	        }

	    } catch (WBEMException e) {
	        if (null != iter)
	        {
	            iter.setException(e);
	            iter.close();
	        }
	        throw e;
	    } catch (Throwable th) {
	        WBEMException e = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	        if (null != iter)
	        {
	            iter.setException(e);
	            iter.close();
	        }
	        throw e;
	    }
	}	
	
	private void getInstance(CustomCloseableIterator<CIMInstance> ants, 
			boolean localOnly, boolean includeClassOrigin, 
			boolean continueOnError, CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result) 
				throws WBEMException {
		try
		{
			while (ants.hasNext())
			{
				// Both the device and the pool ID come from the pool's InstanceID: the device
				// through ProviderLibs, and the ID as whatever getEndString returns for the ID
				// separator.
				CIMInstance antInst = ants.next();
		        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antInst.getObjectPath(), "InstanceID");
		        String instID = (String)antInst.getPropertyValue("InstanceID");
				String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				// poolID must parse as a short. Text such as "12" gives 12, while non-numeric text
				// or a value above 32767 throws NumberFormatException, which the catch below turns
				// into CIM_ERR_FAILED. Only AOU pools are searched.
				ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.AOU);
				if (pool != null)
				{
					// The capabilities end is not looked up. It is generated from a new
					// StorageCapabilitiesIMPL built from the found pool and the device's storage
					// system name.
					StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(pool, device.getStorageSystemName());
					CIMObjectPath opDep = getReference2Instrumentation().generateObjectPath(op, storageCapabilitiesIMPL);
					CIMInstance ret = generateInstance(op, localOnly, includeClassOrigin, propertyList,
							antInst.getObjectPath(), opDep);
					// A null association instance from generateInstance is dropped instead of
					// being added.
					if (ret != null)
						result.add(ret);
				}
				else
				{
					mLogger.info("Unable to find ThinPool that matches " + instID);
				}
			}
		}
		catch (Exception e)
		{
			// Every exception here, a WBEMException included, becomes a new CIM_ERR_FAILED whose
			// cause is the original exception.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}

	/**
	 * Does the same pairing as getInstance but works on object paths, reading InstanceID from the
	 * path's key. Exceptions are left to enumerate's Throwable handler, which wraps them the same
	 * way.
	 */
	private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants, 
			boolean localOnly, boolean includeClassOrigin, 
			boolean continueOnError, CIMObjectPath op, CustomCloseableIterator<?> result) 
				throws Exception {
		while (ants.hasNext())
		{
			CIMObjectPath antObj = ants.next();
	        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(antObj, "InstanceID");
			String instID = (String)antObj.getKey("InstanceID").getValue();
			String poolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			ThinPool pool = ThinPool.find(device.getRMIObject(), Short.parseShort(poolID), ThinPool.ThinPoolType.AOU);
			if (pool != null)
			{
				StorageCapabilitiesIMPL storageCapabilitiesIMPL = new StorageCapabilitiesIMPL(pool, device.getStorageSystemName());
				CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, storageCapabilitiesIMPL);
				CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
				if (retOP != null)
					result.add(retOP);				
	        }
			else
			{
				mLogger.info("Unable to find ThinPool that matches " + instID);
			}
		}
	}	

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath objectName) {
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// Takes the InstanceID key value when it is present and stores it under both InstanceID
		// and SystemName. A null path or a missing key gives an empty table.
		String sysName = (null != objectName && null != objectName.getKey("InstanceID")) ? (String)objectName.getKey("InstanceID").getValue() : null;
		if (null != sysName)
		{
			hTable.put("InstanceID", sysName);
			hTable.put("SystemName", sysName);
		}
		return hTable;
	}

	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath objectName) {
		// Applies the same rule as getReference1SearchProperties, here for the capabilities end.
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String name = (null != objectName && null != objectName.getKey("InstanceID")) ? (String)objectName.getKey("InstanceID").getValue() : null;
		if (null != name)
		{
			hTable.put("InstanceID", name);
			hTable.put("SystemName", name);
		}
		return hTable;
	}
}
