/*
 * Runs a repeating health sweep over every known storage array. For each array it compares the
 * back-end state of LDEVs, thin pools and physical drives with the cache and passes changes to the
 * cache update code. A static start method creates one monitor and schedules its run method on a
 * single daemon scheduler thread. Each run submits three tasks per array to a four-thread worker
 * pool, then blocks until a shared counter, set to three per array, drops to zero. Each task
 * decrements that counter and notifies the monitor in its finally block. The sweep also ends when
 * the cache service reports shutdown, and both executors are then shut down.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_LUNMgetLDEVStatus;
import lanvivan.common.Robj_interface_RJiLDEVIndex;

/**
 * Periodically checks the health/operational status of things on the back end.
 * This includes state of LDEVs, state of pools and the HDDs (PDEVs).
 */
public class HealthStateMonitor implements Runnable
{
	/**
	 * Compares one LDEV's back-end status with the cached device number and returns its CU and
	 * LDEV pair when they differ, otherwise null; the LDEV task runs it synchronously through a
	 * FutureTask.
	 */
	private static class LDEVStatusCheckThread implements Callable<Short[]>
	{
		private final String serialNum;
		private final Robj_interface_LUNMgetLDEVStatus statusDetail;
		private final RMIObjectCache rmiObj;

		public LDEVStatusCheckThread(String serialNum, RMIObjectCache rmiObj, Robj_interface_LUNMgetLDEVStatus statusDetail)
		{
			this.serialNum = serialNum;
			this.statusDetail = statusDetail;
			this.rmiObj = rmiObj;
		}

		@Override
		public Short[] call()
		{
			// A null status detail yields null, which getChangedStatuses skips; this also keeps
			// toString, which reads the status detail, from being reached with null.
			if (null != statusDetail ) return processLDEVStatus();
			return null;
		}

		private Short[] processLDEVStatus()
		{
			Short[] ret = null;
			try
			{
				Thread.currentThread().setName("Active - checking " + this);
				mLogger.log(Level.FINE, "Checking health state {0}", this);

				// Looks up the cached device number matching this status; null means the cache has
				// no entry for it.
				DeviceNumber dn = DeviceNumber.find(statusDetail, rmiObj);
				if (null != dn)
				{
					// Only a mismatch between the cached raw health state and the back-end status
					// marks the LDEV as changed; an equal state leaves the result null.
					if (dn.getRawHealthState() != statusDetail.getByLDEVStatus())
					{
						ret = new Short[] { dn.getCu(),  dn.getLdev()};
						mLogger.log(Level.FINE, "Detected changed in health state of {0}", this);
					}
				}
				else
				{
					mLogger.log(Level.FINE, "Back end had status for {0} but it doesn't exist in the cache, update maybe pending or it's in a restricted RSG, ignoring.", this);
				}
			}
			catch (Throwable e)
			{
				// Any failure is logged and the method still returns, normally with null, so one
				// bad LDEV does not stop the per-array loop.
				LogRecord record = new LogRecord(Level.SEVERE, "Exception getting status of {0}");
				record.setParameters(new Object[] { this });
				record.setThrown(e);
				mLogger.log(record);
			}

			mLogger.log(Level.FINE, "Done checking health state {0}", this);
			Thread.currentThread().setName("Inactive checking " + this);
			return ret;
		}

		@Override
		public String toString()
		{
			// Identifies the check by the unique DN built from the status detail's LDKC, CU and
			// LDEV values plus the array serial; it assumes a non-null status detail.
			StringBuilder builder = new StringBuilder("DN ");
			builder.append(BaseDeviceNumber.makeUniqueDN(statusDetail.getSLDKC(), statusDetail.getSCU(), statusDetail.getSLDEV()));
			builder.append(" on ");
			builder.append(serialNum);
			return builder.toString();
		}
	}

	/**
	 * The single running monitor, or null when none is started; start and stop change it under the
	 * class lock.
	 */
	private static HealthStateMonitor mMonitor = null;

