/*
 * Serves CIM requests for generated storage settings of primordial pools, exposing each
 * GeneratedStorageSettingsIMPL as an instance whose only key is InstanceID. enumerate asks
 * ProviderLibs for the managed devices, fetches each device's primordial settings by serial
 * number, and hands paths, instances or references to the caller's iterator. getInstance and
 * deleteInstance resolve one setting and either render it or remove it from the shared store in
 * GeneratedStorageSettingsIMPL. generateInstance calls generateObjectPath first, so an instance's
 * key always equals its path key. modifyInstance applies client values to a clone and stores it
 * through modifyOrCreateSetting only if checkGeneratedSettings returns true.
 */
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
 * Instrumentation which implements the HITACHI_GeneratedStorageSettingOfPrimordialPool class.
 */
public class GeneratedStorageSettingOfPrimordialPoolInstrumentation extends BaseInstrumentation
{
	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#deleteInstance(javax.cim.CIMObjectPath)
	 */
	@Override
	public void deleteInstance(CIMObjectPath op) throws WBEMException
	{
		// The path is resolved by GeneratedStorageSettingInstrumentation. Both a null result here
		// and a null from the removal map to CIM_ERR_NOT_FOUND, with different messages.
		GeneratedStorageSettingsIMPL data = GeneratedStorageSettingInstrumentation.getGenSettings(op);
		if(data != null)
		{
			// The removal key is the InstanceID held by the found setting rather than the raw key
			// from the path.
			GeneratedStorageSettingsIMPL genSet = GeneratedStorageSettingsIMPL
					.removeGenSettings(data.getInstanceID());
			if (genSet == null){
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					"Unable to locate a setting which matches: " + op);
			}else
			{
				return;
			}
		}else{
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					"op: " + op);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException
	{
		try
		{
			// Devices are filtered on the InstanceID key using the caller's expected values. Each
			// returned device's serial number selects its primordial settings.
			List<RMIObjectMapping> devices = ProviderLibs
				.getManagedDevices(op, "InstanceID",expectedValues, "InstanceID");
			for(RMIObjectMapping device:devices)
			{
				Iterable<GeneratedStorageSettingsIMPL> insts = 
					GeneratedStorageSettingsIMPL.getGeneratedPrimordialStorageSettings(
							device.getSerialNumber());
				for(GeneratedStorageSettingsIMPL data:insts)
				{
					// Tested before each item, so closing the iterator stops the walk even in the
					// middle of one device's settings; this early return never calls iter.done().
					if (iter.isClosed())
					{
						// requested resources are no longer needed
						return;
					}

					// Reference requests record only the object path through refInfo and skip
					// adding anything to the iterator.
					if(null != refInfo)
					{
						refInfo.addReference(iter, generateObjectPath(op, data));
						continue;
					}

					// isObjectPath picks the bare path; otherwise the full instance is built and
					// filtered by propertyList.
					if(isObjectPath)
					{
						iter.add(generateObjectPath(op, data));
					}else{
						iter.add(generateInstance(op,localOnly,includeClassOrigin,propertyList,data));
					}
				}
			}
			// done() signals completion only after all devices and settings have been processed.
			if(null != iter)
				iter.done();
		}catch(WBEMException we)
		{
			// The exception is attached to the iterator and the iterator closed before the
			// rethrow, so the failure is reported both through the iterator and to the caller.
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th)
		{
			// Any non-WBEM failure, such as a runtime exception from a lookup, becomes
			// CIM_ERR_FAILED with the original kept as cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if(null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.Object)
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propList, Object... o)
			throws Exception
	{
		// The path is generated first so that keys[0] below is the same InstanceID key the path
		// carries.
		CIMObjectPath retOP = generateObjectPath(op, o);
		GeneratedStorageSettingsIMPL setting = (GeneratedStorageSettingsIMPL)o[0];
		CIMProperty<?>[] keys = retOP.getKeys();
		// The name joins the storage system name for the setting's serial number and its sequence
		// number with a dot. For example, system ARRAY7 with sequence 12 gives ARRAY7.12.
		String cvElementName = RMIObjectMapping.getRMIObjectMapping(setting.getSerialNumber())
								.getStorageSystemName()+"."+setting.getSeqNumber();
		// ElementName, Caption and Description all carry the same joined name. DataOrganization
		// and ExtentType use the constant ProviderConstants.UINT16_TWO rather than values from the
		// setting.
		CIMProperty<?>[] retProps = new CIMProperty<?>[] {
				keys[0],
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T,
						setting.isNoSinglePointOfFailure(), false),
				new CIMProperty<Object>("DataRedundancyMax", CIMDataType.UINT16_T,  setting.getDataRedunMax(), false),
				new CIMProperty<Object>("DataRedundancyMin", CIMDataType.UINT16_T,  setting.getDataRedunMin(), false),
				new CIMProperty<Object>("DataRedundancyGoal", CIMDataType.UINT16_T,  setting.getDataRedun(), false),
				new CIMProperty<Object>("PackageRedundancyMax", CIMDataType.UINT16_T,  setting.getPkgRedunMax(), false),
				new CIMProperty<Object>("PackageRedundancyMin", CIMDataType.UINT16_T,  setting.getPkgRedunMin(), false),
				new CIMProperty<Object>("PackageRedundancyGoal", CIMDataType.UINT16_T,  setting.getPkgRedun(), false),
				
				new CIMProperty<Object>("DeltaReservationMax", CIMDataType.UINT8_T, setting.getGenDeltaReservationMax(), false),
				new CIMProperty<Object>("DeltaReservationMin", CIMDataType.UINT8_T, setting.getGenDeltaReservationMin(), false),
				new CIMProperty<Object>("DeltaReservationGoal", CIMDataType.UINT8_T, setting.getGenDeltaReservation(), false),
				
				new CIMProperty<Object>("ChangeableType", CIMDataType.UINT16_T,
						setting.getChangeableType(), false),
				new CIMProperty<Object>("ExtentStripeLength", CIMDataType.UINT16_T,
						setting.getExtentStripLength(), false),
				new CIMProperty<Object>("ExtentStripeLengthMax", CIMDataType.UINT16_T,
						setting.getExtentStripLengthMax(), false),
				new CIMProperty<Object>("ExtentStripeLengthMin", CIMDataType.UINT16_T,
						setting.getExtentStripLengthMin(), false),
				
				new CIMProperty<Object>("ParityLayout", CIMDataType.UINT16_T,
						setting.getParityLayout(), false),
				new CIMProperty<Object>("UserDataStripeDepth", CIMDataType.UINT64_T,
						setting.getUserDataStrip(), false),
				new CIMProperty<Object>("UserDataStripeDepthMin", CIMDataType.UINT64_T,
						setting.getUserDataStripMin(), false),
				new CIMProperty<Object>("UserDataStripeDepthMax", CIMDataType.UINT64_T,
						setting.getUserDataStripMax(), false),

				new CIMProperty<Object>("ElementName", CIMDataType.STRING_T,
				   cvElementName, false),
				new CIMProperty<Object>("Caption", CIMDataType.STRING_T,
				   cvElementName, false),   
				new CIMProperty<Object>("Description", CIMDataType.STRING_T,
				   cvElementName, false)  ,
					    
				new CIMProperty<Object>("DataOrganization", CIMDataType.UINT16_T,
				   ProviderConstants.UINT16_TWO, false),
				new CIMProperty<Object>("ExtentType", CIMDataType.UINT16_T,
				   ProviderConstants.UINT16_TWO, false)  	    
			};
		// filterProperties cuts the instance down to propList. localOnly and includeClassOrigin
		// have no effect here.
		return new CIMInstance(retOP,(CIMProperty[])retProps).filterProperties(propList);
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object)
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception
	{
		// The varargs must hold a GeneratedStorageSettingsIMPL at index 0, and this check runs
		// before the cast on the next line.
		ProviderLibs.validateVARArgs(new Class[]{GeneratedStorageSettingsIMPL.class}, o, 
				"HITACHI_GeneratedStorageSettingOfPrimordialPool");
		GeneratedStorageSettingsIMPL setting = (GeneratedStorageSettingsIMPL) o[0];
		CIMProperty<?>[] keys = new CIMProperty<?>[]{
				new CIMProperty<String>("InstanceID",CIMDataType.STRING_T,
						setting.getInstanceID(),true)
				};
		// Every part of the incoming path except the class name and keys is reused, so the result
		// stays in the caller's namespace and on the caller's host.
		return new CIMObjectPath(op.getScheme(),op.getHost(),op.getPort(),op.getNamespace(),
				"HITACHI_GeneratedStorageSettingOfPrimordialPool",
				keys,
				op.getXmlSchemaName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
	{
		try{
			// A path lacking an InstanceID key, or whose key matches no stored setting, ends in
			// CIM_ERR_NOT_FOUND after the try block.
			@SuppressWarnings("unchecked")
			String instID = (null != op.getKey("InstanceID")?
							((CIMProperty<String>)op.getKey("InstanceID")).getValue():
								null);
			if (null != instID) {
				GeneratedStorageSettingsIMPL data = GeneratedStorageSettingsIMPL.lookUpSetting(instID);
				if (data != null) {
					return generateInstance(op,localOnly,includeClassOrigin,propertyList,data);
				}
			}
		}catch(WBEMException we)
		{
			// WBEMException passes through unchanged so the Throwable branch does not rewrap it as
			// CIM_ERR_FAILED.
			throw we;
		}catch(Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#modifyInstance(javax.cim.CIMInstance, java.lang.String[])
	 */
	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList)
			throws WBEMException
	{
		GeneratedStorageSettingsIMPL settings = 
			GeneratedStorageSettingInstrumentation.getGenSettings(ci.getObjectPath());
		if(settings != null)
		{
			// Edits go to this clone, and the stored setting is only touched through
			// modifyOrCreateSetting after validation succeeds.
			GeneratedStorageSettingsIMPL newSettings = settings.clone();
			if(newSettings == null)
				throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Unable to copy existing settings!");
			
			// With a property list, naming InstanceID in any letter case is rejected outright.
			// Properties listed before it have by then been set only on the clone.
			if(propertyList != null)
			{
				for(String propName: propertyList)
				{
					if(propName.compareToIgnoreCase("InstanceID") == 0)
					{
						throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, 
						 "Can not change InstanceID");
					}
					CIMProperty<?> cpProperty = ci.getProperty(propName);
					newSettings.setValue(cpProperty);
				}
			}
			else
			{
				// Without a list, every property except InstanceID is applied. An InstanceID
				// property is accepted only if its value exactly matches the stored one
				// (case-sensitive).
				CIMProperty<?>[] cpProperties = ci.getProperties();
				for(CIMProperty<?> cpProperty:cpProperties)
				{
					if((cpProperty!=null) && (cpProperty.getName().compareToIgnoreCase("InstanceID") != 0))
					{
						newSettings.setValue(cpProperty);
					}else
					{
						String cvInstID = (String)cpProperty.getValue();
						if(cvInstID.compareTo(settings.getInstanceID()) != 0)
						{
							throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, 
							"Passed in instance modifies InstanceID property, this is not valid");
						}
					}				
				}
			}
			// checkGeneratedSettings judges the combined values; false ends in
			// CIM_ERR_INVALID_PARAMETER and the store is left unchanged.
			if(newSettings.checkGeneratedSettings())
			{
				newSettings.modifyOrCreateSetting();
				return;
			}
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, 
				"Invalid setting");
		}
		// Reached when the instance's object path names no stored setting.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Instance does not exist: " + ci);
	}
}
