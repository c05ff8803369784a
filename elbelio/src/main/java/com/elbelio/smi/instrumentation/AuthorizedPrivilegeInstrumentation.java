/*
 * Exposes storage host-group access as AuthorizedPrivilege CIM objects, with one object for each
 * pair of host group and host WWN, and reports changes to them as indications. enumerate fetches
 * PortandHostGroupInfo records from each managed device into its own iterator via CallbackHandler,
 * then merges those iterators into the caller's iterator. getInstance parses an InstanceID back
 * into its parts and looks the host group up again. The cacheItem callbacks turn cache changes
 * into creation, deletion or modification indications, but only while processIndicationFilter has
 * left some listen flag set and the cache callback registered.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class AuthorizedPrivilegeInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier{
	
	/**
	 * Fixed values copied into every generated instance; instances carry no per-host-group data
	 * other than the InstanceID-derived strings.
	 */
	public static final UnsignedInteger16[] CPV_ACTIVITIES = new UnsignedInteger16[]{ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_SIX};
	public static final Boolean CPV_PRIVILEGEGRANTED = Boolean.TRUE;
	
	/**
	 * Receives host groups pushed by the PortandHostGroupInfo fetch and adds one path, instance or
	 * reference to its iterator for each matching host WWN of the group.
	 */
	private class CallbackHandler<E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E>{
		
		String mExpWWN;
		
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList, boolean localOnly, boolean includeClassOrigin, String expWWN) {
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
			mExpWWN = expWWN;
		}

		/**
		 * Returns false only when the iterator was already closed on entry; an error in this call
		 * closes the iterator but still returns true, so the next call returns false.
		 */
		@Override
		public boolean returnItem(E item) {
			boolean ret = true;
			if (!mIter.isClosed()){
				try{
					PortandHostGroupInfo hostGroupInfo = (PortandHostGroupInfo)item;
					String[] hostWWNs = hostGroupInfo.getHostWWNs();
					for(String hostWWN : hostWWNs){
						// A null expected WWN accepts every WWN of the group; otherwise the match
						// ignores case, so "aa11" matches "AA11".
						if(null == mExpWWN || mExpWWN.equalsIgnoreCase(hostWWN)){
							// A reference request takes priority over isObjectPath, and both
							// produce the same object path.
							if (null != mRefInfo){
								mRefInfo.addReference(mIter, generateObjectPath(mOP, hostGroupInfo, hostWWN));
							}
							else if (mIsObjectPath)
								mIter.add(generateObjectPath(mOP, hostGroupInfo, hostWWN));
							else
								mIter.add(generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, hostGroupInfo, hostWWN));
						}
					}
				}catch(WBEMException we){
					// The error is stored on the iterator so the consumer sees it, and closing it
					// makes later returnItem calls return false.
					mIter.setException(we);
					mIter.close();
				}catch(Throwable thrown){
					// Any other failure is wrapped as CIM_ERR_FAILED so the consumer always
					// receives a WBEMException.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}else{
				ret = false;
			}
			return ret;
		}
		
	}
	
	/**
	 * The five parts are joined with dots. For example, system "SYS1", controller 0, port 3, host
	 * group 5 and WWN "AA11" give "SYS1.0.3.5.AA11"; getInstance reads the parts back in this same
	 * order.
	 */
	public static String createInstanceID(PortandHostGroupInfo hostGroup, String hostWWN){
    	//DEV_NAME.CTRLID.PORT.HGROUPID.HOSTWWN
        StringBuffer instID = new StringBuffer(hostGroup.getSystemName());
    	instID.append(".");
        instID.append(hostGroup.getCtrlID());
        instID.append(".");
        instID.append(hostGroup.getPortID());
        instID.append(".");
        instID.append(hostGroup.getHostgroupID());
        instID.append(".");
        instID.append(hostWWN);
        return instID.toString();
    }
	
	 /**
     * Catches the second part of instance creation indications ran through the server
     * 
     * These are already filtered to only those related to instance's parent object type, so we pick them up here, create our instance, and fire our own notification off to the server
     * 
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemAdded(java.io.Serializable) 
     */
    public <T extends Serializable> void cacheItemAdded(T pObj){
    	// Runs only when some indication subscription is active, and any failure is logged rather
    	// than thrown back into the cache updater.
    	if(isListening()){
	    	try{
	    		CIMObjectPath op = new CIMObjectPath(
	                    null, 
	                    JServerProperties.getServerHost(), 
	                    null, 
	                    ProviderLibs.getImplementationNamespace(), 
	                    "HITACHI_" + "AuthorizedPrivilege", 
	                    null, 
	                    "http://schemas.vendor.example/wbem/wsman/1/vsp");
	    		// One creation indication is delivered for each host WWN in the added group, so a
	    		// group with three WWNs yields three indications.
	    		PortandHostGroupInfo phgi = (PortandHostGroupInfo) pObj;
				String[] hostWWNs = phgi.getHostWWNs();
				for(String hostWWN : hostWWNs){
					CIMInstance sourceInstance = generateInstance(op, true, true, null, phgi, hostWWN);
	    	    	// The helper wraps the generated instance in a creation indication, which is
	    	    	// then delivered through the shared handle.
	    	    	IndicationHelper helper = new IndicationHelper(mHandle);
	    	    	CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
	    	    	mHandle.deliverEvent(indication,null);
				}
	    	}catch(Throwable t){
	    		mLogger.log(Level.SEVERE,"Caught exception trying to generate a HITACHI_AuthorizedPrivilege added indication instance", t);
	    	}
    	}
    }
    /**
     * Catches the second part of instance deletion indications ran through the server
     * 
     * These are already filtered to only those related to instance's parent object type, so we pick them up here, create our instance, and fire our own notification off to the server
     * 
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemDeleted(java.io.Serializable) 
     */
    public <T extends Serializable> void cacheItemDeleted(T pObj){
    	// The steps match cacheItemAdded, except that each WWN yields a deletion indication built
    	// from the removed group's data.
    	if(isListening()){
	    	try{
	    		CIMObjectPath op = new CIMObjectPath(
	                    null, 
	                    JServerProperties.getServerHost(), 
	                    null, 
	                    ProviderLibs.getImplementationNamespace(), 
	                    "HITACHI_" + "AuthorizedPrivilege", 
	                    null, 
	                    "http://schemas.vendor.example/wbem/wsman/1/vsp");
	    		PortandHostGroupInfo phgi = (PortandHostGroupInfo) pObj;
				String[] hostWWNs = phgi.getHostWWNs();
				for(String hostWWN : hostWWNs){
					CIMInstance sourceInstance = generateInstance(op, true, true, null, phgi, hostWWN);
	    	    	IndicationHelper helper = new IndicationHelper(mHandle);
	    	    	CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
	    	    	mHandle.deliverEvent(indication,null);
				}
	    	}catch(Throwable t){
	    		mLogger.log(Level.SEVERE,"Caught exception trying to generate a HITACHI_AuthorizedPrivilege deleted indication instance", t);
	    	}
    	}
    }
    /**
     * Catches the second part of instance modification indications ran through the server
     * 
     * These are already filtered to only those related to instance's related object type, so we pick them up here, create our instance, find the updated instance, 
     * and fire our own notification off to the server
     * 
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemModified(java.io.Serializable)
     */
    public <T extends Serializable> void cacheItemModified(T pObj){
    	// The object passed in describes the state before the change; the current state is looked
    	// up again for each WWN.
    	if(isListening()){
	    	try{
	    		CIMObjectPath op = new CIMObjectPath(
	                    null, 
	                    JServerProperties.getServerHost(), 
	                    null, 
	                    ProviderLibs.getImplementationNamespace(), 
	                    "HITACHI_" + "AuthorizedPrivilege", 
	                    null, 
	                    "http://schemas.vendor.example/wbem/wsman/1/vsp");
	    		PortandHostGroupInfo phgi = (PortandHostGroupInfo) pObj;
				String[] hostWWNs = phgi.getHostWWNs();
				for(String hostWWN : hostWWNs){
					// The previous instance is built with localOnly false, while the current one
					// uses true.
					CIMInstance prevInstance = generateInstance(op, false, true, null, phgi, hostWWN);
					// The lookup uses only serial number, system name, controller, port and client
					// type, passing null for the last two identifiers, so whichever group it
					// returns supplies the new values for this WWN.
					PortandHostGroupInfo newInst = PortandHostGroupInfo.find(phgi.getSerialNumber(),
							phgi.getSystemName(),
							String.valueOf(phgi.getCtrlID()),
							String.valueOf(phgi.getPortID()),
							null,
							null,
							false,
							phgi.getClientType());
					// If no current group is found, the change for that WWN is only logged and no
					// indication is sent.
					if (newInst != null){
						CIMInstance sourceInstance = generateInstance(op, true, true, null, newInst, hostWWN);
						IndicationHelper helper = new IndicationHelper(mHandle);
		    	    	CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
		    	    	mHandle.deliverEvent(indication,null);
					}
					else
						mLogger.severe("Unable to find a PHGI: " + phgi);
				}
	    	}catch(Throwable t){
	    		mLogger.log(Level.SEVERE,"Caught exception trying to generate a HITACHI_AuthorizedPrivilege modified indication instance", t);
	    	}
    	}
    }
    
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
    	try{
    		// Devices are narrowed by the InstanceID key and by ElementName and SystemName values
    		// found in expectedValues.
    		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"ElementName","SystemName"});
    		String clientType = null;
    		String hostWWN = null;
    		String ctrID = null;
    		String portID = null;
    		String domainID = null;
        	// Non-null expected values mean an association call; in that case exactly one device
        	// must match, and otherwise the iterator is finished with no results.
        	if(null != expectedValues){
        		if(1 != devices.size()){
                	mLogger.log(Level.SEVERE, "{0} called with parameters for an association call, no device info" +
    				"available. expValues: {1}, devices found: {2}", new Object[]{"HITACHI_" + "StorageVolume", expectedValues, devices.size()});
    				if(null != iter)
    					iter.done();
    				return;
        		}
	        	// Each filter value may be null, and the fetch and the callback receive it as it
	        	// is; the same hostWWN both narrows the fetch and filters inside the callback.
	        	ctrID = (String)expectedValues.get("CtrID");
	        	portID = (String)expectedValues.get("PortID");
	        	domainID = (String)expectedValues.get("DomainID");
	    		clientType = (String)expectedValues.get("ClientType");
	    		hostWWN = (String)expectedValues.get("HostWWN");
        	}

			// Each device gets its own iterator and callback, so the results of one device are
			// kept apart until they are merged.
			List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
			for (RMIObjectMapping device : devices){
				CustomCloseableIterator<?> deviceIter;
				// The element type depends on whether paths or references are wanted as opposed to
				// full instances, and the same test is passed to the merge below.
				if(ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				else
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				iterList.add(deviceIter);
				CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(deviceIter,
						isObjectPath, refInfo, op, propertyList, localOnly, includeClassOrigin, hostWWN);
				PortandHostGroupInfo.getPortandHostGroupInfo(
						device.getRMIObject(), callback,
						device.getStorageSystemName(), ctrID, portID, domainID, hostWWN, false, clientType, continueOnError);
			}
			// Merges the per-device iterators into the caller's iterator.
			ProviderLibs.processMultipleIterators(iter,iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
	    } catch(Throwable th){
	    	// On failure the caller's iterator is given the error and closed before the exception
	    	// is rethrown, so a consumer reading the iterator also sees the failure.
	    	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	    	if(null != iter){
	    		iter.setException(we);
				iter.close();
	    	}
	    	throw we;
	    }finally{
	    	// Marks normal completion only if the iterator was not closed by an error.
	    	if(null != iter && !iter.isClosed()) iter.done();
	    }
	}
    
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		CIMProperty<?>[] keys = retOP.getKeys();
		// The only key, InstanceID, is reused as the Caption, Description and ElementName values.
		String instID = (String) keys[0].getValue();
		CIMProperty<?>[] props = new CIMProperty[]{
			keys[0],
			new CIMProperty<Boolean>("PrivilegeGranted", CIMDataType.BOOLEAN_T, CPV_PRIVILEGEGRANTED, false),
			new CIMProperty<UnsignedInteger16[]>("Activities", CIMDataType.UINT16_ARRAY_T, CPV_ACTIVITIES, false),
			new CIMProperty<String>("Caption", CIMDataType.STRING_T, instID, false),
			new CIMProperty<String>("Description", CIMDataType.STRING_T, instID, false),
			new CIMProperty<String>("ElementName", CIMDataType.STRING_T, instID, false)
		};
		// Properties not named in propList are dropped by filterProperties.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) {
		// Requires exactly a PortandHostGroupInfo followed by a WWN String.
		ProviderLibs.validateVARArgs(new Class[]{PortandHostGroupInfo.class, String.class}, o, "HITACHI_" + "AuthorizedPrivilege");
		PortandHostGroupInfo hostGroup = (PortandHostGroupInfo) o[0];
		String hostWWN = (String) o[1];
		
    	String instID = createInstanceID(hostGroup, hostWWN);
		CIMProperty<?>[] keys = new CIMProperty[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)
		};
		// Scheme, host, port, namespace and schema name come from the request path; only the class
		// name and key are replaced.
		return new CIMObjectPath (op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_" + "AuthorizedPrivilege", keys, op.getXmlSchemaName());
	}

	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		// The device is found from the InstanceID key before that key is parsed.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try{
			CIMProperty<?> cpInstanceID = op.getKey("InstanceID");
			String cvInstanceID = null!=cpInstanceID ? (String)cpInstanceID.getValue() : null;
			if(null != cvInstanceID){
				// Index 3 holds the part that createInstanceID wrote from the host group ID, read
				// here as domainID.
				String[] instVals = PortandHostGroupInfo.parseInstanceID(cvInstanceID);
				String systemName = instVals[0];
				// An ID naming a system other than the device's system is reported as not found.
				if(null == systemName || !systemName.equals(device.getStorageSystemName()))
					throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op!=null?op.toString():null);
				String ctrID = instVals[1];
				String portID = instVals[2];
				String domainID = instVals[3];
				String hostWWN = instVals[4];
				PortandHostGroupInfo phgi = null;
				try{
					phgi = PortandHostGroupInfo.find(
							device.getSerialNumber(),
							systemName,
							ctrID,
							portID,
							domainID,
							hostWWN,
							true,
							null);
				}catch(WBEMException we){
					// do nothing - let the logic below handle it
				}
				// A lookup that threw or returned null falls through to the final not-found error.
				if(null != phgi)
					return generateInstance(op, localOnly, includeClassOrigin, propertyList, phgi, hostWWN);
			}
		}catch(WBEMException we){
			// WBEMExceptions are rethrown unchanged so that NOT_FOUND is not turned into FAILED.
			throw we;
		}catch(Throwable th){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// instance ID is missing or no matching host group is found
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op!=null?op.toString():null);
	}
	
	public void processIndicationFilter(String query, boolean startListening) {
    	// The overall listen state is compared before and after the change, so that the cache
    	// callback is registered or removed only when that state flips.
    	boolean oldListenState = isListening();
        // Only these exact three query strings, ignoring case, change a flag; any other query
        // leaves the state unchanged.
        if("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege".equalsIgnoreCase(query)){
        	if (startListening)
        		setListen4InstAdd(true);
        	else
        		setListen4InstAdd(false);
        }else if("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege".equalsIgnoreCase(query)){
        	if (startListening)
        		setListen4InstDel(true);
        	else
        		setListen4InstDel(false);
        }else if("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege".equalsIgnoreCase(query)){
        	if (startListening)
        		setListen4InstMod(true);
        	else
        		setListen4InstMod(false);
        }
    	// Registration happens on the first active subscription and removal when none remain.
    	if(!oldListenState && isListening()){
    		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
    	}else if(oldListenState && !isListening()){
    		CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
    	}
	}
}
