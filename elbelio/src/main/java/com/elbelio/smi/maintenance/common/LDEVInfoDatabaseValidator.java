/*
 * Fetches LDEV database-validator records from the back end through an RMI object, wraps each one
 * that matches the requested dkc/cu/ldev in an immutable value object, and keeps the full set in
 * the Hitachi cache through CacheLib, grouped under a key built from those three numbers. Lookups
 * go through getLDEVInfoDBValidator, which reads the cache when this class is cached and otherwise
 * fetches live with getUnCachedDCRInfos. A live fetch queues one WorkerThread per record on a
 * TaskProcessor; each worker filters its record with processInfo and passes it to the shared
 * IteratorCallback. A value of -1 in dkc, cu or ldev acts as a wildcard. modifyCachedDCRInfo
 * compares the cache with a fresh fetch and applies the differences.
 */
package com.elbelio.smi.maintenance.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.FindMethodCallbackHandler;
import com.elbelio.smi.common.IteratorCallback;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DKCgetDatabaseValidator_IN;
import lanvivan.common.Robj_interface_DKCgetDatabaseValidator_OUT;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDatabaseValidator;

/**
 * Instances compare equal on all four fields, and modifyCachedDCRInfo relies on that equality to
 * compare cached and fresh records.
 */
public class LDEVInfoDatabaseValidator implements Serializable
{
	private static final long	serialVersionUID	= 1860842277377012294L;

	private final short	dkc;

	private final short	cu;

	private final short	ldev;

	/**
	 * This field is part of equals, so a record whose flag alone changes shows up in
	 * modifyCachedDCRInfo as both added and removed.
	 */
	private final boolean oracleCheck;

	/**
	 * Handles one back-end record: it runs processInfo on it, stops the shared TaskProcessor when
	 * the consumer refuses an item or an error occurs, and signals completion.
	 */
	private static class WorkerThread implements Task
	{
		private final IteratorCallback<LDEVInfoDatabaseValidator> mCallback;

		private final TaskProcessor					mTheTask;

		private final Robj_interface_RJiLDEVInfoDatabaseValidator mTheVal;

		private final short							mCU;

		private final short							mLDEV;

		private final short							mDKC;

		public WorkerThread(final IteratorCallback<LDEVInfoDatabaseValidator> callback,
		    final Robj_interface_RJiLDEVInfoDatabaseValidator val, final short dkc, final short cu,
		    final short ldev, final TaskProcessor pTheTask)
		{
			this.mCallback = callback;
			this.mTheVal = val;
			this.mTheTask = pTheTask;
			this.mDKC = dkc;
			this.mCU = cu;
			this.mLDEV = ldev;
		}

