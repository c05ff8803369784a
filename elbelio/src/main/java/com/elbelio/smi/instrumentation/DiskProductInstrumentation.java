/*
 * Produces DiskProduct objects, one per PDEVInfoEntry, keyed by the entry's DeviceID plus the
 * owning device's storage system name, its vendor and a fixed version of "0". enumerate gathers
 * entries from the devices selected by the request, and generateObjectPath builds the four keys.
 * generateInstance reuses those keys and adds caption, description and element name from the
 * DeviceID. getInstance checks an incoming path's keys against the device and looks the entry up
 * again.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The implementation class for the
 * HITACHI_DiskProduct class.
 * 
 */
public class DiskProductInstrumentation extends BaseInstrumentation {

	/**
	 * Lists entries per device through a list-collecting callback, passing CDevNum and RDevNum
	 * from the expected values, or -1 when they are absent. With refInfo set, only paths are
	 * produced and handed to refInfo; otherwise isObjectPath chooses between paths and instances.
	 * Errors are stored on iter and iter is closed, but nothing is rethrown.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, 
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
				throws WBEMException {
		
		// Device selection happens before the try, so a failure here propagates to the caller
		// instead of being recorded on iter.
		Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
								"Name", expectedValues,
							new String[] {"Name", "SystemName"});
		
		try{			

			int expCDevNum = -1;
			int expRDevNum = -1;
			// The casts expect these expected values to be Integers; any other type throws inside
			// the try and is reported on iter as CIM_ERR_FAILED.
			Integer iCDevNum = (null != expectedValues) 
				? (Integer)expectedValues.get("CDevNum") : null;
			if(null != iCDevNum){
				expCDevNum = iCDevNum.intValue();
			}
			Integer iRDevNum = (null != expectedValues) 
				? (Integer)expectedValues.get("RDevNum") : null;
			if(null != iRDevNum){
				expRDevNum = iRDevNum.intValue();
			}
			
			for(RMIObjectMapping device : devices){
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback,expCDevNum,expRDevNum );
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();

				for (PDEVInfoEntry pdev : pdevs){
					if(null != refInfo){
						CIMObjectPath retOP
								= this.generateObjectPath(op, pdev);
						refInfo.addReference(iter, retOP);
					}else{
						if(isObjectPath){
							CIMObjectPath retOP =
									this.generateObjectPath(op, pdev);
							iter.add(retOP);
						}else{
							iter.add(this.generateInstance(op, localOnly, includeClassOrigin,
								propertyList, pdev));
						}
					}
				}
			}
			
		}catch(WBEMException we){

			iter.setException(we);
			iter.close();

		}catch(Throwable th){

			WBEMException we = new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							"Exception during enum operation: " + th, null, th);
			iter.setException(we);
			iter.close();

		}finally{
			CommonClassAsList<PDEVInfoEntry> callback = null;
			// Runs after success and after the error paths alike, marking iter done if it is not
			// done yet.
			if (iter != null && !iter.isDone() )
				iter.done();
		}
	}

	/**
	 * Expects exactly one value, a PDEVInfoEntry; any other count raises IllegalArgumentException,
	 * while failures during building are wrapped as CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... values)
			throws Exception {
		
		if (null != values && values.length == 1){
			
			PDEVInfoEntry infoEntry = (PDEVInfoEntry)values[0];
			try{
				// Generate object path;
				CIMObjectPath retOP = generateObjectPath(op, infoEntry);
				CIMProperty<?>[] keys  = retOP.getKeys();
				
				// generate the additional attribute values
				String elementName = infoEntry.getDeviceID();
				
				// The keys were built as IdentifyingNumber, Name, Vendor, Version, and these
				// indexes assume that order; the three descriptive properties all repeat the
				// DeviceID.
				CIMProperty<?>[] retProps = {
						keys[0], // IdentifyingNumber
						keys[1], // Name
						keys[2], // Vendor
						keys[3], // Version
						new CIMProperty<String>("Caption",
								CIMDataType.STRING_T,
								elementName,
								false),
						new CIMProperty<String>("Description",
								CIMDataType.STRING_T,
								elementName,
								false),
						new CIMProperty<String>("ElementName",
								CIMDataType.STRING_T,
								elementName,
								false)};

				// The full property set is built first and then reduced to propList by
				// filterProperties.
				return new CIMInstance(retOP,((CIMProperty[])retProps))
				.filterProperties(propList);
			}catch(Throwable th){
				throw new WBEMException(
						WBEMException.CIM_ERR_FAILED,
						th.toString(),
						null,
						th);
			}

		}else{
			throw new IllegalArgumentException(
					ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT
						+ " " + "HITACHI_DiskProduct");
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op,
			Object... values) throws Exception {
		if(null != values && values.length == 1){
			
			PDEVInfoEntry infoEntry = (PDEVInfoEntry)values[0];
			// The device is found by the entry's serial number, and its storage system name and
			// vendor become the Name and Vendor keys, while Version is the literal "0".
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
					infoEntry.getSerialNumber());
			
			String systemName = device.getStorageSystemName();
			String vendor = device.getVendor();
			String version = "0";
			
			CIMProperty<?>[] keys  = {
					new CIMProperty<String>("IdentifyingNumber",
							CIMDataType.STRING_T,
							infoEntry.getDeviceID(),
							true),
					new CIMProperty<String>("Name",
							CIMDataType.STRING_T,
							systemName,
							true),
					new CIMProperty<String>("Vendor",
							CIMDataType.STRING_T,
							vendor,
							true),
					new CIMProperty<String>("Version",
							CIMDataType.STRING_T,
							"0",
							true)};
	
			// Scheme, host, port, namespace and schema name come from the incoming op, so results
			// stay in the caller's namespace.
			return new CIMObjectPath(
					op.getScheme(),
					op.getHost(),
					op.getPort(),
					op.getNamespace(),
					"HITACHI_DiskProduct",
					keys,
					op.getXmlSchemaName());
		}else{
			throw new IllegalArgumentException(
					ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT
						+ " " + "HITACHI_DiskProduct");
		}
	}

	/**
	 * Rebuilds an instance only when Name equals the device's storage system name, Vendor equals
	 * its vendor and Version is "0". The IdentifyingNumber value is then parsed into the two
	 * lookup values for find. Any mismatch, or a DeviceID that parseDeviceID rejects, falls
	 * through to CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {

		PDEVInfoEntry infoEntry = null;

		// The device is resolved from the Name key outside the try, so exceptions from that call
		// reach the caller without being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op,
				"Name");

		try{
			CIMProperty<?> cpID = op.getKey("IdentifyingNumber");
			String cvID = (cpID != null)
				? (String)cpID.getValue() : null ;
			CIMProperty<?> cpVendor = op.getKey("Vendor");
			String cvVendor = (cpVendor != null)
				? (String)cpVendor.getValue() : null ;
			CIMProperty<?> cpVersion = op.getKey("Version");
			String cvVersion = (cpVersion != null)
				? (String)cpVersion.getValue() : null ;
			CIMProperty<?> cpSystemName = op.getKey("Name");
			String cvSystemName = (cpSystemName != null)
				? (String)cpSystemName.getValue() : null ;

			if 	(	null != cpID 		&&
					null != cvVendor		&&
					null != cvSystemName
			){

				String ssName = device.getStorageSystemName();
				String vendor = device.getVendor();
				String version = "0";
				// test to make sure the name attributes match.
				if ( 	cvSystemName.equals(ssName)
						&&
						"0".equals(cvVersion)
						&&
						cvVendor.equals(vendor)
				){

					int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(cvID);
					if (null != deviceIDValues ){
						infoEntry = PDEVInfoEntry.find(device.getRMIObject(),
								deviceIDValues[0], deviceIDValues[1] );
						return generateInstance(op,
								localOnly, includeClassOrigin,
								propertyList, infoEntry);
					}
				}
			}
		}catch(WBEMException we){
			throw we;
		}catch(Throwable th){
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}

		throw new
			WBEMException	(WBEMException.CIM_ERR_NOT_FOUND,
							(op != null) ? op.toString() : null);
	}
}
