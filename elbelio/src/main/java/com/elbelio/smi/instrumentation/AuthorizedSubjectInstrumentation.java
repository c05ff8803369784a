/*
 * Turns changes in cached port and host-group records into CIM creation and deletion indications
 * for the AuthorizedSubject association, one per host WWN. The constructor gives the base
 * association class the class names, role names and instrumentations for both ends. The cache
 * callbacks build each end's object path through those instrumentations, join the two paths with
 * generateInstance, and deliver the wrapped indication through mHandle. processIndicationFilter
 * sets the add and delete listen flags from subscription queries. It also registers or unregisters
 * this object with CacheUpdater when isListening changes.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class AuthorizedSubjectInstrumentation extends BaseAssocInstrumentation 
	implements CacheUpdateNotifier {
	
	/**
	 * The callbacks depend on this order: they pass the host-group record to reference 1, the
	 * privilege end, and the device object to reference 2, the hardware ID end.
	 */
	protected AuthorizedSubjectInstrumentation(){
		super ( "HITACHI_AuthorizedSubject", 
		       "HITACHI_AuthorizedPrivilege",
		       "Privilege",
		       BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"),
		       "HITACHI_StorageHardwareID", 
		       "PrivilegedElement",
		       BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation") );
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj){
		// When nothing is subscribed, the method returns without building any paths or instances.
		if ( isListening() ) {
			try{
				// The cast assumes this registration only delivers PortandHostGroupInfo objects.
				// Any other type throws ClassCastException, which the catch below logs.
				PortandHostGroupInfo phgi = (PortandHostGroupInfo) pObj;
				String [] hostWWNs = phgi.getHostWWNs();
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(phgi.getSerialNumber());
				// Each host WWN gets its own indication: a group with three WWNs yields three
				// creation indications, and an empty array yields none.
				for ( String hostWWN : hostWWNs ) {
					// Create the new namespace CIMObjectPath
					CIMObjectPath opNamespace = new CIMObjectPath( null, null, null,
							                                       ProviderLibs.getImplementationNamespace(),
							                                       "", null);

					// The privilege path is keyed from the host-group record and the WWN, while
					// the hardware ID path is keyed from the device's RMI object and the same WWN.
					CIMObjectPath opAuthorizedPrivilege = getReference1Instrumentation().generateObjectPath(opNamespace, phgi, hostWWN);
					CIMObjectPath opStorageHardwareID = getReference2Instrumentation().generateObjectPath(opNamespace, device.getRMIObject(), hostWWN);
					
					CIMInstance instAuthorizedSubject = generateInstance(opNamespace, false, false, null, opAuthorizedPrivilege, opStorageHardwareID);

					// Create the indication instance
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstCreationInstance(instAuthorizedSubject);
					mHandle.deliverEvent( indication, null );
				}
			}catch(Throwable t){
				// The try wraps the whole loop, so a failure on one WWN skips the remaining WWNs
				// of this record. The error is logged and never rethrown into the cache updater.
				mLogger.log( Level.SEVERE, "Caught exception trying to generate a HITACHI_AuthorizedSubject added indication instance", t );
			}
		}
	}

	// Cache callback methods
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj){
		// Mirrors cacheItemAdded step for step, but emits deletion indications.
		if ( isListening() ){
			try{
				PortandHostGroupInfo phgi = (PortandHostGroupInfo) pObj;
				String [] hostWWNs = phgi.getHostWWNs();
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(phgi.getSerialNumber());
				for ( String hostWWN : hostWWNs ) {
					// Create the new namespace CIMObjectPath
					CIMObjectPath opNamespace = new CIMObjectPath( null, null, null,
							                                       ProviderLibs.getImplementationNamespace(),
							                                       "", null);

					CIMObjectPath opAuthorizedPrivilege = getReference1Instrumentation().generateObjectPath(opNamespace, phgi, hostWWN);
					CIMObjectPath opStorageHardwareID = getReference2Instrumentation().generateObjectPath(opNamespace, device.getRMIObject(), hostWWN);
					// The paths are built exactly as in cacheItemAdded, so a deletion names the
					// same association instance that a creation reported.
					CIMInstance instAuthorizedSubject = generateInstance(opNamespace, false, false, null, opAuthorizedPrivilege, opStorageHardwareID);

					// Create the indication instance
					IndicationHelper helper = new IndicationHelper(mHandle);
					CIMInstance indication = helper.createInstDeletionInstance(instAuthorizedSubject);
					mHandle.deliverEvent( indication, null );
				}
			}catch(Throwable t){
				mLogger.log( Level.SEVERE, "Caught exception trying to generate a HITACHI_AuthorizedSubject deleted indication instance", t );
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj){
		if ( isListening() ){
			// pObj is the record's earlier state; its current state is fetched again below.
			PortandHostGroupInfo oldPhgi = (PortandHostGroupInfo ) pObj;
			// The device is looked up once from the old serial number and used for both removed
			// and added WWNs.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(oldPhgi.getSerialNumber());
			PortandHostGroupInfo newPhgi = null;
			// Get a new PortandHostGroupInfo object by searching for the same attributes as the one passed in.
			try{
				// The lookup matches on serial number, port ID and host group ID. If it throws or
				// returns null, no indication is sent for this modification.
				newPhgi = PortandHostGroupInfo.find ( oldPhgi.getSerialNumber(), null, null, String.valueOf(oldPhgi.getPortID()), String.valueOf(oldPhgi.getHostgroupID()), null, true, null );
			}catch(Throwable t){
				mLogger.log( Level.SEVERE, "Caught exception trying to find new PortandHostGroupInfo using values of modified  PortandHostGroupInfo", t );
			}

			if (null != newPhgi){
				String [] oldWWNs = oldPhgi.getHostWWNs();
				HashSet<String> oldWWNSet = ProviderLibs.arrayToSet(oldWWNs);
				String [] newWWNs = newPhgi.getHostWWNs();
				HashSet<String> newWWNSet = ProviderLibs.arrayToSet(newWWNs);
				// One namespace path is shared by every WWN here, whereas the add and delete
				// callbacks build a fresh one per WWN.
				CIMObjectPath opNamespace = new CIMObjectPath( null, null, null,
                                                               ProviderLibs.getImplementationNamespace(),
                                                               "", null);
				// This is a set difference: with old {A,B} and new {B,C}, A gets a deletion, C
				// gets a creation, and B, present in both, gets nothing.
				for( String hostWWN : oldWWNs){
					if (! newWWNSet.contains(hostWWN)) {
						// Each WWN has its own try, so one failure does not stop the others,
						// unlike the add and delete callbacks.
						try{
							// Removed WWNs are keyed from oldPhgi so the path matches the one used
							// when they were created.
							CIMObjectPath opAuthorizedPrivilege = getReference1Instrumentation().generateObjectPath(opNamespace, oldPhgi, hostWWN);
							CIMObjectPath opStorageHardwareID = getReference2Instrumentation().generateObjectPath(opNamespace, device.getRMIObject(), hostWWN);
		
							CIMInstance instAuthorizedSubject = generateInstance(opNamespace, false, false, null, opAuthorizedPrivilege, opStorageHardwareID);
		
							// Create the indication instance
							IndicationHelper helper = new IndicationHelper(mHandle);
							CIMInstance indication = helper.createInstDeletionInstance(instAuthorizedSubject);
							mHandle.deliverEvent( indication, null );
						}catch(Throwable t){
							mLogger.log( Level.SEVERE, "Caught exception trying to generate an HITACHI_AuthorizedSubject deleted indication instance", t );
						}
					}
				}
				for( String hostWWN : newWWNs){
					if (! oldWWNSet.contains(hostWWN)) {
						try{
							// Added WWNs are keyed from the freshly found newPhgi.
							CIMObjectPath opAuthorizedPrivilege = getReference1Instrumentation().generateObjectPath(opNamespace, newPhgi, hostWWN);
							CIMObjectPath opStorageHardwareID = getReference2Instrumentation().generateObjectPath(opNamespace, device.getRMIObject(), hostWWN);	
							CIMInstance instAuthorizedSubject = generateInstance(opNamespace, false, false, null, opAuthorizedPrivilege, opStorageHardwareID);

							// Create the indication instance
							IndicationHelper helper = new IndicationHelper(mHandle);
							CIMInstance indication = helper.createInstCreationInstance(instAuthorizedSubject);
							mHandle.deliverEvent( indication, null );
						}catch(Throwable t){
							mLogger.log( Level.SEVERE, "Caught exception trying to generate a HITACHI_AuthorizedSubject added indication instance", t );
						}
					}
				}
			}
		}
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStorageHardwareID){
		// The table is returned empty when the path has no InstanceID key or that key has a null
		// value.
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		CIMProperty<?> cpInstanceID = opStorageHardwareID.getKey("InstanceID");
		String cvInstanceID = null != cpInstanceID ? (String)cpInstanceID.getValue() : null;
		if ( null != cvInstanceID ){
			// To search for privileges from a hardware ID path, the whole InstanceID becomes
			// ElementName. The ending segment that getEndString takes after the separator
			// character becomes HostWWN.
			hTable.put( "ElementName", cvInstanceID );
			// Get the host WWN and record
			String hostWWN = ProviderLibs.getEndString(cvInstanceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			hTable.put( "HostWWN", hostWWN );
		}
		return hTable;
	}
	
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opAuthorizedPrivilege){
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		
		CIMProperty<?> cpInstanceID = opAuthorizedPrivilege.getKey("InstanceID");
		String cvInstanceID = null != cpInstanceID ? (String)cpInstanceID.getValue() : null;
		if ( null != cvInstanceID ){
			// This is the reverse lookup: the privilege path's whole InstanceID becomes SystemName
			// for finding hardware IDs, and its ending segment becomes HostWWN.
			hTable.put( "SystemName", cvInstanceID );
			// Get the host WWN and record
			String hostWWN = ProviderLibs.getEndString(cvInstanceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			hTable.put( "HostWWN", hostWWN );
		}
		return hTable;		
	}
	
	@Override
	public void processIndicationFilter( final String query, final boolean startListening ){
		// The state is captured before any flag changes so the check at the end can detect a
		// transition.
		boolean oldListenState = isListening();

		// Queries must match one of the two strings exactly, ignoring case. Any other text, even
		// with different spacing, changes neither flag, so no registration change follows.
		if ( "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_AuthorizedSubject".equalsIgnoreCase(query) ) {
			if ( startListening ){
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if ( "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_AuthorizedSubject".equalsIgnoreCase(query) ) {
			if ( startListening ){
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		}
		
		// Registration changes only when isListening flips from false to true or back. Calls that
		// leave it unchanged neither register nor unregister again.
		if ( !oldListenState && isListening() ){
	            // registering for eventing
	        CacheUpdater.registerUpdateCallback ( CacheUpdater.CallBackType.PORTHOSTGROUP, this, null );
		} else if ( oldListenState && !isListening() ) {
	            // unregistering for eventing
	        CacheUpdater.unregisterUpdateCallback ( CacheUpdater.CallBackType.PORTHOSTGROUP, this, null );
		}
	}
}