	/**
	 * True from a successful start until stop clears the monitor.
	 */
	public static final boolean isRunning()
	{
		return (null != mMonitor);
	}

	private static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * Creates and schedules the monitor only if none exists; returns false when startup throws,
	 * after tearing down any partly built monitor.
	 */
	public static final synchronized boolean startHealthStateMonitor()
	{
		boolean ret = true;

		try
		{
			if (null == mMonitor)
			{
				mMonitor = new HealthStateMonitor();
				// The same interval is both the initial delay and the gap between runs. With fixed
				// delay the gap counts from the end of a run, and run returns only once its tasks
				// finish, so sweeps never overlap. For example, an interval of 60 starts the first
				// sweep 60 seconds after startup.
				int delay = ProviderProperties.getVersionCheckIntervalSeconds();
				mMonitor.mScheduler.scheduleWithFixedDelay(mMonitor, delay, delay, TimeUnit.SECONDS);
			}
			else if (mLogger.isLoggable(Level.FINE))
			{
				mLogger.log(Level.FINE, "Health state monitor has already been started", new Exception("Trace for calling"));
			}
		}
		catch (Throwable t)
		{
			mLogger.log(Level.SEVERE, "Unable to start health state monitor", t);
			ret = false;
			if (null != mMonitor)
			{
				stop();
				mMonitor = null;
			}
		}

		return ret;
	}

	/**
	 * Shuts down the current monitor's executors and clears the singleton so a later start builds
	 * a fresh one.
	 */
	public static final synchronized void stop()
	{
		if (null != mMonitor) mMonitor.terminate();
		mMonitor = null;
	}

