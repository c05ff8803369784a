/*
 * Fills the cache for one managed device by calling a public static cache(RMIObjectMapping)
 * method, found by reflection, on each class in fixed name lists. Part of the work runs in a
 * thread pool and part runs in the calling thread. run() submits the prerequisite classes first
 * and then the other async classes, polls the prerequisite futures, caches the synchronous classes
 * in order, and waits for the pool to finish. The maintenance lists are added only when that
 * namespace was found at construction. Pool threads and the caller share the processing and error
 * flags through synchronized accessors, and any failure sets the error flag, which cuts short the
 * remaining work.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.TaskStop;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Class to start cache processing of objects for a specific device.
 */
public class CacheStarter implements Runnable {

	/**
	 * Pool task for one class name. It checks the shared error flag first, so tasks still queued
	 * after the first failure do nothing.
	 */
	private class cacheASyncClassThread implements Runnable {
		private final String mClassName;

		protected cacheASyncClassThread(String clzName) {
			mClassName = clzName;
		}

		@Override
		public void run() {
			try {
				if (!isProcessingError())
					callCacheMethod(mClassName);
			} catch (Throwable e) {
				mLogger.log(Level.SEVERE, "Unable to load class to cache " + mClassName + " for "
						+ managedDevice, e);
				// Sets the flag on the enclosing starter, so the waiting loops and the synchronous
				// loop in doCommonObjects see the failure.
				CacheStarter.this.setProcessingError(true);
			}
		}

	}

	/**
	 * Submitted after the prerequisites, and nothing waits on these one by one; they are awaited
	 * only through pool termination at the end of doCommonObjects.
	 */
	private static final String[] mASyncClasses = { "com.elbelio.smi.common.PGInfo",
			"com.elbelio.smi.common.PairInfo",
			"com.elbelio.smi.common.FCPort",
			"com.elbelio.smi.common.PortandHostGroupInfo",
			"com.elbelio.smi.common.FCoE",
			"com.elbelio.smi.common.CHAInfo"
	};

	// submitted first; the synchronous classes wait for these to finish
	private static final String[] reqBySyncClasses = { "com.elbelio.smi.common.ThinPool",
			"com.elbelio.smi.common.LUPathObject",
			"com.elbelio.smi.common.PDEVInfo"
	};

	private static final String[] mASyncMaintenanceClasses = {
			"com.elbelio.smi.maintenance.common.MPBladeLocation",
			"com.elbelio.smi.maintenance.common.DCRInfo",
			"com.elbelio.smi.maintenance.common.CVAEInfo",
			"com.elbelio.smi.maintenance.common.ProgramProductStatus",
			"com.elbelio.smi.maintenance.common.LDEVInfoDatabaseValidator",
			"com.elbelio.smi.maintenance.common.ResourceGroupInfo",
			"com.elbelio.smi.maintenance.common.EXDStatus",
			"com.elbelio.smi.maintenance.common.AuthUserInfoFCSP"
	};

	/**
	 * Cached one by one in the thread running doCommonObjects, in array order, after every
	 * prerequisite future is done or an error is flagged.
	 */
	private static final String[] mSynchronusClasses = {
			"com.elbelio.smi.common.DeviceNumber",
			"com.elbelio.smi.common.LDevNickname",
			"com.elbelio.smi.common.ChassisArrayGroup",
			"com.elbelio.smi.common.SnapshotInfo",
			"com.elbelio.smi.common.PDEVInfoEntry",
			"com.elbelio.smi.common.ExternalChassisArrayGroup",
			"com.elbelio.smi.common.PoolNickname" };

	private static final String[] mSynchronusMaintenanceClasses = {
			"com.elbelio.smi.maintenance.common.PGNumber",
			"com.elbelio.smi.maintenance.common.PRMClass",
			"com.elbelio.smi.maintenance.common.CacheInfoData",
			"com.elbelio.smi.maintenance.common.LDEVCapacityInfo"
	};

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	private final TaskStop mShouldStop = new TaskStop();

	private final RMIObjectMapping managedDevice;
	/**
	 * True from construction until run() finishes or an error is flagged.
	 */
	private boolean mProcessing;
	private boolean mReAddedToThreadPool;
	private boolean mProcessingErrorOccurred;
	private final boolean maintenanceNSExists;

	/**
	 * Constructor
	 * 
	 * @param dev
	 *            object for RMI communication, cannot be null.
	 */
	public CacheStarter(RMIObjectMapping dev) {
		if (null == dev)
			throw new NullPointerException("RMIObjectMapping must be supplied");

		managedDevice = dev;
		// Computed once per instance, so each retry of run() uses the same choice of maintenance
		// lists.
		maintenanceNSExists = shouldMonitorMaintenanceNS();

		mReAddedToThreadPool = false;
		mProcessingErrorOccurred = false;
		mProcessing = true;
	}