		public void doTask()
		{
			try
			{
				// A stop requested by an earlier task skips the work, but the finally block still
				// counts this task as done.
				if (!this.mTheTask.shouldStop())
				{
					final boolean ret = LDEVInfoDatabaseValidator.processInfo(this.mCallback,
					    this.mTheVal, this.mDKC, this.mCU, this.mLDEV);
					// A false result from returnItem means the consumer wants no more items, so
					// the remaining workers are told to stop.
					if (ret == false)
					{
						this.mTheTask.setStop(true);
					}
				}
			}
			catch (Throwable e)
			{
				WBEMException we;
				// Any other throwable is wrapped, so the callback always receives a WBEMException.
				if (e instanceof WBEMException)
				{
					we = (WBEMException) e;
				}
				else
				{
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					    "Exception while processing items", null, e);
				}
				this.mCallback.exceptionOccurred(we);
				this.mTheTask.setStop(true);
				// The finally block still runs after this return, so a failing task is still
				// counted.
				return;
			}
			finally
			{
				final int counter = this.mTheTask.taskDone();
				// Only the call that sees the counter from taskDone fall below 1 reports done() to
				// the callback.
				if (counter < 1)
				{
					this.mCallback.done();
				}
			}
		}
	}

	/**
	 * Serves as the type key for both isCached and getCachedObject.
	 */
	private final static Class<LDEVInfoDatabaseValidator[]>	clz			= LDEVInfoDatabaseValidator[].class;

	private static final Logger							mLogger		= Logger
											    .getLogger("com.elbelio.smis.logger.provider");

	private static void addDBValidatorToMap(
	    final HashMap<String, List<LDEVInfoDatabaseValidator>> map, final LDEVInfoDatabaseValidator info)
	{
		// Records with the same dkc/cu/ldev get the same key, and addToMap groups them into one
		// list under it.
		final String key = CacheLib.getDBValidatorString(info.getDkc(), info.getCu(), info.getLdev());

		CacheLib.addToMap(map, key, info);
	}

	private static HashMap<String, List<LDEVInfoDatabaseValidator>> addDBValidatorToMap(
	    final List<LDEVInfoDatabaseValidator> validators)
	{
		final HashMap<String, List<LDEVInfoDatabaseValidator>> map = new HashMap<String, List<LDEVInfoDatabaseValidator>>();

		for (final LDEVInfoDatabaseValidator validator : validators)
		{
			LDEVInfoDatabaseValidator.addDBValidatorToMap(map, validator);
		}

		return map;
	}

	public static void cache(final RMIObjectMapping rmiMapping) throws WBEMException
	{
		final RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		// The unlocked check skips the class-wide lock when data is already cached. The second
		// check inside the lock stops two threads from both loading.
		if (cache.isCached(LDEVInfoDatabaseValidator.clz) == false)
		{
			synchronized (LDEVInfoDatabaseValidator.class)
			{
				if (cache.isCached(LDEVInfoDatabaseValidator.clz) == false)
				{
					CommonClassAsList<LDEVInfoDatabaseValidator> callback = new CommonClassAsList<LDEVInfoDatabaseValidator>();
					// All three filters are -1, so every record is collected unfiltered.
					LDEVInfoDatabaseValidator.getUnCachedDCRInfos(rmiObj, callback, (short) -1,
					    (short) -1, (short) -1);

					final List<LDEVInfoDatabaseValidator> validators = callback.getReturnValue();
					callback = null;

					final HashMap<String, List<LDEVInfoDatabaseValidator>> map = LDEVInfoDatabaseValidator
					    .addDBValidatorToMap(validators);

					CacheLib.addDataToCache(map, validators, LDEVInfoDatabaseValidator.clz,
					    rmiMapping.getSerialNumber());
				}
				else
				{
					Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
					logger.warning("DCRInfo is already in the cache");
				}
			}
		}
		else
		{
			Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
			logger.warning("DCRInfo is already in the cache");
		}
	}

	public final static LDEVInfoDatabaseValidator find(final short dkc, final short cu,
	    final short ldev) throws WBEMException
	{
		LDEVInfoDatabaseValidator ret = null;

		try
		{
			// If any coordinate is -1, no lookup is made and null is returned, so wildcards are
			// not supported here.
			if (((-1) != dkc) && ((-1) != cu) && ((-1) != ldev))
			{
				final FindMethodCallbackHandler<LDEVInfoDatabaseValidator> callback = new FindMethodCallbackHandler<LDEVInfoDatabaseValidator>();

				LDEVInfoDatabaseValidator.getLDEVInfoDBValidator(callback, dkc, cu, ldev);

				ret = callback.getReturnValue();
			}
		}
		catch (Exception e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}

		return ret;
	}

	public static final void getLDEVInfoDBValidator(
	    final IteratorCallback<LDEVInfoDatabaseValidator> callback, final short dkc, final short cu,
	    final short ldev) throws WBEMException
	{
		// Always uses the embedded mapping, not one chosen by serial number.
		final RMIObjectCache rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping()
		    .getRMIObject();

		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		if (cache.isCached(LDEVInfoDatabaseValidator.clz) == true)
		{
			LDEVInfoDatabaseValidator[] infos = null;

			String key = null;
			// A null key asks the cache for the whole set.
			if ((-1 == cu) && (-1 == ldev) && (dkc == -1))
			{
				// dkc, cu and ldev are all -1, get all items
				key = null;
			}
			else
			{
				// if ANY of them are not -1, then NONE may be -1.
				if (((-1 == cu) || (-1 == ldev) || (dkc == -1)))
				{
					// For example, dkc 0, cu -1, ldev 5 mixes a wildcard with real values and is
					// rejected.
					final String msg = String.format("Unknown key combination, DKC: %d, CU: %d, LDEV: %d",
					    dkc, cu, ldev);
					throw new WBEMException(msg);
				}
				else
				{
					key = CacheLib.getDBValidatorString(dkc, cu, ldev);
				}
			}

			infos = cache.getCachedObject(key, LDEVInfoDatabaseValidator.clz);

			if (infos != null)
			{
				callback.returnItems(infos);
			}
			else
			{
				// something went wrong
				mLogger.warning("No LDEVInfoDatabaseValidators in cache!");
				// A cache miss ends the iteration with no items.
				callback.done();
			}
		}
		else
		{
			mLogger.warning("LDEVInfoDatabaseValidator class is not cached");

			// The live fetch applies the same filters in processInfo instead of through a cache
			// key.
			LDEVInfoDatabaseValidator.getUnCachedDCRInfos(rmiObj, callback, dkc, cu, ldev);
		}
	}

	/**
	 * Errors are passed to callback.exceptionOccurred and not thrown.
	 */
	public static void getUnCachedDCRInfos(final RMIObjectCache rmiObj,
	    final IteratorCallback<LDEVInfoDatabaseValidator> callback, final short dkc, final short cu,
	    final short ldev)
	{
		try
		{
			final Robj_interface_DKCgetDatabaseValidator_IN inVar = (Robj_interface_DKCgetDatabaseValidator_IN) rmiObj
			    .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.GETDATABASEVALIDATOR_IN);

			// The request always covers every LDEV index, so filtering by dkc/cu/ldev happens on
			// the client in the workers.
			final Robj_interface_RJiLDEVIndex[] indexes = rmiObj.getLDEVIndex();

			inVar.setRJiLDEVIndex(indexes);

			final Robj_interface_DKCgetDatabaseValidator_OUT data = (Robj_interface_DKCgetDatabaseValidator_OUT) rmiObj
			    .getCmnData(inVar);

			final Robj_interface_RJiLDEVInfoDatabaseValidator[] valInfos = data.getDBValidator();

			if (valInfos.length > 0)
			{
				// The processor is sized to the record count, one task per record.
				final TaskProcessor task = new TaskProcessor("LDEVDataBaseValidator", valInfos.length);

				for (final Robj_interface_RJiLDEVInfoDatabaseValidator valInfo : valInfos)
				{
					// Once a finished worker has requested a stop, no more tasks are queued, and
					// this method ends the iteration itself.
					if (task.shouldStop())
					{
						callback.done();
						return;
					}

					final WorkerThread worker = new WorkerThread(callback, valInfo, dkc, cu, ldev, task);
					task.addTask(worker);
				}
			}
			else
			{
				// nothing to do
				callback.done();
			}
		}
		catch (Exception e)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}

	/**
	 * added and removed are output lists. removed is cleared first, but added keeps whatever the
	 * caller put in it, minus any item that is cached. For example, cached {A,B} and fresh {B,C}
	 * yield added {C} and removed {A}.
	 */
	public static void modifyCachedDCRInfo(final List<LDEVInfoDatabaseValidator> added,
	    final List<LDEVInfoDatabaseValidator> removed, final String serialNumber) throws WBEMException
	{
		final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
		try
		{
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber)
			    .getRMIObject();
			final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

			final LDEVInfoDatabaseValidator[] cachedData = cache.getCachedObject(null,
			    LDEVInfoDatabaseValidator.clz);

			logger
			    .info("Found " + (cachedData != null ? cachedData.length : "none") + " cached DCRInfos");

			CommonClassAsList<LDEVInfoDatabaseValidator> callback = new CommonClassAsList<LDEVInfoDatabaseValidator>();

			LDEVInfoDatabaseValidator.getUnCachedDCRInfos(rmiObj, callback, (short) -1, (short) -1,
			    (short) -1);

			final List<LDEVInfoDatabaseValidator> newValidators = callback.getReturnValue();

			callback = null;

			logger.info("Found " + (newValidators != null ? newValidators.size() : "none")
			    + " DCRInfos on back end");

			// When nothing is cached, an empty list is used, so every fresh record counts as
			// added.
			final List<LDEVInfoDatabaseValidator> cachedList = cachedData != null ? Arrays.asList(cachedData)
			    : new ArrayList<LDEVInfoDatabaseValidator>(0);
			final List<LDEVInfoDatabaseValidator> newList = new ArrayList<LDEVInfoDatabaseValidator>(
			    newValidators);

			added.addAll(newList);
			// removeAll uses equals, so a match needs all four fields to be the same.
			added.removeAll(cachedList);

			removed.clear();
			removed.addAll(cachedList);
			removed.removeAll(newList);

			logger.info("Found that " + removed.size() + " DCRInfos have been removed");

			final HashMap<String, List<LDEVInfoDatabaseValidator>> validatorMap = new HashMap<String, List<LDEVInfoDatabaseValidator>>();

			/*
			 * add to cache
			 */
			for (final LDEVInfoDatabaseValidator validator : added)
			{
				LDEVInfoDatabaseValidator.addDBValidatorToMap(validatorMap, validator);
			}

			// Whatever is in added, including entries the caller put there, is written to the
			// cache.
			CacheLib.addDataToCache(validatorMap, added, LDEVInfoDatabaseValidator.clz, serialNumber);

			// Clearing the map before reuse means the removal step only touches keys built from
			// removed.
			validatorMap.clear();

			/*
			 * delete from cache
			 */
			LDEVInfoDatabaseValidator.removeItemsFromMap(validatorMap, removed, serialNumber);
		}
		catch (WBEMException we)
		{
			// WBEMExceptions pass through unchanged. Any other throwable is wrapped below.
			throw we;
		}
		catch (Throwable t)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
			    "Exception occurred trying to modify DCRInfo in cache" + t, null, t);
		}

		logger.info("Done modifiying cached DCRInfo");

		return;
	}

	/**
	 * Returns true when the record is null or does not match, so only the callback's own false
	 * result can stop the iteration.
	 */
	public static boolean processInfo(final IteratorCallback<LDEVInfoDatabaseValidator> mCallback,
	    final Robj_interface_RJiLDEVInfoDatabaseValidator info, final short dkc, final short cu,
	    final short ldev)
	{
		boolean ret = true;

		if (null != info)
		{
			// -1 matches any value. For example, dkc -1, cu 2, ldev -1 accepts every record whose
			// SCU is 2.
			if (((-1 == dkc) || (info.getSLDKC() == dkc)) &&
				((-1 == cu) || (info.getSCU() == cu)) &&
				((-1 == ldev) || (info.getSLDEV() == ldev)))
			{
				LDEVInfoDatabaseValidator validator = new LDEVInfoDatabaseValidator(info);
				ret = mCallback.returnItem(validator);
			}
		}

		return ret;
	}

	/**
	 * Builds the same key grouping used when adding, so the cache can find the entries to delete.
	 */
	private static void removeItemsFromMap(
	    final HashMap<String, List<LDEVInfoDatabaseValidator>> pathMap,
	    final List<LDEVInfoDatabaseValidator> theList, final String serialNumber)
	    throws WBEMException
	{
		for (final LDEVInfoDatabaseValidator path : theList)
		{
			LDEVInfoDatabaseValidator.addDBValidatorToMap(pathMap, path);
		}

		CacheLib.removeDataFromCache(pathMap, theList.toArray(new LDEVInfoDatabaseValidator[theList
		    .size()]), LDEVInfoDatabaseValidator.clz, serialNumber);
	}

	/**
	 * Private, so instances are only created in processInfo from back-end records.
	 */
	private LDEVInfoDatabaseValidator(final Robj_interface_RJiLDEVInfoDatabaseValidator data)
	{
		this.cu = data.getSCU();
		this.ldev = data.getSLDEV();
		this.dkc = data.getSLDKC();
		this.oracleCheck = data.isOracleCheck();
	}

	public short getCu()
	{
		return this.cu;
	}

	public short getDkc()
	{
		return this.dkc;
	}

	public short getLdev()
	{
		return this.ldev;
	}

	public boolean isOracleCheck()
	{
		return oracleCheck;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof LDEVInfoDatabaseValidator))
		{
			return false;
		}
		final LDEVInfoDatabaseValidator other = (LDEVInfoDatabaseValidator) obj;
		return (this.dkc == other.dkc) && (this.cu == other.cu) && (this.ldev == other.ldev)
		    && (this.oracleCheck == other.oracleCheck);
	}

	@Override
	public int hashCode()
	{
		// Uses the same four fields as equals. For example, dkc 1, cu 2, ldev 3 with oracleCheck
		// true: 1, then 33, then 1026, then 31807.
		int h = this.dkc;
		h = 31 * h + this.cu;
		h = 31 * h + this.ldev;
		h = 31 * h + (this.oracleCheck ? 1 : 0);
		return h;
	}
}
