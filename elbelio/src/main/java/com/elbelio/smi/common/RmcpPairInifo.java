/*
 * Builds a shared table that maps each device number with an active pair to its pair type bits,
 * which callers read through the static containsKey and getPairTypeBit. A background daemon thread
 * runs run(), which sets the processing flag and fetches LDEV indexes and their details over RMI.
 * It then filters out ineligible volumes on a fixed thread pool, asks for pair data in batches of
 * up to 4096, and hands each pair summary to ProcessTask workers that write the table. While
 * processing is true, lookups answer false or 0. versionChangeChecker starts such a run limited to
 * changed CUs by leaving their LDEV indexes in a static field that the next run consumes.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJSetGettingParamLDEV;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiRMCPget1PairSummary;
import lanvivan.common.Robj_interface_RJiRMCPgetPair;
import lanvivan.common.Robj_interface_RMCPVerAllPair;
import lanvivan.common.Robj_interface_RMCPVerPairPerCU;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Each instance holds only the serial number of the storage system; the table, the flag and the
 * pending index list are static and so shared by every run.
 */
public class RmcpPairInifo implements Runnable {


	/**
	 * Waits on one validation future and adds its non-null result to the shared synchronized list;
	 * it always returns FALSE, and failures are rethrown as WBEMException from call.
	 */
	private static class FillRCMPListCallable implements Callable<Boolean> {
		/**
		 * One latch shared by all fillers and replaced by each setNumItems call.
		 */
		private static CountDownLatch numItems;
		private final List<Robj_interface_RJiLDEVInfoDetail2> mCopiedIndexes;
		private final Future<Robj_interface_RJiLDEVInfoDetail2> mFuture;

		static void setNumItems(int size) {
			numItems = new CountDownLatch(size);
		}

		static void waitForCompletion() {
			try {
				// An interrupt is logged and not rethrown, so the caller goes on with whatever the
				// list holds at that moment.
				numItems.await();
			} catch (InterruptedException e) {
				mLogger.log(Level.SEVERE, "FillRCMPListCallable was interrupted", e);
			}
		}
		FillRCMPListCallable(List<Robj_interface_RJiLDEVInfoDetail2> copiedIndexes, Future<Robj_interface_RJiLDEVInfoDetail2> future) {
			mCopiedIndexes = copiedIndexes;
			mFuture = future;
		}

