/*
 * Runs a replica-pair modification as a job whose success is confirmed by the snapshot cache. The
 * constructor takes exactly two device numbers and registers for snapshot cache callbacks. The
 * first number is the primary volume and the second the secondary. jobStateCallback marks the job
 * started before the transaction. After the transaction it calls processResult, which checks the
 * returned result. On zero, processResult waits until cacheItemDeleted reports a deleted snapshot
 * entry for the same pair. It then unregisters the callback and marks the job done with any error.
 */
package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.SnapshotInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;

public class ModifyReplicaSynchronization extends AbstractJobImpl implements HitachiJobCallbackIF, CacheUpdateNotifier {
	/**
	 * Set by cacheItemDeleted and polled by processResult; volatile so the write is visible to the
	 * waiting loop.
	 */
	private volatile boolean jobDone;
	private boolean registeredCallback = false;
	private static final String METHOD_NAME = "ModifyReplicaSynchronization";

	public ModifyReplicaSynchronization(String pUserName, String pIPAddress, CIMObjectPath owningService,
			DeviceNumber[] synchronizationDNs, CIMInstance instSnapshotSynchronized ) throws WBEMException {
		// The serial number comes from the first device number, which is read before the length
		// check below.
		super(synchronizationDNs[0].getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService,
				"HITACHI_AffectedJobElementStorageVolume","HITACHI_ReplicationCSOwningJobElement",null);

		// Index 0 is matched as the primary volume and index 1 as the secondary in
		// cacheItemDeleted.
		if ( 2 != synchronizationDNs.length ) {
			throw new WBEMException( "Must pass in a non-null DeviceNumber array" );
		}

		// register to receive callbacks for cache updates
        this.jobDone = false;
        // Registered here; the finally block in processResult removes it.
        CacheUpdater.registerUpdateCallback( CacheUpdater.CallBackType.SNAPSHOT, this, null );
        this.registeredCallback = true;
		
		this.setCallback(this);
		setActionItem( synchronizationDNs );
	}

	/**
     * Take action when a new snapshot object is added to the cache
     * @param pObj - new snapshot object
     */
    public <T extends Serializable> void cacheItemAdded( T pObj ) {
		// take no action here, it can't apply to this job
	}

	/**
     * Process a cache updated message when a snapshot relationship has changed
     * @param pObj - previously cached object
     */
    @SuppressWarnings("unchecked")
	public <T extends Serializable> void cacheItemDeleted( T pObj ) {
        // Only a deleted entry whose primary and secondary DN strings both equal this job's pair
        // sets jobDone; any other entry is logged at FINE and ignored. The cast assumes SNAPSHOT
        // callbacks deliver SnapshotInfo objects.
        SnapshotInfo si = (SnapshotInfo)pObj;

        DeviceNumber[] actionDNs = (DeviceNumber[]) getActionItem( );

    	DeviceNumber jobPVol = actionDNs[0];
    	DeviceNumber jobSVol = actionDNs[1];

        mLogger.log( Level.FINE, "ModifyElementReplica Check if pVol, {0}, matches the pVol, {1}, this job ({2}) wants", new Object[]{si.getPVolDNString(), jobPVol.getDNAsString(), getJobID()} );
        if ( si.getPVolDNString( ).equals( jobPVol.getDNAsString( ) ) ) {
            mLogger.log( Level.FINE, "Check if updated cached sVol, {0}, matches the sVol, {1} this job ({2}) wants", new Object[]{si.getSVolDNString(), jobSVol.getDNAsString(), this.getJobID()} );
            if ( si.getSVolDNString( ).equals( jobSVol.getDNAsString( ) ) ) {
            	mLogger.log(Level.FINE, "Job {0}: cache has been updated.", getJobID());
                this.jobDone = true;
            }
            else {
                mLogger.log(Level.FINE, "Job {0}: Cache change did not not match - this is OK", getJobID());
            }
        }
        else {
            mLogger.log(Level.FINE, "Job {0}: pVol change did not match - this is OK", getJobID());
        }
	}