	public synchronized void CacheStarterReAddedToThreadPool() {
		mReAddedToThreadPool = true;
	}

	/**
	 * invoke is given a null target, so the cache method must be static. A class without that
	 * method is only logged and does not set the error flag.
	 */
	private void callCacheMethod(String clzName) {
		try {
			Class<?> dynClz = Class.forName(clzName);
			Method mthd = dynClz.getMethod("cache", RMIObjectMapping.class);
			long startItem = System.currentTimeMillis();
			mLogger.log(Level.INFO, "Starting to process {0} for {1}", new Object[] {
					dynClz.getSimpleName(), managedDevice });
			mthd.invoke(null, managedDevice);
			mLogger.log(Level.INFO, "Processing {0} on {1} took {2} milliseconds", new Object[] {
					dynClz.getSimpleName(), managedDevice,
					System.currentTimeMillis() - startItem });
		} catch (NoSuchMethodException nsme) {
			mLogger.log(Level.SEVERE, "class is not 'Cachable' - " + clzName + " device "
					+ managedDevice, nsme);
		} catch (Throwable e) {
			// some type of exception occurred
			Throwable t = e;

			// we want the real cause of the exception
			while (null != t.getCause())
				t = t.getCause();

			mLogger.log(Level.SEVERE, "Unable to load class to cache: " + clzName + " device "
					+ managedDevice, t);
			setProcessingError(true);
		}
	}

	private void doCommonObjects() {
		// At least two threads: one processor gives 2, eight give 8.
		ExecutorService exec = Executors
				.newFixedThreadPool((Runtime.getRuntime().availableProcessors() < 2) ? 2
						: Runtime.getRuntime().availableProcessors());

		ArrayList<String> aSyncClasses = new ArrayList<String>(Arrays.asList(mASyncClasses));
		ArrayList<String> syncClasses = new ArrayList<String>(Arrays.asList(mSynchronusClasses));
		if (isMaintenanceNamespace()) {
			aSyncClasses.addAll(Arrays.asList(mASyncMaintenanceClasses));
			syncClasses.addAll(Arrays.asList(mSynchronusMaintenanceClasses));
		}
		ArrayList<Future<?>> reqClasses = new ArrayList<Future<?>>(aSyncClasses.size());

		for (String reqBySynClass : reqBySyncClasses) {
			cacheASyncClassThread task = new cacheASyncClassThread(reqBySynClass);
			Future<?> future = exec.submit(task);
			reqClasses.add(future);
		}

		for (String aSync : aSyncClasses) {
			cacheASyncClassThread task = new cacheASyncClassThread(aSync);
			exec.submit(task);
		}

		// free up the memory!
		aSyncClasses = null;

		// shutdown rejects new tasks but lets the submitted ones run, and it is what allows
		// isTerminated() below to become true.
		exec.shutdown();

		// wait for the prereqs
		Iterator<Future<?>> iter = reqClasses.iterator();
		int counter = 0;
		while (iter.hasNext()) {
			Future<?> reqClass = iter.next();
			// Polls once a second until this future is done or an error is flagged. counter is not
			// reset between futures, so the log line appears on the first wait and then about
			// every ten seconds across all prerequisites. Interrupts are swallowed and polling
			// goes on.
			while (!isProcessingError() && !reqClass.isDone()) {
				try {
					if (0 == counter || 0 == (counter % 10)) {
						mLogger.log(Level.INFO,
								"Waiting for prerequisite classes on {0} to be cached",
								managedDevice);
					}
					Thread.sleep(1000);
					++counter;
				} catch (InterruptedException igore) {
				}
			}
		}

		// free up memory
		reqClasses = null;

		mLogger.log(Level.INFO, "Prerequisite classes cached for {0}, caching other classes",
				new Object[] { managedDevice });

		for (String syncClass : syncClasses) {
			// After a failure in a pool task or an earlier class, the remaining synchronous
			// classes are skipped.
			if (isProcessingError())
				break;

			// process in this thread's context
			callCacheMethod(syncClass);
		}

		// free up memory
		syncClasses = null;

		// Waits with no timeout until every submitted task has ended, including those that skipped
		// their work because of an error.
		while (!exec.isTerminated()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
		}

		// free up memory
		exec = null;
	}

	public synchronized boolean getProcessingError() {
		return mProcessingErrorOccurred;
	}

	public synchronized boolean isCacheStarterReAddedToThreadPool() {
		return mReAddedToThreadPool;
	}

	/**
	 * Checks to see if the maintenance name space is available on the device.
	 * 
	 * @return true if it does, false if not
	 */
	public boolean isMaintenanceNamespace() {
		return maintenanceNSExists;
	}

