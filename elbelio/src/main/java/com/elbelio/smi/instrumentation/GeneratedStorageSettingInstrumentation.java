package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Provider for HITACHI_GeneratedStorageSetting, looked up, changed and removed by its single
 * InstanceID key.
 */
public class GeneratedStorageSettingInstrumentation extends BaseInstrumentation {
	
	/**
	 * Get the settings for the passed in operation path, this will
	 * determine the isntanceid property from the operation path
	 * 
	 * @param op - the operation path to search for
	 * @return GeneratedStorageSettingsIMPL - the internal class for this setting
	 */
	protected static GeneratedStorageSettingsIMPL getGenSettings(CIMObjectPath op) {
		// A missing InstanceID key yields null, which callers report as not found.
		String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() :  null;

		if (null != instID) {
			return GeneratedStorageSettingsIMPL.lookUpSetting(instID);
		}
		return null;
	}
	
	/**
	 * Removes the settings for the passed in operation path
	 * 
	 * @param op - the operation path to delete from
	 * @throws WBEMException - if no matching setting exists
	 */
	@Override
	public void deleteInstance(CIMObjectPath op) throws WBEMException {
		
		GeneratedStorageSettingsIMPL data = getGenSettings(op);
		if (data != null) {
			// A null result from the removal is also reported as not found.
			if (GeneratedStorageSettingsIMPL.removeGenSettings(data.getInstanceID()) == null) {
				throw new WBEMException(
						WBEMException.CIM_ERR_NOT_FOUND,
						"Unable to locate a setting which matches: " + op);
			}
		} else {
			throw new WBEMException(
					WBEMException.CIM_ERR_NOT_FOUND,
					"op: " + op);
		}
	}
	

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Devices are selected by the InstanceID key, unlike the SystemName key used by the
			// free space provider.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"InstanceID", "SystemName"});
			
			//if expected values is null, then get all devices and iterate through them
			String expInstID = null;
			Integer[] ids = null;

			if (null != expectedValues) {
				// With expected values present, exactly one device must match or the enumeration
				// fails, even when no InstanceID was given.
				if (1 == devices.size()) {
					expInstID = (String)expectedValues.get("InstanceID");
					// ids[0] is the chassis and ids[1] the array group taken from the expected
					// InstanceID.
					ids = (expInstID == null) ? null : ProviderLibs.getInstanceIDInts(expInstID);
				} else {
					throw new WBEMException("Can not get managed device: "+expectedValues);
				}
			}
			
