/*
 * Serves the HITACHI_ReplicationService CIM class. Each managed storage system gets one service
 * instance, built from fixed property values plus keys taken from the system's name. Two extrinsic
 * methods create or modify snapshot replicas. enumerate and getInstance build their results
 * through generateInstance, which takes its four keys from generateObjectPath, so the key order
 * there fixes the first four properties. invokeMethod dispatches CreateElementReplica and
 * ModifyReplicaSynchronization by name. Each one checks its arguments in a single pass, resolves
 * the referenced volumes to DeviceNumber objects on the device named by the SystemName key, and
 * submits a job whose reference goes back in the first output argument, reporting problems through
 * CIM return codes 4, 5 or 4096.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.jobs.CreateElementReplica;
import com.elbelio.smi.jobs.ModifyReplicaSynchronization;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Declares no fields of its own and uses the inherited mLogger and mHandle, so each call works
 * only from its arguments and the device looked up from the object path.
 */
public class ReplicationServiceInstrumentation extends BaseInstrumentation {

	/**
	 * Adds one result per managed device that matches the SystemName expectation: a reference
	 * through refInfo when refInfo is given, an object path when isObjectPath is set, and a full
	 * instance otherwise.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {

			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
			for (RMIObjectMapping device : devices) {
				if (null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				}
				else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				}
				else {				
					iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject()));

				}
			}
			// done() is called only after every device has been added. The catch blocks instead
			// attach the exception and close the iterator, so the reader sees the failure rather
			// than a list that looks complete.
			if (null != iter) {
				iter.done();
			}
		}
		catch (WBEMException we) {
    		if (null != iter) {
    			iter.setException(we);
    			iter.close();
    		}
    		throw we;				
		}   	
		catch (Throwable th) {
			// Any non-WBEM error, such as a runtime failure while building an instance, is wrapped
			// as CIM_ERR_FAILED with the cause kept, so callers only handle WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
    		if (null != iter) {
    			iter.setException(we);
    			iter.close();
    		}
    		throw we;				
		}
	}
		
	/**
	 * Handles the CreateElementReplica extrinsic method. Only a snapshot (SyncType 7) of a
	 * HITACHI_StorageVolume is supported; the replica is created by a submitted job.
	 * 
	 * Return code	Description 
	 * 4 	Failed 
	 * 5 	Invalid Parameter 
	 * 4096 	Job started: REF returned to started CIM_ConcreteJob 
	 * 
	 */