	/**
     * Take action when an existing snapshot object is modified in the cache
     * @param pObj - previously cached object
     */
    public <T extends Serializable> void cacheItemModified( T pObj ) {
		// take no action here, it can't apply to this job
	}

	@Override
	protected Coalescable getCoalescableObject() {
		// A new combiner is returned on every call.
		return new CoalescedModifyReplicaSynchronization();
	}

	@Override
	public void jobStateCallback ( HitachiJobCallbackIF.CallBackType type ) throws WBEMException {
		switch ( type ) {
			case BEFORE_TRANSACTION:
				// update the service
				getHitachiJobServiceObject( ).markServerJobStarted();
				break;

			case AFTER_TRANSACTION:
				processResult( );
				break;

			default:
				break;
		}
		if(type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE){
			getHitachiJobServiceObject( ).updateJob( getJob( ).getCIMInstance( getOwningElement() ) );
		}
	}
	
	/**
	 * On a zero result, polls jobDone every 5 seconds for up to 5 minutes, about 60 checks, and
	 * fails if the cache never confirmed the change. A non-zero result is logged, audited and
	 * turned into an exception. Every exception, including a failed cast of the RMI result,
	 * becomes a WBEMException that marks the job done; a null exception marks success.
	 */
	private void processResult( ) {
		WBEMException we = null;
		try {
			Object t = getRMIResult( );
			Robj_interface_MRCFsetQSPairInfo_OUT jobRet = (Robj_interface_MRCFsetQSPairInfo_OUT)t;
			Robj_interface_MRCFsetQSPairMain data = jobRet.getQSPairMain();
			long result = data.getIResult();
			if ( 0 == result ) {
				// must wait for the cache to update otherwise the snapshots might not show up or the target arrays might be stale
				
				// wait for the callback to succeed, or 5 minutes
				long current = System.currentTimeMillis();
				long end = current + 5 * 60 * 1000;
				// current is refreshed after each sleep, so the loop ends once 5 minutes of wall
				// time pass even if sleeps are interrupted.
				while ( ! this.jobDone && end > current ) {
					try {
						Thread.sleep(5000);
					}
					catch ( InterruptedException ie ) {
						mLogger.log(Level.WARNING, "While waiting for cache update an InterruptedException occurred (non-fatal)", ie);
					}
					
					// refresh the clock for the timeout check
					current = System.currentTimeMillis();
				}
				
				if ( ! this.jobDone ) {
					we = new WBEMException( "Job " + getJobID( ) + " completed successfully, however; we could not detect any changes to the back end" );
				}
			}
			else {
				String msg = "Job ," + this.getJobID() + " received error: 7005 - " + result;
				mLogger.log(Level.SEVERE, msg);
				SMISSecurityLib.auditOperationFailure(getUserName(), getClientIP(), this.getMethodName(), msg, null);
				we = new WBEMException(msg);
			}
		}
		catch ( WBEMException e ) {
			we = e;
		}
		catch ( ClassCastException cce ) {
			we = new  WBEMException( WBEMException.CIM_ERR_FAILED, cce.toString( ), null, cce );
		}
		catch ( Throwable t ) {
			we = new  WBEMException( WBEMException.CIM_ERR_FAILED, t.toString( ), null, t );
		}
		finally {
			// Unregisters whatever the outcome, so the cache stops calling back into this job.
			if ( this.registeredCallback ) {
				CacheUpdater.unregisterUpdateCallback( CacheUpdater.CallBackType.SNAPSHOT, this, null );
			}
		}
		
		getHitachiJobServiceObject( ).markServerJobDone( we );
	}

	@Override
	public String toString() {
		// Lists the method name and both device numbers for logging.
		final StringBuilder builder = new StringBuilder();
		
		builder.append( "ModifyReplicaSynchronization [" );
		builder.append( getMethodName() );
		builder.append( "] Parameters:\nDeviceNumbers: " );
		DeviceNumber[] dns = (DeviceNumber[]) getActionItem( );
		builder.append( Arrays.toString( dns ) );
		
		return builder.toString();
	}
}
