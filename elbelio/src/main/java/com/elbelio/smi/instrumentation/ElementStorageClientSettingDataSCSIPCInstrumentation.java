/*
 * Serves the association between SCSI protocol controller instances and storage client setting
 * data instances. A request arrives from one end. The code fetches or checks that end through its
 * reference instrumentation. It builds a table of expected property values with
 * getExpectedSettingsValue or getExpectedProtocolValue. It then lets the other end's enumerate
 * filter by that table. Each matched pair becomes an object path or, through generateInstance, an
 * instance holding both references plus IsDefault and IsCurrent. Every public operation reports
 * failure as a WBEMException; when a result iterator is given, the exception is recorded on it and
 * the iterator closed before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * This class is the provider class of 'HITACHI_ElementStorageClientSettingDataSCSIPC'.
 */
public class ElementStorageClientSettingDataSCSIPCInstrumentation extends BaseAssocInstrumentation {

	//CIM Property name
	private static final String CPN_CLIENT_TYPES = "ClientTypes";//NI_NLS_STRING_1

	/**
	 * Binds the association class name and its two ends, each looked up by instrumentation class
	 * name: the controller class under the ManagedElement key is reference 1 and the setting data
	 * class under the SettingData key is reference 2, which is what the reference-1 and
	 * reference-2 getters in the other methods return.
	 */
	protected ElementStorageClientSettingDataSCSIPCInstrumentation() {
		super(
				"HITACHI_ElementStorageClientSettingDataSCSIPC",
				//reference1
				"HITACHI_SCSIProtocolController",
				"ManagedElement",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"),
				//reference2
				"HITACHI_StorageClientSettingData",
				"SettingData",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageClientSettingDataInstrumentation")
				);
	}