	private Object extrinsic_CreateElementReplica(CIMObjectPath pOp,
	    												CIMArgument<?> [] pInArgs,
	    												CIMArgument<?> [] pOutArgs)
	throws WBEMException
	{	
		// The device is resolved before the try block, so anything thrown while finding it leaves
		// the method as an exception instead of becoming return code 4.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
		
		// This value is used only to name the accepted value in the WaitForCopyState error
		// message; the check itself compares against the constant directly.
		UnsignedInteger16 mWaitForCopyState = ProviderConstants.UINT16_FOUR;	
		// Stays 0 while every argument is acceptable. Any rule breach sets it to 5 and nothing
		// later resets it, so the job is submitted only when all checks pass.
		int retVal = 0;
		CIMObjectPath 	opSourceElement = null;
		CIMObjectPath 	opTargetSettingGoal = null;
		DeviceNumber 	dnSourceElement = null;
		// Remains null when ElementName is absent or rejected, and is passed to the job either
		// way.
		String label = null;
				
		try{			
			// Argument checking stops at the first invalid argument (except ElementName)
			for (CIMArgument cArg : pInArgs) {				
				if (null == cArg) {
					continue;
				}
				
				String argName = cArg.getName();

				// An invalid ElementName is the one error that does not stop the loop: the code
				// records 5 and keeps checking, so later bad arguments are still logged, but the
				// call still returns 5.
				if ("ElementName".equalsIgnoreCase(argName)) {
					label = (String)cArg.getValue();
					if (!ProviderLibs.isElementNameValid(label)) {
						mLogger.log(Level.WARNING, "{0} {1} is not valid - \"{2}\"  ", new Object[] {"CreateElementReplica","ElementName",label});
						retVal = 5;	
						label = null; // reset the name
					}
					continue;
				}
				else if (	"SourceAccessPoint".equalsIgnoreCase(argName) || 
							"ReplicationSettingData".equalsIgnoreCase(argName) ||
							"Job".equalsIgnoreCase(argName) ||
							"TargetAccessPoint".equalsIgnoreCase(argName) ||
							"Synchronization".equalsIgnoreCase(argName)) {
					// do nothing     
				}
				else if (	"TargetElement".equalsIgnoreCase(argName) ||	// only null is supported 
							"TargetPool".equalsIgnoreCase(argName)) 
				{										
					// TargetElement and TargetPool are allowed only when their value is null.
					if (null != cArg.getValue()) {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
						                ") because the method argument \"" + argName + "\"" +
										"had a non-null value but only " +
										"null is supported");
						break;
					}
				} else if ("SyncType".equalsIgnoreCase(argName))
				{		
					// A value of another CIM type makes this cast throw, which the outer catch
					// turns into return code 4 rather than 5; the same holds for the other casts
					// in this loop.
					UnsignedInteger16 syncType = (UnsignedInteger16)cArg.getValue();
					// When SyncType is present, null or anything other than 7 is rejected; an
					// absent SyncType argument is not checked at all.
					if (null == syncType || syncType.compareTo(ProviderConstants.UINT16_SEVEN) != 0) {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
							            ") because the method argument \"SyncType\"" +
										" had a value of " +
										syncType + " but only a value of " +
										ProviderConstants.UINT16_SEVEN + " is supported");	
						break;
					}
				} else if ("Mode".equalsIgnoreCase(argName)) 
				{	
					UnsignedInteger16 mode = (UnsignedInteger16)cArg.getValue();
					// Unlike SyncType, a null Mode is accepted; only a non-null value other than 2
					// fails.
					if (null != mode && mode.compareTo(ProviderConstants.UINT16_TWO) != 0) {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
					                    ") because the method argument \"Mode\"" +
										"had a value of " +
										mode + " but " +
										"only a value of " +
										ProviderConstants.UINT16_TWO + " or null is supported");
						break;
					}
				}
				else if ("WaitForCopyState".equalsIgnoreCase(argName))
				{					
					UnsignedInteger16 waitForCopyState = (UnsignedInteger16)cArg.getValue();
					// When present, WaitForCopyState must be exactly 4; null is rejected.
					if (null == waitForCopyState || waitForCopyState.compareTo(ProviderConstants.UINT16_FOUR) != 0) {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
	                            ") because the method argument \"WaitForCopyState\"" +
								"had a value of " +
								waitForCopyState + " but " +
								"only a value of " +
								mWaitForCopyState + " is " +
								"supported");	
						break;
					}
				}	
				else if ("SourceElement".equalsIgnoreCase(argName))
				{
					// Kept for the checks after the loop. If SourceElement never appears, the null
					// check after the loop reports 5.
					opSourceElement = (CIMObjectPath) cArg.getValue();
					if (null == opSourceElement) {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
									    ") because the method argument \"SourceElement was null" +
										" but a non-null value is required");
						break;
					}
					
					// The class name comparison ignores case by lowercasing both sides, so
					// hitachi_storagevolume matches as well.
					if (!opSourceElement.getObjectName().toLowerCase().equals("HITACHI_StorageVolume".toLowerCase()))
					{						
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
								        ") because the method argument \"SourceElement was not an object path for" + 
										" the class: " + "HITACHI_StorageVolume");
						break;
					}
				}												
				else if ("TargetSettingGoal".equalsIgnoreCase(argName))
				{
					// TargetSettingGoal is optional: null skips the class check and leaves
					// opTargetSettingGoal null for the job.
					opTargetSettingGoal = (CIMObjectPath) cArg.getValue();
					if (null == opTargetSettingGoal) {
						continue;
					}
					String opName = opTargetSettingGoal.getObjectName();
					// Accepted only as a reference to HITACHI_SnapshotPoolSetting, compared
					// ignoring case.
					if (!"HITACHI_SnapshotPoolSetting".equalsIgnoreCase(opName)) {
						retVal = 5;
						           
						mLogger.log(Level.SEVERE, "{0} returned error \"Invalid_Parameter\" ({1}) because the method argument \"{2}\" is a {3} but must a {4}",
								                   new Object[]{"CreateElementReplica",
															Integer.valueOf(5),
															argName,
															opTargetSettingGoal.getObjectName(),
															"HITACHI_SnapshotPoolSetting"});
						break;
					}
				}			
				else {
					// Any argument name not listed above is rejected with 5, so a misspelled
					// parameter is never silently ignored.
					retVal = 5;
					mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
                            ") because the method argument \"" + argName + "\"" +
							" is not a valid argument name");	
					break;
				}
			}	
						
			// Runs only when the loop finished without an error. SourceElement is required here,
			// because the loop checks it only when the argument is present.
			if (retVal == 0) {
				if (null == opSourceElement) {
					retVal = 5;
					mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
				                    ") because the method argument \"SourceElement was null" +
									" but a non-null value is required");
				}
				else {
					// The volume is looked up by its DeviceID key on the device from the service
					// path's SystemName, not on anything named in the SourceElement path.
					String deviceIDKeyVal = null != opSourceElement.getKey("DeviceID") ? (String)opSourceElement.getKey("DeviceID").getValue() : null;
					if (null != deviceIDKeyVal) {
						dnSourceElement = DeviceNumber.find(deviceIDKeyVal, device.getRMIObject());
					}
					if (null != dnSourceElement) {
						// Checks on the found volume can still turn the result into 5; see
						// validateSourceElement.
						retVal = validateSourceElement(dnSourceElement);
					}
					else {
						retVal = 5;
						mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
	                            ") because the StorageVolume referenced by the method argument \"SourceElement\" could not be found: " +
								opSourceElement);
					}						
				}
			}
			if (retVal == 0)
			{
				// User name and host are taken from HitachiAuthService when the job is built. The
				// job receives the resolved DeviceNumber rather than the raw SourceElement path.
				CreateElementReplica createElementReplica = new CreateElementReplica(HitachiAuthService.getUserName(),
	                                                                                 HitachiAuthService.getHost(),
	                                                                                 pOp,
	                                                                                 dnSourceElement,
	                                                                                 opTargetSettingGoal,
	                                                                                 label,
	                                                                                 mHandle);
				// A null job means submission did not produce a job; that is reported as 4 and no
				// output argument is set.
				CIM_ConcreteJob conJob = createElementReplica.submitJob(); 				
				if( conJob != null)
				{
					// On success the code becomes 4096 (0x1000), telling the client the work
					// continues in the job referenced by the Job output argument.
					mLogger.log(Level.INFO, "Job created: {0}, Params: {1}", new Object[] {conJob.getInstanceID(),createElementReplica.toString()});							
					CIMObjectPath tJob = conJob.getCIMObjectPath(pOp);
					// pOutArgs needs at least one slot; an empty array makes this assignment
					// throw, which the catch turns into 4.
					pOutArgs[0] = new CIMArgument("Job", new CIMDataType("CIM_ConcreteJob"), tJob);

					// This means that we have a job and are running async
					retVal = 0x1000; 
				}
				else {
					retVal = 4;
				}
			}					
		}			
    	catch(Throwable th) {
			// Any exception from validation, lookup or job submission is reduced to 4 and logged
			// with its stack trace; the client sees only the code.
			retVal = 4;
			mLogger.log(Level.SEVERE, "CreateElementReplica- Returning \"Failed\" (" + retVal + ") because an exception was caught", th);
		}
		
		// Wrapped as UnsignedInteger32 so that invokeMethod can return it directly as the method
		// result.
		return new UnsignedInteger32(retVal);
	}

	/**
	 * Handles the ModifyReplicaSynchronization extrinsic method for an existing
	 * HITACHI_SnapshotSynchronized association. Only Operation 19 is supported; the
	 * work is done by a submitted job.
	 * 
	 * Return codes: 
	 * 
	 * Return 4 indicates Failed 
	 * Return 5 indicates Invalid Parameter 
	 * Return 4096 indicates the method is operating asynchronously 
	 * 
	 */
	
	private Object extrinsic_ModifyReplicaSynchronization(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
	throws WBEMException
	{
		// Resolved outside the try, as in CreateElementReplica, so a failed device lookup leaves
		// as an exception rather than code 4.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
		// This is the only Operation value the method accepts; it is compared by int value.
		UnsignedInteger16 mOperation = new UnsignedInteger16(19);
		CIMObjectPath opSynchronization = null;		
		int retVal = 0;

		
    	try
		{			
    		// Argument checking stops at the first invalid argument
    		for (CIMArgument<?> cArg : pInArgs) {    	
    			if (null == cArg) {
    				continue;
    			}
    			
				String argName = cArg.getName();
				
				// These arguments are accepted and ignored whatever their value, including
				// WaitForCopyState, which CreateElementReplica does check.
				if (	"WaitForCopyState".equalsIgnoreCase(argName) || 
						"SyncPair".equalsIgnoreCase(argName) ||
						"Force".equalsIgnoreCase(argName) ||
						"Job".equalsIgnoreCase(argName) ||
						"ReplicationSettingData".equalsIgnoreCase(argName)) {
    				continue;// not supported
    			}
    			else if ("SettingsState".equalsIgnoreCase(argName)) {					
					// SettingsState is allowed only with a null value.
					if (null != cArg.getValue()) {
						retVal = 5;
						mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" (5" + 
								") because the method argument \"" + argName + "\"" +
								"had a non-null value but only " +
								"null is supported");
						break;
					}
				}
    			else if ("Operation".equalsIgnoreCase(argName)) {
					UnsignedInteger16 operation = (UnsignedInteger16)cArg.getValue();
					// When Operation is present, null or any value other than 19 is rejected; an
					// absent Operation argument is not checked.
					if (null == operation || operation.intValue() != mOperation.intValue()) {
						retVal = 5;
						mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" (5" + 
								                ") because the method argument \"Operation\"" +
												" had a value of " +
												operation + " but only a value of " +
												mOperation + " is supported");	
						break;
					}
				}
    			else if ("Synchronization".equalsIgnoreCase(argName)) {
					// Kept for the instance lookup and key extraction after the loop.
					opSynchronization = (CIMObjectPath)cArg.getValue();
					if (null == opSynchronization) {
						retVal = 5;
						mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" (5" + 
                                        ") because the method argument \"Synchronization was null" +
										" but a non-null value is required");
						break;
					}
					
					// Only a reference to HITACHI_SnapshotSynchronized is accepted, compared
					// ignoring case.
					if (!opSynchronization.getObjectName().toLowerCase().equals("HITACHI_SnapshotSynchronized".toLowerCase()))
					{						
						retVal = 5;
						mLogger.severe("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" (5" + 
								        ") because the method argument \"Synchronization was not an object path for" + 
										" the class: " + "HITACHI_SnapshotSynchronized");
						break;
					}					
				} else {
					// Unknown argument names stop the loop with 5.
					retVal = 5;
					mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" (5" + 
                            ") because the method argument \"" + argName + "\"" +
							" is not a valid argument name");	
					break;
				}
    		}
    				
			// Stays null unless the association can be fetched. The job later receives this
			// instance alongside the two volumes.
			CIMInstance instSnapshotSynchronized = null;
			
			if (retVal == 0) {
				if (null == opSynchronization) {
					retVal = 5;
					mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" (5" + 
	                                    ") because the method argument \"Synchronization was null" +
										" but a non-null value is required");
				} 
				else {
					// The association's instrumentation is looked up by class name, so its own
					// getInstance rules decide whether the pair exists.
					SnapshotSynchronizedInstrumentation snapshotSyncInst =
							(SnapshotSynchronizedInstrumentation)BaseAssocInstrumentation.getInstrumentationInstance(
									"com.elbelio.smi.instrumentation.SnapshotSynchronizedInstrumentation");
					
					try {
						// A lookup failure is swallowed here and treated the same as a missing
						// instance, so an association path that no longer resolves returns 5
						// rather than a CIM error.
						instSnapshotSynchronized = snapshotSyncInst.getInstance(opSynchronization, false, true, null);
					}
					catch (WBEMException e) {
						// do nothing, we will check if the instance is null next
					}
						
					if (null == instSnapshotSynchronized) {
						retVal = 5;
						mLogger.warning("ModifyReplicaSynchronization returned error \"Invalid_Parameter\" (5" + 
	                                    ") because the method argument \"Synchronization was null" +
										" but a non-null value is required");
					}
				}
			}

			if (retVal == 0) {
				// Now that we have an instance of HITACHI_SnapshotSynchronized, get the DeviceNumber
				// objects from the Device ID values in the SystemElement and SyncedElement key vals
				DeviceNumber[] snapshotSynchronizedDNs = null;
				// The association path carries its two ends as reference keys SystemElement and
				// SyncedElement. If either is missing the result is 4, not 5.
				CIMObjectPath 		opSystemElement = 	null != opSynchronization.getKey("SystemElement") ? 
														(CIMObjectPath)opSynchronization.getKey("SystemElement").getValue() : null;
				CIMObjectPath 		opSyncedElement = 	null != opSynchronization.getKey("SyncedElement") ? 
														(CIMObjectPath)opSynchronization.getKey("SyncedElement").getValue() : null;
				
				if (null == opSyncedElement || null == opSystemElement) {
					retVal = 4;
				}
				else {
					// Each end must carry a DeviceID key; a missing one also gives 4.
					String systemElementDeviceID = 		null != opSystemElement.getKey("DeviceID") ? 
														(String)opSystemElement.getKey("DeviceID").getValue() : null;

					String syncedElementDeviceID = 		null != opSyncedElement.getKey("DeviceID") ? 
														(String)opSyncedElement.getKey("DeviceID").getValue() : null;

					if (null == systemElementDeviceID || null == syncedElementDeviceID) {
						retVal = 4;
					}		
					else {
						// Both volumes are resolved on the device named by the service path, and
						// the synced element is looked up only after the system element is found.
						DeviceNumber systemElementDeviceNumber = DeviceNumber.find(systemElementDeviceID,device.getRMIObject());
						if (null != systemElementDeviceNumber) {							
							DeviceNumber syncedElementDeviceNumber = DeviceNumber.find(syncedElementDeviceID,device.getRMIObject());							
							if (null != syncedElementDeviceNumber) {								
								// Index 0 holds the SystemElement volume and index 1 the
								// SyncedElement volume, and the job gets them in that order.
								snapshotSynchronizedDNs = new DeviceNumber[2];
								snapshotSynchronizedDNs[0] = systemElementDeviceNumber;
								snapshotSynchronizedDNs[1] = syncedElementDeviceNumber;
							}
							else {
								retVal = 4;
								mLogger.warning("ModifyReplicaSynchronization returned error \"FAILED\" (4" + 
                                        		") because the service could not find the DeviceNumber object for the SyncedElement");
							}
						}
						else {
							retVal = 4;
							mLogger.warning("ModifyReplicaSynchronization returned error \"FAILED\" (4" + 
                                    		") because the service could not find the DeviceNumber object for the SystemElement");
						}
					}
				}
				
				// Now that we have all the pieces and parts, go async
				if (null != snapshotSynchronizedDNs) {
					// Reached only when both DeviceNumbers were found; otherwise retVal is already
					// 4 and no job is created.
					ModifyReplicaSynchronization modifyReplicaSynchronization = new ModifyReplicaSynchronization(HitachiAuthService.getUserName(),
	                                                                                 							HitachiAuthService.getHost(),
	                                                                                 							pOp, 
	                                                                                 							snapshotSynchronizedDNs,   			 
	                                                                                 							instSnapshotSynchronized);
					CIM_ConcreteJob conJob = modifyReplicaSynchronization.submitJob(); 				
					// As in CreateElementReplica, a null job yields 4, and success yields 4096
					// with the job path in pOutArgs[0].
					if( conJob != null)
					{
						mLogger.log(Level.INFO, "Job created: {0}, params : {1}", new Object[] {conJob.getInstanceID(), modifyReplicaSynchronization.toString()});							
						CIMObjectPath tJob = conJob.getCIMObjectPath(pOp);
						pOutArgs[0] = new CIMArgument("Job", new CIMDataType("CIM_ConcreteJob"), tJob);
						
						// This means that we have a job and are running async
						retVal = 0x1000; 
					}
					else {
						retVal = 4;
					}		
				}
			}
		} 
		catch(Throwable th) {
				// Any exception, including one from the association lookup beyond the swallowed
				// WBEMException, becomes 4 and is logged.
				retVal = 4;
				mLogger.log(Level.SEVERE, "ModifyReplicaSynchronization- Returning \"Failed\" (" + retVal + ") because an exception was caught", th);
		}
		return new UnsignedInteger32(retVal);
   }
	
	/**
	 * Builds the instance from the four keys of the object path plus fixed status properties.
	 * Apart from the SystemName key, no value is read from the device.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList, Object...o) throws Exception {
		
		CIMObjectPath retOP = generateObjectPath(op, o);

		CIMProperty<?> [] keys = retOP.getKeys();
		
		// Strips the 8-character prefix "HITACHI_", giving ReplicationService, which is used for
		// Caption, Description and ElementName as well as the Name key.
		String repSrvcName = "HITACHI_ReplicationService".substring("HITACHI_".length());
		
		// keys[0] to keys[3] rely on the key order set in generateObjectPath: CreationClassName,
		// SystemCreationClassName, Name, SystemName.
		CIMProperty<?> [] retProps = {keys[0],keys[1],keys[2],keys[3],
				new CIMProperty("StartMode",CIMDataType.STRING_T,"Automatic",false),
				new CIMProperty("Started",CIMDataType.BOOLEAN_T,Boolean.valueOf(true),false), /* Always started*/
				new CIMProperty("EnabledState",CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE,false),
				new CIMProperty("RequestedState",CIMDataType.UINT16_T,ProviderConstants.UINT16_TWELVE,false),
				new CIMProperty("EnabledDefault",CIMDataType.UINT16_T,ProviderConstants.UINT16_TWO,false),
				new CIMProperty("OperationalStatus",CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},false),
				new CIMProperty("StatusDescriptions",CIMDataType.STRING_ARRAY_T, new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)},false),
				new CIMProperty("HealthState",CIMDataType.UINT16_T,ProviderConstants.UINT16_FIVE,false),
				new CIMProperty("Caption",CIMDataType.STRING_T,repSrvcName,false),
				new CIMProperty("Description",CIMDataType.STRING_T,repSrvcName,false),
		      	new CIMProperty("ElementName",CIMDataType.STRING_T,repSrvcName,false),
		};

		// filterProperties trims the result to propList; the keys and properties are built the
		// same way regardless of the list.
		return (new CIMInstance(retOP, retProps)).filterProperties(propList);		
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object...o) throws Exception {

		// The single vararg is expected to be an RMIObjectCache; it is checked with
		// validateVARArgs before being cast below.
		ProviderLibs.validateVARArgs(new Class[]{RMIObjectCache.class}, o, "HITACHI_ReplicationService");
		
		RMIObjectCache rmiObj = (RMIObjectCache)o[0];

		// SystemName is the only key that varies, so each managed storage system yields exactly
		// one service path.
		CIMProperty<?>[] keys = {
				new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_ReplicationService", true),
				new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem",true),
				new CIMProperty("Name", CIMDataType.STRING_T, "HITACHI_ReplicationService".substring("HITACHI_".length()),true),
				new CIMProperty("SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(),true),
		};		
		
		// Scheme, host, port, namespace and XML schema name are copied from the request path, so
		// the result points back at the same server and namespace.
		return new CIMObjectPath(op.getScheme(), 
								 op.getHost(), 
								 op.getPort(),
								 op.getNamespace(), 
								 "HITACHI_ReplicationService", 
								 keys,
								 op.getXmlSchemaName());
	}
	
	/**
	 * Fetch a single instance for the object path passed.  
	 * 
	 */	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		
		// The device comes from the SystemName key before the try, so an exception from this
		// lookup is not wrapped as CIM_ERR_FAILED here.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		
    	try {
    		
			// The class name must match exactly, case included, unlike the case-ignoring class
			// checks in the extrinsic methods.
			CIMProperty<?> cpCCN = op.getKey("CreationClassName");			
    		String ccName = null != cpCCN ? (String) cpCCN.getValue() : null;
			
    		/* If CCN is null or is not the class we expect then its not a valid
    		 * class oriented request 
    		 */
    		
			if((null == ccName) || (!(ccName.equals("HITACHI_ReplicationService"))))
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}
					
			// Now validate the system name param
			String sysName = device.getStorageSystemName();
			// A SystemName that is absent or names a different system than the resolved device is
			// reported as not found rather than failed.
			String sysNameVal =  null != op.getKey("SystemName") ? (String)op.getKey("SystemName").getValue() : null;

			if ( (null == sysNameVal) || (!(sysNameVal.equals(sysName))) )
				{
					throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
				}
		      
			// Passes the device's RMI object, the same vararg that enumerate passes, so both build
			// identical instances.
			return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
    	}
    	catch(WBEMException we) {
    		// Rethrown unchanged so that the NOT_FOUND errors above are not rewrapped as
    		// CIM_ERR_FAILED by the catch below.
    		throw we;
    	}
    	catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);

			throw we;
    	}
	}
	
    /**
     * Dispatches by method name, ignoring case. Both handlers return a new UnsignedInteger32
     * whenever they return at all, so a matched name never reaches the METHOD_NOT_FOUND throw.
     */
    public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
    throws WBEMException {
    	try {
    		Object ret = null;
    		if (pMethodName.equalsIgnoreCase("CreateElementReplica")) {
    			ret = extrinsic_CreateElementReplica(pOp, pInArgs, pOutArgs);	    			
    		}
    		else if (pMethodName.equalsIgnoreCase("ModifyReplicaSynchronization")) {
    			ret = extrinsic_ModifyReplicaSynchronization(pOp, pInArgs, pOutArgs);
    		}
    		if (null != ret) {
    			return ret;
    		}
    	}
    	catch(WBEMException we) {
    		// WBEMExceptions from the handlers, such as a failed device lookup, pass through with
    		// their original error code.
    		throw we;
    	}
    	catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
			throw we;
    	}
    	
		// Reached only for method names other than the two handled above.
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
				  				pOp.getObjectName() + " does not support the method: " + pMethodName);
    }
 
    /* Check to ensure that the source of a replica is a valid source element */
    private int validateSourceElement(DeviceNumber dnSourceElement) throws WBEMException {
    	
    	// Checks run in a fixed order and the first failure decides the result: LU paths, then
    	// pool volume, then mainframe volume, then Usage. The return value is 0 or 5.
    	int retVal = 0;
    	if (!dnSourceElement.hasPaths()) {
			retVal = 5;
			mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
	                        ") because the StorageVolume referenced by the method argument \"SourceElement\" did not have any LU Paths: " +
							dnSourceElement.getDNAsString());
		}
					
		else if (dnSourceElement.isVolumeIsPool()) {
			retVal = 5;
			mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
	                        ") because the StorageVolume referenced by the method argument \"SourceElement\" is a pool volume: " +
							dnSourceElement.getDNAsString());
		}
		
		else if (dnSourceElement.isMFVolume()) { 
			retVal = 5;
			mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
	                        ") because the StorageVolume referenced by the method argument \"SourceElement\" is a MainFrame volume: " +
							dnSourceElement.getDNAsString());
		}
		
		else if (	dnSourceElement.getUsageValue().intValue() != 32768 &&
					dnSourceElement.getUsageValue().intValue() != 2) {

			// Only Usage 2 (Unrestricted) or 32768 (Thin Provisioning volume) passes, as the
			// message states; a volume with Usage 3, for example, fails here.
			retVal = 5;
			mLogger.severe("CreateElementReplica returned error \"Invalid_Parameter\" (5" + 
	                        ") because the StorageVolume referenced by the method argument \"SourceElement\"" + 
	                        " must have a Usage value of " + 
	                        "2" + 
	                        " (Unrestricted) or " + 
	                        "32768" + 
	                        " (Thin Provisioning volume) but it has a value of: " +
							dnSourceElement.getUsageValue());
		}	
		// The result is assigned to retVal in CreateElementReplica, where any non-zero value
		// prevents the job from being created.
		return retVal;
    }
}