			for (RMIObjectMapping device : devices) {
				Iterable<GeneratedStorageSettingsIMPL> insts = GeneratedStorageSettingsIMPL.getGeneratedStorageSettings(device.getSerialNumber());
				
				for (GeneratedStorageSettingsIMPL inst : insts) {
					
					// Leaving here skips the done() call below.
					if (iter.isClosed()) {
						//do not go, all done
						return;
					}
					
					// With no expected InstanceID every setting is returned; otherwise only the
					// one whose chassis and array group match.
					if ((null == expInstID) || ((ids[0] == inst.getChassis()) && (ids[1] == inst.getArrayGroup()))) {
						if (null != refInfo) {
							refInfo.addReference(iter, generateObjectPath(op,inst));
						} else if (isObjectPath) {
							iter.add(generateObjectPath(op,inst));
						} else {
							iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, inst));
						}
						// Only the first match is returned; the break leaves just this device's
						// settings loop.
						if ((null != expInstID) && (ids[0] == inst.getChassis()) && (ids[1] == inst.getArrayGroup())) {
							//done with this guy
							break;
						}
					}
				}
			}
			// Reached only when the loops finish without the iterator being closed.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			//we are going to pass this up the chain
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
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... args)	throws Exception {

		CIMObjectPath retOP = generateObjectPath(op, args);

		GeneratedStorageSettingsIMPL setting = (GeneratedStorageSettingsIMPL)args[0];
		
		CIMProperty<?>[] keys = retOP.getKeys();
		
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(setting.getSerialNumber());
		// For system name "X" and sequence number 4, Caption and Description are "X.4".
		String value = device.getStorageSystemName() + "." + setting.getSeqNumber();
		
		// keys[0] is the InstanceID key, the only key generateObjectPath builds.
		CIMProperty<?>[] retProps = {
				keys [0],
				
				new CIMProperty("DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty("ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty("CUImage", CIMDataType.STRING_T, setting.getGenCUImage(), false),
				new CIMProperty("SubsystemID", CIMDataType.STRING_T, setting.getGenSubsystemID(), false),
				new CIMProperty("EmulatedDevice", CIMDataType.STRING_T, setting.getGenEmulatedDevice(), false),
				new CIMProperty("ThinProvisionedPoolType", CIMDataType.UINT16_T, setting.getGenThinProvisionedPoolType(), false),
				new CIMProperty("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, setting.getGenThinProvisionedInitialReserved(), false),
				new CIMProperty("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, setting.isNoSinglePointOfFailure(), false),
				
				new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T, setting.getDataRedunMax(), false),
				new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T, setting.getDataRedunMin(), false),
				new CIMProperty("DataRedundancyGoal", CIMDataType.UINT16_T, setting.getDataRedun(), false),
				new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T, setting.getPkgRedunMax(), false),
				new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T, setting.getPkgRedunMin(), false),
				new CIMProperty("PackageRedundancyGoal", CIMDataType.UINT16_T, setting.getPkgRedun(), false),
				
				new CIMProperty("DeltaReservationMax", CIMDataType.UINT8_T, setting.getGenDeltaReservationMax(), false),
				new CIMProperty("DeltaReservationMin", CIMDataType.UINT8_T, setting.getGenDeltaReservationMin(), false),
				new CIMProperty("DeltaReservationGoal", CIMDataType.UINT8_T, setting.getGenDeltaReservation(), false),
				new CIMProperty("ChangeableType", CIMDataType.UINT16_T, setting.getChangeableType(), false),
				
				new CIMProperty("ExtentStripeLength", CIMDataType.UINT16_T, setting.getExtentStripLength(), false),
				new CIMProperty("ExtentStripeLengthMax", CIMDataType.UINT16_T, setting.getExtentStripLengthMax(), false),
				new CIMProperty("ExtentStripeLengthMin", CIMDataType.UINT16_T, setting.getExtentStripLengthMin(), false),
				new CIMProperty("ParityLayout", CIMDataType.UINT16_T, setting.getParityLayout(), false),
				new CIMProperty("UserDataStripeDepth", CIMDataType.UINT64_T, setting.getUserDataStrip(), false),
				new CIMProperty("UserDataStripeDepthMin", CIMDataType.UINT64_T, setting.getUserDataStripMin(), false),
				new CIMProperty("UserDataStripeDepthMax", CIMDataType.UINT64_T, setting.getUserDataStripMax(), false),
				new CIMProperty("ElementName", CIMDataType.STRING_T, setting.getRaidLevel(), false),
				new CIMProperty("Caption", CIMDataType.STRING_T, value, false),
				new CIMProperty("Description", CIMDataType.STRING_T, value, false),
		};

		// Filtering happens after all properties are built, so unrequested properties are computed
		// anyway.
		return new CIMInstance(retOP, (CIMProperty[])retProps).filterProperties(propList);
	}
	

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
		
		ProviderLibs.validateVARArgs(new Class[] {GeneratedStorageSettingsIMPL.class}, args,"HITACHI_GeneratedStorageSetting");
		
		GeneratedStorageSettingsIMPL setting = (GeneratedStorageSettingsIMPL)args[0];

		// InstanceID is the only key, so it alone identifies the setting.
		CIMProperty<?>[] keys = { new CIMProperty("InstanceID", CIMDataType.STRING_T, setting.getInstanceID(), true), };

		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_GeneratedStorageSetting", keys, op.getXmlSchemaName());
	}
	
	
	/**
	 * This returns a single HITACHI_GeneratedStorageSetting
	 * instance for the corresponding object path.
	 * 
	 * @param op - the object path to return
	 * @param localOnly - if we only want the values from this system or the device
	 * @param includeClassOrigin - if we want to include the origin of the class information in the instances
	 * @param propertyList - the list of properties to make sure and return (or null for all property values)
	 * @return CIMInstance - the generated CIMInstance for the setting
	 * @throws WBEMException - if there was an internal error or the instance does not exist
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
	throws WBEMException {
		try {
			GeneratedStorageSettingsIMPL data = getGenSettings(op);

			if (data != null) {
				return generateInstance(op, localOnly, includeClassOrigin, propertyList, data);
			}
		} catch (WBEMException we) {
			//we are going to pass this up the chain
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
		// reached only when no setting matched
		throw new WBEMException(
				WBEMException.CIM_ERR_NOT_FOUND,
				op.toString());
	}
	
	
	/**
	 * 
	 * Allows for the modification of the generated storage settings based on the InstanceIDs
	 * 
	 */
	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList)
			throws WBEMException {
		
		CIMProperty<?> cpProperty;
		GeneratedStorageSettingsIMPL settings = getGenSettings(ci.getObjectPath());
		
		if (settings != null){

			// Edits go to the clone and are written back only through modifyOrCreateSetting once
			// checkGeneratedSettings accepts them.
			GeneratedStorageSettingsIMPL newSettings = settings.clone();
	
			if (newSettings == null)
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Unable to copy existing settings!");
	
			if ((propertyList != null)) {
				// If we are given propertyList Update only these.
				for (String propName : propertyList) {
					// When listed by name, InstanceID is rejected even if its value is unchanged;
					// the name match ignores case.
					if (propName.compareToIgnoreCase("InstanceID") == 0) {
						// This is a read-only property
						throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
								"Can not change InstanceID");
					}
					cpProperty = ci.getProperty(propName);
					newSettings.setValue(cpProperty);
				}
			} else {
				// If we are not given propertyList, Update all passed properties.
				CIMProperty<?>[] cpProperties = ci.getProperties();
	
				for (int i = 0; i < cpProperties.length; i++) {
					cpProperty = cpProperties[i];
					// Without a property list, an InstanceID equal to the current one is allowed
					// and skipped; only a different value is rejected.
					if (cpProperty == null) {
						continue;
					} else if (cpProperty.getName().compareToIgnoreCase("InstanceID") == 0) {
						String cvInstID = (String)cpProperty.getValue();
						if(cvInstID == null || cvInstID.compareTo(settings.getInstanceID()) != 0){
							throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
									"Passed in instance modifies InstanceID property, this is not valid");
						}
					} else {
						newSettings.setValue(cpProperty);
					}
				}
			}
			
			if (newSettings.checkGeneratedSettings()){
				newSettings.modifyOrCreateSetting();
			}
			else{
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Invalid setting");
			}
			return;
		}	
		// Also reached when the object path carries no InstanceID key.
		throw new WBEMException(
				WBEMException.CIM_ERR_NOT_FOUND,
				"Instance does not exist: " + ci);
	}
}