	/****************************************************************************
	 *
	 * assocEnumerate
	 *
	 ***************************************************************************/
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role,
			String resultRole, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		try {
			// Stays true unless a branch hands iter to a delegated enumerate. Any other outcome
			// finishes iter here with nothing added: the association name, source class or role
			// filters do not match, or the source instance is missing.
			boolean needToCloseIter = true;
			// A null assocName or another association name yields an empty result, not an error.
			// Class and role comparisons ignore case, and a null role or resultRole matches either
			// end.
			if (null != assocName && "HITACHI_ElementStorageClientSettingDataSCSIPC".equalsIgnoreCase(assocName.getObjectName())) {
				//Reference 1 Class
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&&(null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&&(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					// MUST-1
					// get the 'SCSIProtocolController'
					CIMInstance instSCSIProtocolController;
					try{
						// Fetched with no property list, so the full instance is available,
						// including the SystemName and HostMode that getExpectedSettingsValue
						// reads.
						instSCSIProtocolController = getReference1Instrumentation().getInstance(objectName, false, true, null);
					}catch(WBEMException we){
					// MUST-1_1
					// If the instance doesn't exist (CIM_ERR_NOT_FOUND),
					// nothing is associated with it.
						if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
							// Only CIM_ERR_NOT_FOUND means an empty result; any other error goes
							// to the outer catch, which records it on iter.
							instSCSIProtocolController = null;
						}
						else throw we;
					}
					if (instSCSIProtocolController != null) {
						// Derives the expected setting data values from this controller's
						// SystemName and HostMode.
						Hashtable <String, Object> settingsExpectedData = getExpectedSettingsValue(instSCSIProtocolController);

						// MUST-2
						// Enumerate the 'StorageClientSettingData' corresponding to the 'SCSIProtocolController'
						getReference2Instrumentation().enumerate(
								iter, objectName/*op*/,  false,/*localOnly*/
								includeClassOrigin, propertyList,
								filterQueryLanguage, filterQuery, continueOnError,
								isObjectPath, settingsExpectedData, null);

						// iter has been handed to the delegated enumerate, so the done call below
						// is skipped for it.
						needToCloseIter = false;
					}
				}
				//Reference 2 Class
				else
				if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&&(null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&&(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
					// MUST-1
					// check the existence of the 'StorageClientSettingData'
					if(getReference2Instrumentation().instanceExists(objectName)) {
						// MUST-2
						// enumerate 'SCSIProtocolController' of the corresponding 'StorageClientSettingData'
						Hashtable <String, Object> expectValues = getExpectedProtocolValue(objectName);
						// The filter table here comes from the setting data path's InstanceID key,
						// not from a fetched instance; instanceExists is the only lookup made on
						// this end.
						getReference1Instrumentation().enumerate(
								 iter
								,objectName
								,false
								,includeClassOrigin
								,propertyList
								,filterQueryLanguage
								,filterQuery
								,continueOnError
								,isObjectPath
								,expectValues
								,null
								);
						// As above, iter belongs to the delegated enumerate from here on.
						needToCloseIter = false;
					}
				}
			}

			if (null != iter && needToCloseIter) iter.done();
		} catch (WBEMException we) {
			// A WBEMException, including one raised inside a delegated enumerate, is recorded on
			// iter and iter closed, so the consumer sees the failure as well as the caller.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other failure, such as a NullPointerException from a null objectName, becomes
			// CIM_ERR_FAILED with the original kept as the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/****************************************************************************
	 *
	 * enumerate
	 *
	 ***************************************************************************/
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable <String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException{
		//MUST
		// Get all storage device
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {
			// For each device mapping, controllers whose ElementName equals the device's storage
			// system name are enumerated. With no mappings the loop is skipped and iter is simply
			// finished.
			for (RMIObjectMapping device : devices) {
				// Private iterator: the controllers are only read here and never handed to the
				// caller.
				CustomCloseableIterator<CIMInstance> iterSCSIProtocolController = new CustomCloseableIterator<CIMInstance>();
				CIMObjectPath opSCSIProtocolController =
					new CIMObjectPath(
						op.getScheme()
						, op.getHost()
						, op.getPort()
						, op.getNamespace()
						, getReference1ClassName(), null);
				Hashtable <String, Object> hTable = new Hashtable <String, Object>();
				hTable.put("ElementName",device.getStorageSystemName());//NI_NLS_STRING_1
				// Full instances are requested, with no property list and isObjectPath false,
				// whatever the caller asked for. The loop reads SystemName and HostMode from each
				// controller, and generateInstance reads ClientTypes from each setting data.
				getReference1Instrumentation().enumerate(
						iterSCSIProtocolController,
						opSCSIProtocolController,
						false, //localOnly
						includeClassOrigin,
						null, //propertyList
						null, //filterQueryLanguage
						null, //filterQuery
						continueOnError,
						false, //isObjectPath
						hTable,
						null //refInfo
						);
				CIMObjectPath opStorageClientSettingData =
					new CIMObjectPath(
						op.getScheme()
						, op.getHost()
						, op.getPort()
						, op.getNamespace()
						, getReference2ClassName(), null);
				//enumerate SCSIProtocolControllers
				while(iterSCSIProtocolController.hasNext()){
					CIMInstance inst = iterSCSIProtocolController.next();
					// Each controller gets its own filter table and its own setting data
					// enumeration, so a controller with no matches contributes nothing.
					Hashtable <String, Object> settingsExpectedValues = getExpectedSettingsValue(inst);
					//find the storage client setting data matched with this SCSIProtocolController
					CustomCloseableIterator<CIMInstance> iterStorageClientSettingData = new CustomCloseableIterator<CIMInstance>();
					getReference2Instrumentation().enumerate(
							iterStorageClientSettingData,
							opStorageClientSettingData,
							false, //localOnly
							includeClassOrigin,
							null, //propertyList
							null, //filterQueryLanguage
							null, //filterQuery
							continueOnError,
							false, //isObjectPath
							settingsExpectedValues,
							null //refInfo
							);
					// The matching setting data instances are drained into a list before any pair
					// is emitted for this controller.
					ArrayList<CIMInstance> listStorageClientSettingData = ProviderLibs.iteratorToArrayList(iterStorageClientSettingData);

					//initiate device's SCSIProtocolController
					opSCSIProtocolController = inst.getObjectPath();

					//pack result
					for( CIMInstance instStorageClientSettingData : listStorageClientSettingData ) {
						// One result per matching setting data; for example, a controller with two
						// matches adds two entries to iter.
						if(isObjectPath) {
							iter.add(generateObjectPath(op, opSCSIProtocolController, instStorageClientSettingData.getObjectPath()));
						}
						else {
							iter.add(generateInstance(op, localOnly, includeClassOrigin,
									propertyList, opSCSIProtocolController, instStorageClientSettingData));
						}
					}
				}
			}
			// Reached only after every device has been processed; any exception skips it and goes
			// to the catches below.
			if (null != iter) iter.done();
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

	/*
	 * (Non javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#generateInstance(javax.cim.CIMObjectPath, boolean, boolean, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propList, Object... o) throws Exception {
		// Checks o against the expected types, controller path then setting data instance,
		// reporting under the association class name; the casts below rely on that order.
		ProviderLibs.validateVARArgs(
				new Class[]{CIMObjectPath.class, CIMInstance.class}
				, o
				, "HITACHI_ElementStorageClientSettingDataSCSIPC");
		CIMObjectPath opSCSIProtocolControllerInstrumentation = (CIMObjectPath) o[0];
		CIMInstance instStorageClientSettingData = (CIMInstance) o[1];

		CIMObjectPath opAssoc = generateObjectPath(op, opSCSIProtocolControllerInstrumentation,
				instStorageClientSettingData.getObjectPath());
		// Keys are read back from the generated path, so the instance keys equal the path's keys.
		CIMProperty<?> key1 = opAssoc.getKey(getReference1PropertyName());
		CIMProperty<?> key2 = opAssoc.getKey(getReference2PropertyName());

		// Null when the setting data has no ClientTypes value. A non-null value must be an
		// UnsignedInteger16 array, otherwise the cast throws and the callers in this class turn
		// that into CIM_ERR_FAILED.
		UnsignedInteger16[] clientTypes = null !=
			instStorageClientSettingData.getPropertyValue(CPN_CLIENT_TYPES)
			? (UnsignedInteger16[]) instStorageClientSettingData.getPropertyValue(CPN_CLIENT_TYPES)
			: null;
		// IsDefault is 1 when ClientTypes contains 2, otherwise 2
		int isDefault;
		// For example, ClientTypes {2, 3} gives IsDefault 1, while {3} gives 2.
		if(ProviderLibs.valueExist(clientTypes, 2)) {
			isDefault = 1;
		} else {
			isDefault = 2;
		}

		// IsCurrent is always 1; only IsDefault depends on the setting data.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				key1,
				key2,
				new CIMProperty<UnsignedInteger16>(
						"IsDefault",
						CIMDataType.UINT16_T,
						new UnsignedInteger16(isDefault),
						false),
				new CIMProperty<UnsignedInteger16>(
						"IsCurrent",
						CIMDataType.UINT16_T,
						ProviderConstants.UINT16_ONE,
						false)
		};

		// The property list filters the finished instance, so a caller can drop IsDefault or
		// IsCurrent.
		return new CIMInstance(opAssoc, props).filterProperties(propList);
	}

	/**
	 * Builds the controller filter from a setting data path. ElementName gets the whole InstanceID
	 * value, and InstanceID gets the tail that ProviderLibs.getEndString cuts at the ID separator
	 * character. A null path, or one without an InstanceID key, gives an empty table.
	 */
	private Hashtable<String,Object> getExpectedProtocolValue(CIMObjectPath op){
		//initialize return
		Hashtable <String,Object> ret = new Hashtable<String,Object>();
		if(null != op){
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			if(null != cpInstID){
				// The InstanceID key value must be a String; anything else throws
				// ClassCastException.
				String instID = (String)cpInstID.getValue();
				ret.put("ElementName", instID);
				String clientType =
						ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				ret.put("InstanceID", clientType);
			}
		}
		return ret;
	}

	/**
	 * Builds the setting data filter from a controller instance: ElementName from SystemName, plus
	 * HostMode when that property is present. Hashtable rejects null values, so a null SystemName
	 * throws NullPointerException, which callers turn into CIM_ERR_FAILED.
	 */
	private Hashtable<String,Object> getExpectedSettingsValue(CIMInstance inst){
		//initialize return
		Hashtable <String,Object> ret = new Hashtable<String,Object>();
		if(null != inst){
			String cvSysName = (String)inst.getPropertyValue("SystemName");
			ret.put("ElementName", cvSysName);

			CIMProperty<?> cpHostMode = inst.getProperty("HostMode");
			if(null != cpHostMode){
				UnsignedInteger16 hostMode = (UnsignedInteger16)cpHostMode.getValue();
				ret.put("HostMode", hostMode);
			}
		}
		return ret;
	}
	/****************************************************************************
	 *
	 * getInstance
	 *
	 ***************************************************************************/
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		// Both reference keys must be present in op and hold object paths. If either is absent, or
		// either referenced instance cannot be fetched, the result is CIM_ERR_NOT_FOUND carrying
		// op's text.
		try {
			// MUST-1
			// Retrieve the value from the CIMObjectPath(op).
			String cpnSCSIProtocolController = getReference1PropertyName();
			CIMObjectPath opSCSIProtocolController = (null != op.getKey(cpnSCSIProtocolController))
				? (CIMObjectPath) op.getKey(cpnSCSIProtocolController).getValue() : null;
			String cpnStorageClientSettingData = getReference2PropertyName();
			CIMObjectPath opStorageClientSettingData = (null != op.getKey(cpnStorageClientSettingData))
				? (CIMObjectPath) op.getKey(cpnStorageClientSettingData).getValue() : null;

			if (null != opSCSIProtocolController && null != opStorageClientSettingData) {
				// Any WBEMException from either lookup or from generateInstance is dropped here
				// and replaced by the CIM_ERR_NOT_FOUND below.
				try {
					// MUST-2
					// Retrieve the corresponding 'HITACHI_SCSIProtocolController'(instSCSIProtocolController).
					CIMInstance instSCSIProtocolController = getReference1Instrumentation()
						.getInstance(opSCSIProtocolController, false, false, null);
					// The setting data instance is needed whole, because generateInstance reads
					// its ClientTypes as well as its path.
					CIMInstance instStorageClientSettingData = getReference2Instrumentation()
						.getInstance(opStorageClientSettingData, false, false, null);
					// MUST-3
					// Return the corresponding 'HITACHI_ElementStorageClientSettingDataSCSIPC'(assocInst).
					return generateInstance(op, localOnly, includeClassOrigin, propertyList,
							instSCSIProtocolController.getObjectPath(), instStorageClientSettingData);
				} catch (WBEMException we) {
					// a missing reference is reported as not found below
				}
			}
			// MUST-1_1, MUST-2_1
			// If the instance corresponding to the 'ProtocolController'
			// or 'SettingData' reference doesn't exist,
			// Return CIM_ERR_NOT_FOUND error.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		} catch (WBEMException we) {
			// WBEMExceptions, including the not-found one just thrown, pass through unchanged.
			throw we;
		} catch (Throwable th) {
			// Other failures, such as a key holding something other than an object path, become
			// CIM_ERR_FAILED with the cause kept.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/****************************************************************************
	 *
	 * refEnumerate
	 *
	 ***************************************************************************/
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, boolean includeClassOrigin, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
			throws WBEMException {
		try {
			// Unlike assocEnumerate, only the role is checked, and the results are association
			// instances or paths rather than objects at the far end.
			if (null != assocName && "HITACHI_ElementStorageClientSettingDataSCSIPC".equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&&(null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
						// MUST-1
						// get the 'HITACHI_SCSIProtocolController'
						CIMInstance instSCSIProtocolController = null;
						// Any WBEMException from the lookup, not just CIM_ERR_NOT_FOUND as in
						// assocEnumerate, counts as the controller not existing and gives an empty
						// result.
						try{
							instSCSIProtocolController
							= getReference1Instrumentation().getInstance(objectName, false, true, null);
						} catch (WBEMException we) {
							// treated as not existing
						}
						if(null != instSCSIProtocolController){
							// MUST-2
							// enumerate 'HITACHI_StorageClientSettingData'
							CIMObjectPath opStorageClientSettingData
							= new CIMObjectPath(
									objectName.getScheme()
									, objectName.getHost()
									, objectName.getPort()
									, objectName.getNamespace()
									, getReference2ClassName(), null);
							// Same filter as in enumerate: the controller's SystemName and
							// HostMode.
							Hashtable <String, Object> settingsExpectedData = getExpectedSettingsValue(instSCSIProtocolController);
							CustomCloseableIterator<CIMInstance> iterStorageClientSettingData = new CustomCloseableIterator<CIMInstance>();
							// Enumerated through a private iterator with full instances, since
							// each match feeds generateInstance and needs its ClientTypes.
							getReference2Instrumentation().enumerate(
									iterStorageClientSettingData,
									opStorageClientSettingData,
									false, //localOnly
									false, //includeClassOrigin
									null, //propertyList
									null, //filterQueryLanguage
									null, //filterQuery
									continueOnError,
									false, //isObjectPath
									settingsExpectedData,
									null //refInfo
									);
							while(iterStorageClientSettingData.hasNext()){
								CIMInstance instStorageClientSettingData = iterStorageClientSettingData.next();
								// Null entries are skipped rather than turned into associations.
								if(null != instStorageClientSettingData){
									if (isObjectPath) {
										iter.add(generateObjectPath(objectName, instSCSIProtocolController.getObjectPath(), instStorageClientSettingData.getObjectPath()));
									}
									else {
										iter.add(
												generateInstance(
														objectName,
														false,//localOnly
														includeClassOrigin,
														propertyList,
														instSCSIProtocolController.getObjectPath(),
														instStorageClientSettingData
														)
												);
									}
								}
							}
						}//not exist
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					// MUST-1
					// get the 'HITACHI_StorageClientSettingData' to check its existence
					CIMInstance instStorageClientSettingData = null;
					// As with the controller branch, any lookup failure leaves the instance null
					// and yields an empty result.
					try{
						instStorageClientSettingData
							= getReference2Instrumentation().getInstance(objectName, false, true, null);
					} catch (WBEMException we) {
						// treated as not existing
					}
					if(null != instStorageClientSettingData){

						// MUST-2
						// enumerate 'HITACHI_SCSIProtocolController'
						CIMObjectPath opSCSIProtocolController
						= new CIMObjectPath(
								objectName.getScheme()
								, objectName.getHost()
								, objectName.getPort()
								, objectName.getNamespace()
								, getReference1ClassName(), null);
						// The controller filter comes from the given path's InstanceID; the
						// fetched setting data instance only confirms existence and supplies
						// ClientTypes and its path.
						Hashtable <String, Object> expectValues = getExpectedProtocolValue(objectName);
						CustomCloseableIterator<CIMInstance> iterSCSIProtocolController = new CustomCloseableIterator<CIMInstance>();
						getReference1Instrumentation().enumerate(
								 iterSCSIProtocolController
								,opSCSIProtocolController
								,false //localOnly
								,false //includeClassOrigin
								,null //propertyList
								,null //filterQueryLanguage
								,null //filterQuery
								,continueOnError
								,false //isObjectPath
								,expectValues
								,null //refInfo
								);
						while(iterSCSIProtocolController.hasNext()){
							CIMInstance instSCSIProtocolController = iterSCSIProtocolController.next();
							if(null != instSCSIProtocolController){
								// MUST-3
								// Return the corresponding 'HITACHI_ElementStorageClientSettingDataSCSIPC'(assocInst).
								if (isObjectPath) {
									// Every matching controller is paired with the same setting
									// data instance, one result each.
									iter.add(generateObjectPath(objectName, instSCSIProtocolController.getObjectPath(), instStorageClientSettingData.getObjectPath()));
								}
								else {
									iter.add(
											generateInstance(
													objectName,
													false,//localOnly
													includeClassOrigin,
													propertyList,
													instSCSIProtocolController.getObjectPath(),
													instStorageClientSettingData
													)
											);
								}
							}
						}
					}
				}
			}

			// Reached only after all pairs are added; a failure part way leaves the pairs already
			// added on iter, and the catches below record the exception and close iter.
			if (null != iter) iter.done();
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
}
