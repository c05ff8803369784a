package com.elbelio.smi.common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A runnable used to poll for indications for a specific class name
 * (CIM class name used to lookup instance associated with the poller).
 */
public class IndicationPollingWorker extends IndicationHelper 
				implements Runnable {
	
	/**
	 * Keyed by object path. Compound updates are done inside synchronized blocks on this table.
	 */
	Hashtable<CIMObjectPath, CIMInstance> mHashPreviousInstances;	
	volatile boolean mIsRunning;
	volatile boolean mKeepRunning;
	volatile boolean mHaveBaseline;
	volatile boolean mSkipWait = false;
	CIMObjectPath mOpClassname;
	boolean mIsListenCreation = false;
	boolean mIsListenDeletion = false;
	boolean mIsListenModification = false;

	/**
	 * 30000 ms split into six naps of 5000 ms, so stop or updateEvent is seen within about 5 s.
	 */
	private static final int WAIT_TIME = 30000;	// wait time between enumeration calls

	/** this provider's logger */
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Constructor.
	 * 
	 * @param pHandle
	 *            the provider handle
	 * @param classname
	 *            the classname we are looking for
	 */
	public IndicationPollingWorker(final ProviderHandle pHandle, CIMObjectPath classname) {
		super(pHandle);
		mHashPreviousInstances = new Hashtable<CIMObjectPath, CIMInstance>();
		mOpClassname = classname;
		mHaveBaseline = false;
	}
	
	public boolean isListenCreation(){
		return mIsListenCreation;
	}
	
	public boolean isListenDeletion(){
		return mIsListenDeletion;
	}
	
	public boolean isListening(){
		return mIsListenCreation || mIsListenDeletion || mIsListenModification;
	}
	
	public boolean isListenModification(){
		return mIsListenModification;
	}
	
	public boolean isRunning(){
		return mIsRunning;
	}

	/**
	 * Polls the instances of the class, compares them with the previous
	 * round and delivers the resulting indications until stopped.
	 */
	public void run() {
		
		Thread.currentThread().setName(mOpClassname.getObjectName() + " indication poller");
		
		mKeepRunning = true;
		mIsRunning = true;
		while (mKeepRunning) {
			
			// Reset at the start of every round. A request made while the round runs still skips
			// the following wait.
			mSkipWait = false;
			
			// enumerate and process instances
			CloseableIterator<CIMInstance> newInstances = null;
			try {
				newInstances = mHandle.enumerateInstances(mOpClassname, null);
				// The first pass only records the baseline and delivers no indications, whatever
				// the listen flags say.
				if (!mHaveBaseline) {
					// First time is just establishing a baseline...
					mHaveBaseline = true;
					synchronized(mHashPreviousInstances) {
						while (newInstances.hasNext()) {
							CIMInstance instance = newInstances.next();
							CIMObjectPath op = instance.getObjectPath();						
							mHashPreviousInstances.put(op, instance);
						}
					}
					// poll again right away against the new baseline
					continue;
				}
				else if (mKeepRunning) {
					// found these to be present
					HashSet<CIMObjectPath> foundInstances = new HashSet<CIMObjectPath>();
					// The key snapshot is taken before new instances are added. Paths created this
					// round are therefore not in it and cannot be taken as deleted.
					ArrayList<CIMObjectPath> oldPrevKeys = new ArrayList<CIMObjectPath>();
					
					List<CIMInstance> listIndications = new ArrayList<CIMInstance>();
			
					// for each new instance
					synchronized(mHashPreviousInstances) {
						
						// snapshot the keys for re-use
						for (Enumeration<CIMObjectPath> enumPrevKeys = mHashPreviousInstances.keys(); enumPrevKeys.hasMoreElements(); ) {
							oldPrevKeys.add(enumPrevKeys.nextElement());
						}
						
						while (newInstances.hasNext()) {
							final CIMInstance instNew = newInstances.next();
							final CIMObjectPath opNew = instNew.getObjectPath();
							
							// does it exist in the hash of previous instances?
							final CIMInstance instPrev = mHashPreviousInstances.get(opNew);
							// A path present in both rounds counts as found, so the deletion pass
							// below keeps it.
							if (null != instPrev) {
								foundInstances.add(opNew); // record that we found it
								
								// if modified 
								if (mIsListenModification && !instPrev.equals(instNew)) {
									// call back with instance modification
									listIndications.add(createInstModificationInstance(instNew, instPrev));
								}
								// keep the latest state for the next comparison
								mHashPreviousInstances.put(opNew, instNew);
							}else { // previous instance not found									
								// add to previous instances
								mHashPreviousInstances.put(opNew, instNew);
								
								// call back with inst creation
								if (mIsListenCreation) {
									listIndications.add(createInstCreationInstance(instNew));
								}
							}
						}
						
						// delete previous instances that were not found this time
						for (CIMObjectPath opPrev : oldPrevKeys) {
							// Entries missing this round are removed even when deletions are not
							// listened for, so the table follows the current set.
							if (!foundInstances.contains(opPrev)) {
								// Not null: the key came from the snapshot, and the table is held
								// locked throughout.
								CIMInstance instPrev = mHashPreviousInstances.remove(opPrev);
								// call back with instance deletion
								if(mIsListenDeletion){
									listIndications.add(createInstDeletionInstance(instPrev));
								}
							}
						}
					}
					
					// Indications go out after the lock is released. Stopping mid-round drops
					// everything collected in that round.
					if (mKeepRunning) {
						for(CIMInstance indication : listIndications){
							mHandle.deliverEvent(indication, null); // deliver the indication
						}
					}
				}
	
				// hang out until the next time
					if (mKeepRunning && !mSkipWait) {
						// Checked before each nap, so updateEvent cuts the remaining wait short.
						for (int i = 0; i < 6; i++) {  // take 6 naps
							if (mSkipWait) {
								break;
							}
							
							try {
								Thread.sleep(WAIT_TIME/6);
							} catch(InterruptedException ie){
								// ignored, the loop checks mSkipWait
							}
						}
					}
			} catch (WBEMException e2) {
				// Enumeration failures are logged and the loop goes on to the next round.
				mLogger.log(Level.SEVERE, "Caught exception trying to enumerate instances of: " + mOpClassname, e2);
			} finally {
				if (null != newInstances) {
					newInstances.close();
				}
			}
		}
		
		// Set only after the loop exits, so isRunning stays true until the current round or nap
		// ends.
		mIsRunning = false;
	}
	/**
	 * @param operation the indication operation type for which we are managing
	 * @param listen true if this indication type is being watched for
	 */
	public void setIndicationType(final PollingIndicationManager.Operation operation, boolean listen) {
		// Any other operation value leaves every flag unchanged.
		switch (operation) {
			case InstCreation:
				mIsListenCreation = listen;
				break;
			case InstDeletion:
				mIsListenDeletion = listen;
				break;
			case InstModification:
				mIsListenModification = listen;
				break;
				default:
					break;
		}
	}
	
	/**
	 * Asks the polling loop to end.
	 */
	public void stop() {
		// Takes effect at the next mKeepRunning check, at the latest after the current nap.
		mKeepRunning = false;
	}
	
	/**
	 * method to update the poller and not wait for the main thread.
	 */
	public void updateEvent(){
		mSkipWait = true;
	}
}