	public synchronized boolean isProcessing() {
		return mProcessing;
	}

	public synchronized boolean isProcessingError() {
		return mProcessingErrorOccurred;
	}

	/**
	 * Populates the cache for the managed device and starts its updater on
	 * success. When re-added after a failure, waits before restarting.
	 */
	@Override
	public void run() {
		long startProcessing = -1;
		String serialNum = null;
		CacheUpdater updater = null;
		// Retry path: waits 60 seconds, then resets the flags so the checks below start clean.
		if (isCacheStarterReAddedToThreadPool()) {
			mLogger.log(Level.INFO, "{0} population failed, will restart in {1} seconds",
					new Object[] { managedDevice, (60 * 1000) / 1000 });
			try {
				Thread.sleep((60 * 1000));
			} catch (InterruptedException ie) {
				// if somehow we get interrupted then processing starts
				// immediately
			}

			setProcessing(true);
			setProcessingError(false);
			mReAddedToThreadPool = false;
		}

		try {
			serialNum = managedDevice.getSerialNumber();
			Thread temp = Thread.currentThread();
			temp.setName("Cache Processor for " + serialNum);
			startProcessing = System.currentTimeMillis();

			updater = new CacheUpdater(serialNum);

			mLogger.log(Level.INFO, "Starting cache population for {0}", serialNum);

			// Failures inside doCommonObjects are usually reported through the error flag rather
			// than thrown, so the finally block decides success from the flag.
			doCommonObjects();

		} catch (Throwable thrown) {
			mLogger.log(Level.SEVERE, "unexpected error processing cache for " + serialNum, thrown);
			setProcessingError(true);
			return;
		} finally {
			// startProcessing is still -1 if getSerialNumber threw, so runTime is meaningless
			// then; the check below picks the shorter message.
			final long runTime = System.currentTimeMillis() - startProcessing;
			if (!isProcessingError()) {
				mLogger.info("Processing cache for " + serialNum
						+ " was successful and took " + runTime + " milliseconds");
				// The updater is started only when no error was flagged. The catch's return still
				// runs this block, so failures reach stop().
				if (null != updater)
					updater.start();
				else
					mLogger.severe("No cache updater object for " + managedDevice);
			} else {
				if (startProcessing != -1)
					mLogger.info("Processing cache failed for " + serialNum + ", runtime "
							+ runTime + " milliseconds!");
				else
					mLogger.info("Processing cache failed for " + serialNum);

				stop();
			}
			setProcessing(false);
		}
	}

	private synchronized void setProcessing(boolean value) {
		mProcessing = value;
	}

	/**
	 * Setting the error also clears mProcessing. Clearing the error leaves mProcessing as it is,
	 * which is why run() sets both on retry.
	 */
	private synchronized void setProcessingError(boolean processingError) {
		// there may be something still running
		if (processingError)
			setProcessing(false);

		mProcessingErrorOccurred = processingError;
	}

	/**
	 * Checked only when ProviderProperties reports an embedded provider; otherwise it returns
	 * false.
	 */
	private boolean shouldMonitorMaintenanceNS() {
		boolean ret = false;

		if (ProviderProperties.isEmbedded()) {
			ret = HitachiCacheMangerService.isMaintenanceNamespace();
			if (ret) {
				final String msg = "Maintenance name space exists on " + managedDevice;
				mLogger.info(msg);

				// make sure all logs have this information
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.info(msg);
			}
		}

		return ret;
	}

	/**
	 * Attempts to stop any processing occurring.
	 * 
	 * @return true if stopped, false if not.
	 */
	protected boolean stop() {
		// If getting or stopping the cache throws WBEMException, ret keeps this initial true.
		boolean ret = true;

		// Every path that flags an error also clears mProcessing, so after a failure in run() only
		// the device cache's own stop() is called here.
		if (this.isProcessing())
			mShouldStop.setStop(true);

		try {
			ret = HitachiCache.getHitachiCache(managedDevice.getSerialNumber()).stop();
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception trying to stop cache for " + managedDevice, e);
		}

		return ret;
	}

	@Override
	public String toString() {
		// Builds a one-line view of the device, the flags and the stop request for log messages.
		StringBuilder builder = new StringBuilder();
		builder.append("CacheStarter [managedDevice=");
		builder.append(managedDevice);
		builder.append(", mProcessing=");
		builder.append(mProcessing);
		builder.append(", mProcessingErrorOccurred=");
		builder.append(mProcessingErrorOccurred);
		builder.append(", mShouldStop=");
		builder.append(mShouldStop.shouldStop());
		builder.append(", maintenanceNSExists=");
		builder.append(maintenanceNSExists);
		builder.append("]");
		return builder.toString();
	}
}
