/*
 * Serves storage processor systems, one per controller of each managed device, keyed by
 * CreationClassName and a Name made from the storage system name and controller ID. enumerate
 * resolves the devices, optionally narrows them to one controller taken from an expected Name, and
 * emits a path, instance or reference for each CHAInfo. getInstance parses the controller ID back
 * out of the Name key and finds its CHAInfo. generateObjectPath also accepts FCPort and FCoE
 * entries and derives the same key from their controller ID. generateInstance reads the device's
 * FC ports to fill the identifying information.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageProcessorSystemInstrumentation extends BaseInstrumentation {
	
	/**
	 * This description is paired with each port WWN in IdentifyingDescriptions.
	 */
	private static final String PORTWWN = "PortWWN";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		
		try {
			
			// ProviderLibs resolves the devices from op's Name key and the expected values, with
			// ElementName and SystemName passed as further property names.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Name", expectedValues, new String[]{"ElementName", "SystemName"});

			int expCtrID = -1;
			if(null != expectedValues) {
				// A call with expected values must resolve to exactly one device; otherwise it is
				// logged and the iterator completes empty rather than failing.
				if(1 != devices.size() ) {
					mLogger.log(Level.SEVERE, "{0} called with parameters for an association call, device info" 
							     + "invalid. expValues: {1}, devices found: {2}",
								 new Object[] { "HITACHI_StorageProcessorSystem",
							               expectedValues, devices.size() });
					
					if (null != iter) {
						iter.done();
					}
					return;
				}
					
				String expName = null != expectedValues ? (String)expectedValues.get("Name") : null;
				if (null != expName) {
					//Name lexemes: systemID . CtrID
					try{
						// The controller ID is the trailing segment of Name after the ID
						// separator. A non-numeric tail fails the call with CIM_ERR_FAILED, and an
						// absent Name leaves expCtrID at -1.
						expCtrID = Integer.parseInt(ProviderLibs.getEndString(expName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
					} catch (Exception e) {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "StorageProcessorSystem: invalid name value: " + expName, null, e);
					}
				}
			}
			
			for (RMIObjectMapping device : devices) {
				
				// The device's CHAInfo entries are collected into a list, restricted by expCtrID.
				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, expCtrID);
				
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;
				
				CHAInfo chaInfo = chaInfoList.poll();
				while(null != chaInfo) {
					CIMObjectPath retOP = generateObjectPath(op, chaInfo);
					// With refInfo, the path goes to the reference collector instead of the
					// iterator, and no instance is built.
					if(null != refInfo) {
						refInfo.addReference(iter, retOP);
					} else {
						if(isObjectPath) {
							iter.add(retOP);
						} else {
							iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, chaInfo));
						}
					}
						
					chaInfo = chaInfoList.poll();
				}
					
			}
			
		} catch (WBEMException we ) {
			// On failure, the iterator is closed with the error and the method exits before the
			// done() below.
			if (null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		
		// This is reached only on success; the early return for a wrong device count calls done()
		// itself.
		if (null != iter) {
			iter.done();
		}
		
		
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, Object... o)
			throws Exception {
		
		// Only a CHAInfo is accepted here; any other first argument fails the cast and surfaces as
		// CIM_ERR_FAILED.
		CIMObjectPath retOP = generateObjectPath(op, o);
		CHAInfo chaInfo = (CHAInfo)o[0];
		
		try{
			
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(chaInfo.getSerialNumber());
			
			CommonClassAsList<FCPort> fcpArray = new CommonClassAsList<FCPort>();
			// All of the device's FC ports are fetched; getProperties keeps only those on this
			// controller.
			FCPort.getFCPorts(device.getRMIObject(), fcpArray, false, true, null, null);
			LinkedList<FCPort> portList  = fcpArray.getReturnValue();
			fcpArray = null;
			
			
			CIMProperty<?>[] props = getProperties(propertyList, retOP.getKeys(), device, chaInfo, portList);
			CIMInstance ci =  new CIMInstance(retOP, props);
			
			// Every property is built and then trimmed to propertyList.
			return ci.filterProperties(propertyList);
			
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
	
	/**
	 * Generate ObjectPath
	 * o[0]-->CHAInfo/FCPort/FCoE
	 */
	@Override
	public CIMObjectPath generateObjectPath( CIMObjectPath op,Object... o) throws Exception {

		// At least one argument is required, and only the first one is read.
		if(null == o || o.length < 1) {
			throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "HITACHI_StorageProcessorSystem");
		}
		
		String ctrID;
		String serialNum;
		
		if(o[0] instanceof CHAInfo) { 
			CHAInfo inf = (CHAInfo)o[0];
			ctrID = Integer.toString(inf.getCtrID());
			serialNum = inf.getSerialNumber();			
		} else if(o[0] instanceof FCPort) {
			FCPort fcPort = (FCPort)o[0];
			ctrID = String.valueOf(fcPort.getControlID());
			serialNum = fcPort.getSerialNumber();
		} else if(o[0] instanceof FCoE) {
			FCoE fcoe = (FCoE)o[0];
			ctrID = String.valueOf(fcoe.getCtrlIDAsShort());
			serialNum = fcoe.getSerialNumber();
		} else {
			throw new WBEMException("Invalid args passed to generateObjectPath, arg is " + ((null==o[0]) ? "null" : o[0].getClass().getSimpleName()));
		}
		
		// The storage system name of the device that owns the serial number is joined to the
		// controller ID by a dot; for example, "ARRAY" with controller 2 gives "ARRAY.2".
		String name = RMIObjectMapping.getRMIObjectMapping(serialNum).getStorageSystemName() + "." + ctrID;
		
	    CIMProperty<?>[] keys = {
	    		new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", true),
	    		new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true)
	    };
	    
	    // Scheme, host, port, namespace and schema name are copied from the request path, so the
	    // result stays in the caller's namespace.
	    return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
	    		op.getNamespace(),
	    		"HITACHI_StorageProcessorSystem", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		
		// This call is outside the try, so errors from resolving the device propagate without
		// being rewrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name"); //Will validate Storage Name
		
		try{

			String ccName = (null != op.getKey("CreationClassName") ? (String)op.getKey("CreationClassName").getValue() : null); 
			String nameKeyVal = (null != op.getKey("Name") ? (String)op.getKey("Name").getValue() : null); 
			
			// Only a path with both keys and exactly this class name is looked up; anything else
			// falls through to CIM_ERR_NOT_FOUND.
			if (null != nameKeyVal && null != ccName && ccName.equals("HITACHI_StorageProcessorSystem")) {
				int ctrID = -1;
				try{
					// An unparsable controller ID is swallowed and leaves -1, which also ends in
					// CIM_ERR_NOT_FOUND.
					ctrID = Integer.parseInt(ProviderLibs.getEndString(nameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR));
				} catch (Exception e) { /*DO NOTHING*/}
				 
				if(-1 != ctrID ) {
					// Exceptions from find or generateInstance are rethrown here, so they end as
					// CIM_ERR_FAILED.
					try {
						CHAInfo chaInfo = CHAInfo.find(ctrID, device.getRMIObject());
						// A controller ID with no CHAInfo on the device ends in CIM_ERR_NOT_FOUND
						// as well.
						if(null != chaInfo) {
							return generateInstance(op, localOnly, includeClassOrigin, propertyList, chaInfo);
						}
					} catch (Exception e) {	throw e; }
				}
			}
		
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
		// This is outside the try, so it is not converted to CIM_ERR_FAILED.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND , op.toString()); 
	}
	
	private CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, RMIObjectMapping device, CHAInfo chaInfo, LinkedList<FCPort> portList) throws WBEMException {
		
		String model = device.getModel();
		String sn = device.getSerialNumber();
		
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		
		String ctrName = chaInfo.getDisplayName();
		int ctrID = chaInfo.getCtrID();
		
		ArrayList<String> otherIdentifyingInfo = new ArrayList<String>();
		ArrayList<String> otherIdentifyingInfoDesc = new ArrayList<String>();
		
		// poll empties the caller's list. Each port on this controller adds its WWN plus a
		// matching description, which keeps both arrays the same length and order.
		FCPort port = portList.poll();
		while (null != port) {
			if (port.getControlID() == ctrID) {
				otherIdentifyingInfo.add(port.getPortWWN());
				otherIdentifyingInfoDesc.add(PORTWWN);
			}
			
			port = portList.poll();
		}
		
		// Every device type except the one excluded here also gets a T10 type 1 name joined with
		// "+"; model "M", serial "100" and controller 1 give a value ending "+M+100+1".
		if (RMIObjectMapping.VendorAndType.HP_R800 != device.getVendorAndType()) {
			otherIdentifyingInfo.add("HITACHI" + "+" + model + "+" + sn + "+" + ctrID);
			otherIdentifyingInfoDesc.add("T10 Target Name Type 1");
		}
		
		// Keys come first. The remaining properties are fixed constants or the controller's
		// display name, and none is read from device state.
		ProviderLibs.addKeysToProperties(keys, props);
		
		props.add(new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "Other", false));
		props.add(new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, otherIdentifyingInfo.toArray(new String[otherIdentifyingInfo.size()]), false));
		props.add(new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, otherIdentifyingInfoDesc.toArray(new String[otherIdentifyingInfoDesc.size()]), false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
		props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
		props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
	    props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false));
	    props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));
	    props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
	    props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, ctrName, false));
	    props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, ctrName, false));
	    props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, ctrName, false));
	    props.add(new CIMProperty<UnsignedInteger16[]>("Dedicated", CIMDataType.UINT16_ARRAY_T, 
	    		new UnsignedInteger16[]{ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_FIVE}, false));
	    
	    return props.toArray(new CIMProperty<?>[props.size()]);
	}

}