		public Boolean call() throws Exception {
			Boolean ret = Boolean.FALSE;
			Robj_interface_RJiLDEVInfoDetail2 data = null;
			try {
				// Blocks until the matching Valid4RCMPCallable finishes; a null result means the
				// detail failed isValidDNForRcmp and is dropped.
				data = mFuture.get();
				if (data != null) {
					mCopiedIndexes.add(data);
				}
			} catch (CancellationException ce) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Processing of DNs for RCMP call has been canceled", null, ce);
			} catch (ExecutionException ee) {
				// data is assigned only when get returns, so when get throws it is still null and
				// the reported DN is -1.
				long dn = data == null? -1: BaseDeviceNumber.makeUniqueDN(data.getSLDKC(), data.getSCU(), data.getSLDEV());
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "DN (" + dn + ") caused ExecutionException", null, ee);
			} catch(InterruptedException ie) {
				long dn = data == null? -1: BaseDeviceNumber.makeUniqueDN(data.getSLDKC(), data.getSCU(), data.getSLDEV());
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Processing of DN (" + dn + ") was interrupted!", null, ie);
			} finally {
				// Counting down in finally, also on failure, keeps waitForCompletion from waiting
				// forever on a filler that threw.
				numItems.countDown();
			}
			return ret;
		}
	}
	private static class RCMPWorkerThread implements Task {
		private final Wait4ProcessTasks mTask;
		Robj_interface_RJiRMCPget1PairSummary mPairSummary;

		public RCMPWorkerThread(Wait4ProcessTasks task, Robj_interface_RJiRMCPget1PairSummary pInfo) {
			mTask = task;
			mPairSummary = pInfo;
		}
		/**
		 * Skipped summaries still reach taskProcessed in the finally block, so the
		 * Wait4ProcessTasks count advances once for every summary.
		 */
		public void doTask() {
			try {
				if (!mTask.shouldStop()) {
					int typeBitMap = this.mPairSummary.getType();
					// A pair status of 0 adds no entry, so getPairTypeBit later returns 0 for that
					// DN.
					if (this.mPairSummary.getPairStatus() != 0) {
						short ldkc = this.mPairSummary.getSLDKC();
						short cu = this.mPairSummary.getSCU();
						short ldev = this.mPairSummary.getSLDEV();
						long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
						// The key is the decimal string of the unique DN, so a DN of 12345 is
						// stored as "12345"; lookups must pass the same form.
						String deviceID = String.valueOf(dn);
						// Locks the same object that containsKey and getPairTypeBit lock, so a
						// lookup never interleaves with a put.
						synchronized(mTypeBitMapHash) {
							mLogger.info("Adding " + deviceID + " to typeBitMapHash, value " +typeBitMap);
							mTypeBitMapHash.put(deviceID, new Integer(typeBitMap));
						}
					}
				}
			} finally {
				mTask.taskProcessed();
			}
		}

	}

	/**
	 * Runs isValidDNForRcmp on a pool thread and returns the detail itself when eligible or null
	 * when not.
	 */
	private static class Valid4RCMPCallable<T extends Robj_interface_RJiLDEVInfoDetail2> implements Callable<T> {
		T data;

		Valid4RCMPCallable(T pData) {
			data = pData;
		}

		public T call() throws Exception {
			T ret = null;
			if (isValidDNForRcmp(data)) {
				ret = data;
			}
			return ret;
		}

	}

	private final static int MAXTHREADS = 10;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * Filled by worker tasks and read by lookups; entries are added or overwritten but never
	 * removed here, so a DN keeps its last value across runs.
	 */
	private static Hashtable<String, Integer> mTypeBitMapHash = new Hashtable<String, Integer>();
	/**
	 * True while run() is active; guarded by the class monitor through the synchronized static
	 * accessors.
	 */
	private static boolean processing;
	/**
	 * Set by versionChangeChecker for the changed CUs and cleared by the next getLDEVIndexes that
	 * reads it; null means fetch every LDEV index.
	 */
	private static Robj_interface_RJiLDEVIndex[] mLDEVIndexes;
	private final String serialNum;

	public RmcpPairInifo(final String serialNum) {
		this.serialNum = serialNum;
	}

	/**
	 * Returns false while a run is in progress or for a null key, even if the key is present.
	 */
	public static boolean containsKey(String key) {
		boolean ret = false;
		if (!isProcessing() && key != null) {
			synchronized(mTypeBitMapHash) {
				ret = mTypeBitMapHash.containsKey(key);
			}
		}
		return ret;
	}
	
	/**
	 * Returns 0 while processing, for a null key, or when the DN has no entry, so 0 does not tell
	 * a missing DN from a stored type of 0.
	 */
	public static Integer getPairTypeBit(String key) {
		Integer ret = Integer.valueOf(0);
		if (!isProcessing() && key != null) {
			synchronized(mTypeBitMapHash) {
				ret =  mTypeBitMapHash.get(key);
			}		
			if (ret == null) {
				ret = Integer.valueOf(0);
			}
		}
		return ret;
	}

	static synchronized boolean isProcessing() {
		return processing;
	}
	/**
	 * Rejects, in this order: devices flagged by isBLUPathCmdDev, isBSystemDisk or isBPoolVol;
	 * those flagged by isQSVvol, isBJNLVolume, isExternalMFVolume or isBLockVolume; those with
	 * getSLUSEElmCount 0; those with getByVolumeType 2 or 4; and open volumes with
	 * getILUPathNumber 0. Anything else is accepted, including volumes that are not open. Every
	 * rejection except the last is logged at FINEST.
	 */
	private static boolean isValidDNForRcmp(Robj_interface_RJiLDEVInfoDetail2 infoDetail)
		throws RemoteException, SANRmiException {
		boolean ret = true;

		if (infoDetail.isBLUPathCmdDev() == true || infoDetail.isBSystemDisk() == true
			|| infoDetail.isBPoolVol() == true) {
			mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - isBLUPathCmdDev() = {3} || isBSystemDisk() = {4} || isBPoolVol() = {5}",
				new Object[] {infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV(),
									infoDetail.isBLUPathCmdDev(), infoDetail.isBSystemDisk(), infoDetail.isBPoolVol() });
			ret = false;
		} else if (infoDetail.isQSVvol() == true || infoDetail.isBJNLVolume() == true
					|| infoDetail.isExternalMFVolume() == true || infoDetail.isBLockVolume() == true) {
			mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - isQSVvol() = {3} || isBJNLVolume() = {4} || isExternalMFVolume() = {5} || isBLockVolume() = {6}",
				new Object[] {infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV(),
									infoDetail.isQSVvol(), infoDetail.isBJNLVolume(), infoDetail.isExternalMFVolume(),
						infoDetail.isBLockVolume() });
			ret = false;
		} else if (infoDetail.getSLUSEElmCount() == 0) {
			mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - getSLUSEElmCount() = {3}",
				new Object[] { infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV(),
					infoDetail.getSLUSEElmCount() });
			ret = false;
		} else if (infoDetail.getByVolumeType() == 2 || infoDetail.getByVolumeType() == 4) {
			mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - getByVolumeType() = {3}",
				new Object[] { infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV(),
					infoDetail.getByVolumeType() });
			ret = false;
		} else {
			if (infoDetail.isOpenVolume() == true) {
				if (infoDetail.getILUPathNumber() == 0) {
					ret = false;
				}
			}
		}
		return ret;
	}

	public static void populateTypeHash(final String serialNum) {
		// Returns at once; the work runs on a daemon thread, so it does not keep the JVM alive,
		// and lookups answer only after processing is false again.
		Thread rmcpThread = new Thread(new RmcpPairInifo(serialNum));
		rmcpThread.setName("RCMPThread");
		rmcpThread.setDaemon(true);
		rmcpThread.start();
	}

	static synchronized void setProcessing(boolean processing) {
		RmcpPairInifo.processing = processing;
	}

	public static void versionChangeChecker(Robj_interface_RMCPVerAllPair current,
			Robj_interface_RMCPVerAllPair prev, String serialNum) {
		// Does nothing unless the overall version or the summary version differs. Each changed
		// child position i becomes a CU index with SCU i and LDKC 0; if only children 3 and 7
		// differ, LDEV indexes for CUs 3 and 7 are stored and one run starts.
		if (current.getNVer() != prev.getNVer() || (prev.getNSummaryVer() != current.getNSummaryVer())) {
			List<Robj_interface_RJiCUIndex> cuIndexes = new ArrayList<Robj_interface_RJiCUIndex>();
			try {
				RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
				mLogger.log(Level.INFO, "Detected change in RMCP version on {0}", new Object[] { serialNum } );
				Robj_interface_RMCPVerPairPerCU[] curRMCPData = (Robj_interface_RMCPVerPairPerCU[]) current.getObjChildren();
				Robj_interface_RMCPVerPairPerCU[] prevRMCPData = (Robj_interface_RMCPVerPairPerCU[]) prev.getObjChildren();
				for (short i = 0; i < curRMCPData.length; i++) {
					// Children are paired by position: child i of current is compared with child i
					// of prev.
					if (curRMCPData[i].getNVer() != prevRMCPData[i].getNVer()) {
						mLogger.log(Level.INFO, "Detected change in CU: {0} on {1}", new Object[] {i, serialNum });
						Robj_interface_RJiCUIndex temp = (Robj_interface_RJiCUIndex) rmiObj
								.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
						temp.setSCU(i);
						temp.setSLDKC((short) 0);
						cuIndexes.add(temp);
					}
				}
				// With no changed CU, no run starts even though a top-level version differed.
				if (cuIndexes.size() > 0) {
					mLDEVIndexes = rmiObj.getLDEVIndex(cuIndexes
							.toArray(new Robj_interface_RJiCUIndex[cuIndexes.size()]));
					populateTypeHash(serialNum);
				}
			} catch (RemoteException e) {
				// On any of these failures the error is only logged and no run is started from
				// here.
				mLogger.log(Level.SEVERE, "Exception creating object on " + serialNum + " - " + e, e);
				cuIndexes.clear();

			} catch (SANRmiException e) {
				mLogger.log(Level.SEVERE, "Exception creating object on " + serialNum + " - " + e.getErrMsgEn(), e);
				cuIndexes.clear();

			} catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Exception creating object on " + serialNum + " - " + e, e);
				cuIndexes.clear();

			}
		}
	}

	/**
	 * Splits the filtered details into batches: with 10000 details numCalls is 2 and remainder
	 * 1808, so three calls copy 4096 from offset 0, 4096 from offset 4096 and 1808 from offset
	 * 8192. With 1000 details numCalls is 0, so one call uses a 1000-element array. Each batch's
	 * summaries are queued as RCMPWorkerThread tasks on ProcessTask.
	 */
	private void callGetRmcpPair(Robj_interface_RJiLDEVInfoDetail2[] indexesLDEV) throws RemoteException, GetRmiException, WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		Wait4ProcessTasks task = null;
		long start = System.currentTimeMillis();
		mLogger.info("entering callGetRmcpPair(" + indexesLDEV.length + ")");
		// getRmcpPair is called in batches of at most MAX_ARRAY_SIZE LDEVs
		final int MAX_ARRAY_SIZE = 4096;
		int numCalls = indexesLDEV.length / MAX_ARRAY_SIZE;
		final int remainder = indexesLDEV.length % MAX_ARRAY_SIZE;
		final int totalCalls = numCalls + (remainder > 0 ? 1 : 0) ;
		Robj_interface_RJiLDEVIndex[] callParam;
		mLogger.info("Calling getRmcpPair: " + totalCalls + " times");
		int x = 0;
		int size = (numCalls > 0)? MAX_ARRAY_SIZE: remainder;

		callParam = new Robj_interface_RJiLDEVIndex[size];
		int numElements2Copy = size;
		for (x = 0; x < totalCalls; x++) {
			// True only for the final partial batch: x equals numCalls and is not 0, which needs
			// numCalls > 0 and remainder > 0; full batches reuse the first array.
			if (!((x == 0) || (x != numCalls))) {
				callParam = new Robj_interface_RJiLDEVIndex[remainder];
				numElements2Copy = remainder;
			}
			// Copies InfoDetail2 elements into an LDEVIndex array, so each detail must be storable
			// in that array type or arraycopy throws ArrayStoreException.
			System.arraycopy(indexesLDEV, MAX_ARRAY_SIZE * x, callParam, 0, numElements2Copy);
			mLogger.info("Calling getRmcpPair with " + callParam.length + " items");
			Robj_interface_RJiRMCPgetPair rmcpPair = rmiObj.getRmcpPair(1, callParam);
			Robj_interface_RJiRMCPget1PairSummary[] PairSummaries = rmcpPair.get_PairSummary();
			mLogger.finest("get_PairSummary() returned: " + PairSummaries.length);
			// A fresh Wait4ProcessTasks for each batch, sized to that batch's summary count.
			task = new Wait4ProcessTasks(PairSummaries.length);
			for (Robj_interface_RJiRMCPget1PairSummary pairSummary : PairSummaries) {
				final RCMPWorkerThread worker = new RCMPWorkerThread(task, pairSummary);
				ProcessTask.addTask(worker);
			}
		}

		mLogger.info("callGetRmcp(" + indexesLDEV.length + ") took " + (System.currentTimeMillis() - start) + " millis");

	}
	private Robj_interface_RJiLDEVInfoDetail2[] getInfoDetails( final Robj_interface_RJiLDEVIndex[] ldevIdxArray) throws WBEMException, RemoteException, SANRmiException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

		Robj_interface_RJSetGettingParamLDEV paramLDEV = (Robj_interface_RJSetGettingParamLDEV) rmiObj
			.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingLDEV);
		// Details for every given index come back from one RMI call, with setBAll(true) on the
		// parameter object.
		paramLDEV.setBAll(true);
		mLogger.finest("Getting details for: " + ldevIdxArray.length + " LDEVs");
		Robj_interface_RJiLDEVInfoDetail2[] infoDetails = rmiObj.getLDEVInfoDetail2(ldevIdxArray, paramLDEV);
		mLogger.finest("getLDEVInfoDetail2 returned: " + infoDetails.length);
		return  infoDetails;
	}
	private Robj_interface_RJiLDEVInfoDetail2[] getLDEVIndexes() throws RemoteException, SANRmiException, GetRmiException, WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		final Robj_interface_RJiLDEVIndex[] ldevIdxArray;
		// Uses and then clears the CU-limited indexes left by versionChangeChecker, so each such
		// list serves one run only; otherwise asks for all LDEV indexes.
		if (mLDEVIndexes == null) {
			ldevIdxArray = rmiObj.getLDEVIndex();
		} else {
			ldevIdxArray = mLDEVIndexes;
			mLDEVIndexes = null;
		}
		return getInfoDetails(ldevIdxArray);
	}
	private void prepare4RmcpCall() throws RemoteException, GetRmiException,
			SANRmiException, WBEMException {
		final Robj_interface_RJiLDEVInfoDetail2[] details = getLDEVIndexes();

		long startFunc = System.currentTimeMillis();
		mLogger.log(Level.FINEST, "Setting type bit map for {0} DNs on {1}",
		 new Object[] { details.length, serialNum } );
		final List<Robj_interface_RJiLDEVInfoDetail2> copiedIndexes = Collections
			.synchronizedList(new ArrayList<Robj_interface_RJiLDEVInfoDetail2>(details.length));
	
		
		// More than 10 details use 10 threads, 3 to 10 details use one thread each, and 0 to 2
		// details use a single thread.
		int numThreads = MAXTHREADS;
		
		if (details.length <= MAXTHREADS) {
			if (details.length > 2) {
				numThreads = details.length;
			} else {
				numThreads = 1;
			}
		}
		ExecutorService executor = Executors.newFixedThreadPool(numThreads,
				new DaemonThreadFactory());
		List<Future<Robj_interface_RJiLDEVInfoDetail2>> list =
				new ArrayList<Future<Robj_interface_RJiLDEVInfoDetail2 >>(details.length);
		long startFirstLoop = System.currentTimeMillis();
		// All validators are submitted before any filler, and the fixed pool takes tasks in
		// submission order, so a filler blocked on get never holds a thread that a queued
		// validator still needs.
		for (final Robj_interface_RJiLDEVInfoDetail2 detail : details) {
			Callable<Robj_interface_RJiLDEVInfoDetail2> worker =
					new Valid4RCMPCallable<Robj_interface_RJiLDEVInfoDetail2>(detail);
			Future<Robj_interface_RJiLDEVInfoDetail2> submit = executor.submit(worker);
			list.add(submit);
		}
		long startSecondLoop = System.currentTimeMillis();
		mLogger.finest("Populating futures took: " + (startSecondLoop - startFirstLoop)
				+ " millis");
		// The latch must be sized before any filler is submitted, since each filler counts it down
		// when it ends; an empty list gives a latch of 0 and no wait.
		FillRCMPListCallable.setNumItems(list.size());
		for (int index = 0;index < list.size(); index++) {
			  try {
				Future<Robj_interface_RJiLDEVInfoDetail2> future = list.get(index);
				FillRCMPListCallable filler = new FillRCMPListCallable(copiedIndexes, future);
				executor.submit(filler);
			} catch (CancellationException ce) {
				mLogger.log(Level.SEVERE, "Processing of DNs for RCMP call has been canceled",
					ce);
			}
		}
		// Blocks until every filler has counted down, so copiedIndexes is complete before shutdown
		// and the pair call.
		FillRCMPListCallable.waitForCompletion();
		mLogger.finest("Second loop took" + (System.currentTimeMillis() - startSecondLoop)
				+ " millis");
		executor.shutdown();
		executor = null;
		// The order of copiedIndexes follows filler completion, not the order of details.
		if (copiedIndexes.size() > 0) {
			callGetRmcpPair(copiedIndexes.toArray(new Robj_interface_RJiLDEVInfoDetail2[copiedIndexes
			                                 			.size()]));
		} else {
			mLogger.finest("No items to call getRmcpPair with!");
		}
		mLogger.finest("setting type hash took "
				+ (System.currentTimeMillis() - startFunc) + " millis");
	}

	/**
	 * Any Throwable is logged and swallowed; the finally block resets processing so lookups answer
	 * again even after a failure.
	 */
	public void run() {
		try {
			setProcessing(true);
			prepare4RmcpCall();

		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Unexpected exception in Rmcp thread", t);
		} finally {
			setProcessing(false);
		}
	}
}