	/**
	 * One daemon thread drives the periodic run method.
	 */
	private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1, new DaemonThreadFactory());
	private final ExecutorService mWorkerThreadPool;

	private HealthStateMonitor()
	{
		int core = 4;
		// Four daemon workers run the per-device tasks. The per-LDEV checks run on the thread of
		// the LDEV task that creates them.
		mWorkerThreadPool = Executors.newFixedThreadPool(4, new DaemonThreadFactory());
		((ThreadPoolExecutor) mWorkerThreadPool).setRejectedExecutionHandler(new RejectedExecutionHandler()
		{
			// A rejected task is only logged; no exception reaches the submit call in run.
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
			{
				mLogger.log(Level.SEVERE, "Failed to process {0} for health state, executor: {1}", new Object[] { r, executor });
			}
		});
	}


	/**
	 * Compares physical drive entries from the back end with the cache for one array and forwards
	 * the modified entries as a MODIFY callback.
	 */
	private void checkHDDStatus(RMIObjectMapping device, AtomicInteger numThreads)
	{
		String serial = null;

		try
		{
			serial = device.getSerialNumber();
			Thread.currentThread().setName("Active - HDD Status for " + serial);

			LinkedList<PDEVInfoEntry> added = new LinkedList<>();
			LinkedList<PDEVInfoEntry> removed = new LinkedList<>();
			LinkedList<PDEVInfoEntry> modified = new LinkedList<>();

			if (!HitachiCacheMangerService.isShuttingDown())
			{
				PDEVInfoEntry.compareBackEnd2Cache(added, modified, removed, serial);
				CacheUpdater.doCallback(serial, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PDEVINFOENTRY, (Serializable[]) modified.toArray(new PDEVInfoEntry[modified.size()]));
			}
		}
		catch (Throwable t)
		{
			LogRecord record = new LogRecord(Level.SEVERE, "Exception while checking HDD status on {0}, will try again later");
			record.setParameters(new Object[] {serial});
			record.setThrown(t);
			mLogger.log(record);
		}
		finally
		{
			// Each task decrements the shared counter once in finally, even after an exception, so
			// the wait loop in run can reach zero.
			numThreads.decrementAndGet();
			// notify must be called while holding this monitor's lock; it ends the current timed
			// wait in run early.
			synchronized (this) {notify();}
			mLogger.log(Level.INFO, "HDD status for {0} completed.", serial);
			Thread.currentThread().setName("Inactive - HDD status checker for " + serial);
		}
	}

	/**
	 * Fetches every LDEV status for one array, checks each on the current thread and passes the
	 * changed DNs on for processing.
	 */
	private void checkLDEVHealthState(RMIObjectMapping device, AtomicInteger numThreads)
	{
		String serial = null;

		try
		{
			serial = device.getSerialNumber();
			Thread.currentThread().setName("Active LDEV health checker for " + serial);

			mLogger.log(Level.INFO, "Getting LDEV health state for {0}.", serial);

			// Reads the LDEV index list for the array and then fetches statuses for all indexes in
			// one call.
			RMIObjectCache rmiObj = device.getRMIObject();
			Robj_interface_RJiLDEVIndex[] indexes = rmiObj.getLDEVIndex();
			mLogger.log(Level.FINE, "There are {0} LDEVs to check", indexes.length);
			List<Future<Short[]>> ldevResults = new ArrayList<>(indexes.length);

			// The status fetch is skipped during shutdown, for an array with no LDEVs, or when the
			// shared counter is no longer positive; the empty result list still flows to
			// processing below.
			if (!HitachiCacheMangerService.isShuttingDown() && indexes.length > 0 && numThreads.get() > 0)
			{
				Robj_interface_LUNMgetLDEVStatus[] statusDetails = rmiObj.getLDEVStatus(indexes);
				for (Robj_interface_LUNMgetLDEVStatus status : statusDetails)
				{
					// Leaves the loop once the shared counter has dropped to zero or below.
					if (numThreads.get() <= 0)
					{
						mLogger.severe("prematurely exiting LUNMgetLDEVStatus loop");
						break;
					}

					LDEVStatusCheckThread worker = new LDEVStatusCheckThread(device.getSerialNumber(), rmiObj, status);
					FutureTask<Short[]> task = new FutureTask<Short[]>(worker);
					// Running the task on this thread means every future is already done when
					// added, so getChangedStatuses normally collects all results in its first
					// pass.
					task.run();
					ldevResults.add(task);
				}
			}

			mLogger.log(Level.FINE, "LDEV health state requests submitted for {0}.", serial);
			LinkedList<Short[]> modifiedDNs = getChangedStatuses(serial, ldevResults, numThreads);
			mLogger.log(Level.FINE, "LDEV health state found {0} modified LDEV on {1}.", new Object[] {modifiedDNs.size(), serial});
			// Changed CU and LDEV pairs go to the LDEV branch checker with null for its other list
			// arguments; the list may be empty.
			LDEVBranchChecker.processAffectedDNs(null, modifiedDNs, null, device.getSerialNumber());
		}
		catch (Throwable t)
		{
			mLogger.log(Level.SEVERE, "Error updating LDEV health status for " + serial + ", will try again later", t);
		}
		finally
		{
			numThreads.decrementAndGet();
			synchronized (this) {notify();}
			mLogger.log(Level.INFO, "LDEV health check for {0} done.", serial);
			Thread.currentThread().setName("Inactive LDEV health checker for " + serial);
		}
	}

	/**
	 * Collects the pool IDs of every thin pool the array reports and passes them to
	 * modifyPoolStatus in one batch.
	 */
	private void checkPoolHealthState(RMIObjectMapping device, AtomicInteger numThreads)
	{
		String serial = null;

		try
		{
			serial = device.getSerialNumber();
			Thread.currentThread().setName("Active - pool health checker for " + serial);
			ClosableAddableIteratorCB<ThinPool> cachedPools = new ClosableAddableIteratorCB<ThinPool>();
			ThinPool.getThinPools(device.getRMIObject(), cachedPools, (short) (-1));

			CloseableAddableIterator<ThinPool> tps = cachedPools.getWrappedCloseableAddableIter();
			LinkedList<Short>pools2Check = new LinkedList<Short>();
			while (tps.hasNext())
			{
				ThinPool tp = tps.next();
				if (numThreads.get() <= 0)
				{
					mLogger.severe("prematurely exiting ThinPool loop");
					break;
				}
				pools2Check.add(tp.getPoolID());
			}

			// Exceptions inside modifyPoolStatus are caught there, so the finally below still
			// decrements the counter.
			modifyPoolStatus(serial, pools2Check);
		}
		catch (Throwable t)
		{
			LogRecord record = new LogRecord(Level.SEVERE, "Exception while checking pool status on {0}, will try again later");
			record.setParameters(new Object[] {serial});
			record.setThrown(t);
			mLogger.log(record);
		}
		finally
		{
			numThreads.decrementAndGet();
			synchronized (this) {notify();}
			mLogger.log(Level.INFO, "Pool health state for {0} completed.", serial);
			Thread.currentThread().setName("Inactive - pool health checker for " + serial);
		}
	}

	/**
	 * Drains a list of futures in place, removing each finished one and keeping its pair when it
	 * reports a change.
	 */
	private LinkedList<Short[]> getChangedStatuses(String serial, List<Future<Short[]>> results, AtomicInteger numThreads)
	{
		LinkedList<Short[]> modified = new LinkedList<Short[]>();

		do
		{
			Iterator<Future<Short[]>> iter = results.iterator();
			mLogger.log(Level.FINEST, "Waiting for threads to finish checking ldevs on {0}", serial);

			while (iter.hasNext() && !HitachiCacheMangerService.isShuttingDown())
			{
				if (numThreads.get() <= 0)
				{
					mLogger.severe("prematurely exiting LDEV health state checks");
					break;
				}

				Future<Short[]> result = iter.next();
				// Unfinished futures stay in the list for the next pass.
				if (result.isDone())
				{
					iter.remove();
					Short[] vals = null;

					try
					{
						vals = result.get();
					}
					catch (InterruptedException ie)
					{
						mLogger.log(Level.FINER, "Iteruppted getting health state result", ie);
					}
					catch(Throwable t)
					{
						mLogger.log(Level.SEVERE, "Exception occurred getting LDEV health state result", t);
					}

					// Pairs whose CU is -1 are dropped, as are null results from unchanged,
					// uncached or failed checks; the Short is unboxed for the comparison.
					if (null != vals && -1 != vals[0]) modified.offer(vals);
				}
			} // walk the results

			// With results pending it sleeps before another pass: 30 pending sleeps 1000 ms, 5
			// pending sleeps 250 ms.
			int numLeft = results.size();
			if (0 != numLeft && !HitachiCacheMangerService.isShuttingDown())
			{
				try
				{
					// wait longer when many results are still pending
					Thread.sleep((numLeft > 20) ? 1000 : 250);
				}
				catch (InterruptedException e) {}
			}
		}
		while (0 != results.size() && !HitachiCacheMangerService.isShuttingDown());


		mLogger.log(Level.FINE, "All threads finished checking ldevs on {0}", serial);
		return modified;
	}


	/**
	 * Hands the pool IDs to the pool branch checker unless the list is empty or shutdown has
	 * begun; failures are logged, not thrown.
	 */
	private void modifyPoolStatus(String serial, LinkedList<Short> pools2Check)
	{
		mLogger.log(Level.INFO, "Checking {0} pool health statuses on {1}", new Object[] {pools2Check.size(), serial});
		try
		{
			if (pools2Check.size() > 0 && !HitachiCacheMangerService.isShuttingDown() && pools2Check.size() > 0)
			{
				PoolBranchChecker.processModifiedTPs(serial, pools2Check);
			}
		}
		catch (Throwable t)
		{
			mLogger.log(Level.SEVERE, "Caught exception checking pool status on " + serial, t);
		}
		finally
		{
			mLogger.log(Level.INFO, "Done checking pool health status on {0}", serial);
		}
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName("HealthState Checker - Active");
		mLogger.fine("Health state monitor thread starting.");

		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		// Three tasks per array: for example, 4 arrays start the counter at 12, and each finished
		// task takes one off.
		final AtomicInteger numThreads = new AtomicInteger(devices.size() * 3);
		for (final RMIObjectMapping device : devices)
		{
			String serial = null;
			// Starts at minus the three tasks and rises by one per successful submit, so a failure
			// subtracts only the tasks never queued. If the LDEV submit throws, it is -2 and
			// removes the LDEV and HDD shares.
			int num2Subtract = -3;

			try
			{
				serial = device.getSerialNumber();
				mLogger.log(Level.FINE, "Submitting pool requests for {0}", serial);
				mWorkerThreadPool.submit(new Runnable()
				{
					@Override
					public void run()
					{
						checkPoolHealthState(device, numThreads);
					}
				});

				num2Subtract++;

				mLogger.log(Level.FINE, "Submitting LDEV requests for {0}", serial);
				mWorkerThreadPool.submit(new Runnable()
				{
					@Override
					public void run()
					{
						checkLDEVHealthState(device, numThreads);
					}
				});
				num2Subtract++;

				mLogger.log(Level.FINE, "Submitting HDD status requests for {0}", serial);
				mWorkerThreadPool.submit(new Runnable()
				{
					@Override
					public void run()
					{
						checkHDDStatus(device, numThreads);
					}
				});
			}
			catch (Throwable t)
			{
				// Removes the unqueued tasks' shares so the wait loop below can still finish.
				numThreads.getAndAdd(num2Subtract);
				LogRecord record = new LogRecord(Level.SEVERE, "An error occurred trying to start health state threads for {0}, num2Subtract is {1}");
				record.setThrown(t);
				record.setParameters(new Object[] {device, num2Subtract});
				mLogger.log(record);
			}
		}
		mLogger.fine("Health state requests submitted.");

		// Blocks the scheduler thread until all tasks have counted down or shutdown starts, which
		// keeps the next scheduled run from beginning early.
		do
		{
			mLogger.finer("Health state status thread waiting up to 15 seconds");

			try
			{
				synchronized (this)
				{
					// A notify from a finished task only ends the current slice, and the counter
					// is rechecked after all seven slices, so each outer pass lasts up to about 15
					// seconds unless shutdown is seen.
					for (int x = 0; !HitachiCacheMangerService.isShuttingDown() && x < 7; x++)
					{
						// 7 waits of 2143 ms, about 15 seconds in total
						wait(2143);
					}
				}

				mLogger.finer("Health state status awake, checking status");
			}
			catch (InterruptedException e)
			{
				mLogger.finer("Health state status thread interuptted - expected");
			}
			catch (Throwable t)
			{
				mLogger.log(Level.FINER, "Health state status thread unexpected exception", t);
			}

			if (mLogger.isLoggable(Level.FINE)) mLogger.log(Level.FINE, "Health state status threads left {0} ", numThreads.get());
		}
		while (!HitachiCacheMangerService.isShuttingDown() && numThreads.get() > 0);

		// On shutdown the executors are stopped from within the sweep itself.
		if (HitachiCacheMangerService.isShuttingDown()) terminate();

		mLogger.fine("Health state requests completed.");
		Thread.currentThread().setName("HealthState Checker - Inactive");
	}

	/**
	 * Shuts down both executors of the monitor held in the static field, interrupting running
	 * tasks; a failure on one is logged and does not prevent shutting down the other.
	 */
	private final void terminate()
	{
		if (null != mMonitor.mWorkerThreadPool)
		{
			try
			{
				mMonitor.mWorkerThreadPool.shutdownNow();
			}
			catch (Throwable t)
			{
				mLogger.log(Level.WARNING, "Failed to shutdown worker pool properly", t);
			}
		}

		if (null != mMonitor.mScheduler)
		{
			try
			{
				mMonitor.mScheduler.shutdownNow();
			}
			catch (Throwable t)
			{
				mLogger.log(Level.WARNING, "Failed to shutdown scheduler properly", t);
			}
		}
	}
}
