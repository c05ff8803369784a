/*
 * Builds, caches and looks up FCoE port records for a storage device. Port info records come from
 * the device's RMI object, and each is turned into an FCoE by a WorkerThread task that calls
 * processInfoDetail. Results are pushed to an IteratorCallback instead of being returned. The
 * cache stores every record under three keys (port, controller ID, and both together), and
 * getFCoEs picks the key that matches whichever filters are non-null. The add, modify and remove
 * methods refresh or drop cache entries for a single port.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiFcoePortInfo;

public class FCoE implements Serializable {

	private static final long				serialVersionUID	= 1L;

	/**
	 * One task per port info record. All the workers from one fetch share a TaskProcessor, so they
	 * can stop each other and count completions together.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<FCoE>						mCallBack;

		private final Robj_interface_RJiFcoePortInfo						mInfo;

		private final Short													expSPort;

		private final Short													ctrlID;

		private final TaskProcessor											mTheTask;

		private final String												mSerialNum;

		public WorkerThread(final String serialNum, final IteratorCallback<FCoE> callback, Robj_interface_RJiFcoePortInfo pInfo, TaskProcessor theTask,
			Short ctrlID, Short expSPort) {
			this.mSerialNum = serialNum;
			this.mCallBack = callback;
			this.mInfo = pInfo;
			this.mTheTask = theTask;
			this.expSPort = expSPort;
			this.ctrlID = ctrlID;
		}

		/**
		 * Once any worker calls setStop, the tasks that run after it skip processing. They still
		 * reach the finally block, so the completion count stays correct.
		 */
		@Override
		public void doTask() {
			try {
				if (!(this.mTheTask.shouldStop())) {
					boolean ret = FCoE.processInfoDetail(this.mSerialNum, this.mCallBack, this.mInfo, this.ctrlID, this.expSPort);
					// A false result means the callback wants no more items. For example,
					// FindMethodCallbackHandler returns false after its first match, so the
					// remaining workers are told to stop.
					if (!ret) {
						this.mTheTask.setStop(true);
					}
				}
			} catch (Exception e) {
                // Any failure reaches the callback as a WBEMException, wrapping the original when
                // needed, so a reader blocked on the callback sees the error instead of waiting.
                WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we=new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing FCoEs for " + this.mSerialNum, null, e);
                }
				this.mCallBack.exceptionOccurred(we);
				this.mTheTask.setStop(true);
				return;
			} finally {
				int counter = this.mTheTask.taskDone();
				if (counter < 1) {
					this.mCallBack.done();
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("WorkerThread [mCallBack=");
			builder.append(this.mCallBack);
			builder.append(", mInfo=");
			builder.append(this.mInfo);
			builder.append(", expSPort=");
			builder.append(this.expSPort);
			builder.append(", ctrlID=");
			builder.append(this.ctrlID);
			builder.append(", mTheTask=");
			builder.append(this.mTheTask);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * Class token used as the cache's type key for every FCoE lookup, insert and removal.
	 */
	private static Class<FCoE[]>				clz					= FCoE[].class;

	private int										mIFcfIndex;

	private int										mIVlanId;

	private int										mIVpIndex;

	private String									mMACAddress;

	private String									mStripedMACAddress;

	private String									mENodeMacAddress;

	private String									mPortDisplayName;

	private String									mSerialNum;

	private short									mPort;

	/**
	 * Controller ID derived from the port display name by FCPort.getCtrlID.
	 */
	private short									ctrlIDAsShort;

	/**
	 * Fetches fresh records for one port across all controllers, indexes them under all three
	 * keys, and adds them to the device's cache. The records added are also returned.
	 */
	public static FCoE[] addFCoEToCache(short pPortID, String serialNum) throws WBEMException {
		FCoE[] ret = new FCoE[0];

		try {

			CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
			getUnCachedFCoEs(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, null, pPortID);

			List<FCoE> fcoes = callback.getReturnValue();
			HashMap<String, List<FCoE>> fcoeMap = new HashMap<String, List<FCoE>>();

			callback = null;

			for (FCoE fcoe : fcoes)
				addToMap(fcoeMap, fcoe);

			CacheLib.addDataToCache(fcoeMap, fcoes, FCoE.clz, serialNum);

			ret = fcoes.toArray(new FCoE[fcoes.size()]);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add LUPath to cache" + t, null, t);
		}
		return ret;
	}

	/**
	 * The three keys match the three filtered lookups in getFCoEs. Without all of them, a lookup
	 * by port only, by controller only, or by both would miss this record.
	 */
	private static void addToMap(HashMap<String, List<FCoE>> fcoeMap, FCoE port) {
		String key = CacheLib.getFCoEPortString(port.getPort());
		CacheLib.addToMap(fcoeMap, key, port);
		key = CacheLib.getFCoECtrlIDString(port.getCtrlIDAsShort());
		CacheLib.addToMap(fcoeMap, key, port);
		key = CacheLib.getFCoECtrlIDandPort(port.getCtrlIDAsShort(),port.getPort());
		CacheLib.addToMap(fcoeMap, key, port);
	}

	/**
	 * Loads every FCoE record for the device into the cache once. The second isCached check inside
	 * the lock stops two concurrent callers from both loading and adding the same data.
	 */
	public static void cache(RMIObjectMapping mapping) throws WBEMException {
		RMIObjectCache rmiObj = mapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		Class<FCoE[]> clz = FCoE[].class;

		if (!(cache.isCached(clz))) {

			synchronized (FCoE.class) {
				if (!(cache.isCached(clz))) {
					CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
					getUnCachedFCoEs(mapping.getRMIObject(), callback, null, null);

					List<FCoE> ports = callback.getReturnValue();

					callback = null;

					HashMap<String, List<FCoE>> portMap = new HashMap<String, List<FCoE>>();

					for (FCoE port : ports) {
						addToMap(portMap, port);
					}

					CacheLib.addDataToCache(portMap, ports, clz, mapping.getSerialNumber());

				} else {
					Logger logger = Logger.getLogger (ProviderConstants.cacheLoggerName);
					logger.warning ("FCoE is already in the cache");
				}
			}

		} else {
			Logger logger = Logger.getLogger (ProviderConstants.cacheLoggerName);
			logger.warning ("FCoE is already in the cache");
		}
	}

	/**
	 * Returns the single record matching the filters, or null if none matches.
	 * FindMethodCallbackHandler turns more than one match into a WBEMException.
	 */
	public static FCoE find(Short ctrlID, Short portID, RMIObjectCache rmiObject) throws WBEMException {

		if (null == rmiObject) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}

		FCoE ret = null;

		try {

			FindMethodCallbackHandler<FCoE> callback = new FindMethodCallbackHandler<FCoE>();
			getFCoEs(rmiObject, callback, ctrlID, portID);

			ret = callback.getReturnValue();
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}

		return ret;

	}

	/**
	 * Queries every known device with the same callback. A null mapping is logged and skipped.
	 */
	private static void getFCoEs(IteratorCallback<FCoE> callback, Short pCtrlID, Short pPort) throws WBEMException {
		Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();

		for (RMIObjectMapping map : maps) {
			if (null != map) {

				FCoE.getFCoEs(map.getRMIObject(), callback, pCtrlID, pPort);

			} else {
				Logger logger = Logger.getLogger ("com.elbelio.smis.logger.provider");
				logger.severe ("One of the mappings is null.");
			}
		}

	}

	/**
	 * A null rmiObj means the search covers all devices. A null filter means that value matches
	 * anything.
	 */
	public static void getFCoEs(RMIObjectCache rmiObj, IteratorCallback<FCoE> callback, Short pCtrlID, Short pPort) throws WBEMException {
		if (null == rmiObj) {
			FCoE.getFCoEs(callback, pCtrlID, pPort);
			return;
		}
		try {
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

			if (cache.isCached(FCoE.clz)) {


				// A null filter becomes -1, which acts as the wildcard. For example, pCtrlID=2 and
				// pPort=null give matchCtrlID=2 and matchPort=-1, so only the controller-ID key is
				// used. A real value of -1 would also be treated as the wildcard.
				short matchCtrlID = pCtrlID == null ? -1 : Short.valueOf(pCtrlID).shortValue();
				short matchPort = pPort == null ? -1 : Short.valueOf(pPort).shortValue();

				FCoE[] fcoes;
				if (matchCtrlID != -1 && matchPort != -1) {
					String key = CacheLib.getFCoECtrlIDandPort(matchCtrlID,matchPort);
					fcoes = cache.getCachedObject(key, FCoE.clz);
				} else if (matchCtrlID != -1) {
					String key = CacheLib.getFCoECtrlIDString(matchCtrlID);
					fcoes = cache.getCachedObject(key, FCoE.clz);
				} else if (matchPort != -1) {
					String key = CacheLib.getFCoEPortString(matchPort);
					fcoes = cache.getCachedObject(key, FCoE.clz);
				} else {
					fcoes = cache.getCachedObject(FCoE.clz);
				}

				// With no entry under the key, the callback still gets done(), so a reader waiting
				// on it is released with no result.
				if (fcoes != null) {
					callback.returnItems(fcoes);
				} else {
					Logger logger = Logger.getLogger ("com.elbelio.smis.logger.provider");
					logger.warning ("No FCoEs in cache.");
					callback.done();
				}
			} else {
				FCoE.getUnCachedFCoEs(rmiObj, callback, pCtrlID, pPort);
			}

		} catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting FCoEs: " + th, null, th);
		}
	}

	/**
	 * Creates one WorkerThread per record, all sharing a TaskProcessor sized to the record count.
	 * Results and completion reach the caller only through the callback.
	 */
	private static void getUnCachedFCoEs(RMIObjectCache rmiObj, IteratorCallback<FCoE> callback, Short ctrlID, Short expSPort) throws WBEMException {
		try {
			Robj_interface_RJiFcoePortInfo[] infoDetails = rmiObj.getFcoePortInfo();

			if (infoDetails.length > 0) {

				TaskProcessor task = new TaskProcessor("FCoE", infoDetails.length);

				for (Robj_interface_RJiFcoePortInfo infoDetail : infoDetails) {

					WorkerThread worker = new WorkerThread(rmiObj.getSMISMappingContainer().getSerialNumber(), callback, infoDetail, task, ctrlID, expSPort);

					task.addTask(worker);
				}

			} else {

				// No workers exist to call done(), so the method calls it directly. Otherwise a
				// blocked reader would wait forever.
				callback.done();
			}

		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Caught: " + e, null, e);
		}
	}

	/**
	 * Reloads one port from the device and overwrites the matching cached object in place when the
	 * two differ. It returns a one-element array, and that element stays null when nothing changed
	 * or an error was logged.
	 */
	public static FCoE[] modifyFCoEInCache(short pPortID, String serialNum) {
		FCoE[] ret = new FCoE[1];

		try {

			CommonClassAsList<FCoE> results = new CommonClassAsList<FCoE>();

			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
			FCoE.getUnCachedFCoEs(device.getRMIObject(), results, null, pPortID);

			LinkedList<FCoE> newPorts = results.getReturnValue();

			results = null;
			if (newPorts.size() != 1) {
				Logger logger = Logger.getLogger (ProviderConstants.cacheLoggerName);
				logger.severe ("back end returned more then 1 port with an id of" + pPortID);
			}

			FCoE cached;
			FCoE newPort;

			while ((newPort = newPorts.poll()) != null) {
				// The cached object is found by port number alone, with no controller filter.
				cached = FCoE.find(null, pPortID, device.getRMIObject());

				if (cached != null && !(cached.equals(newPort))) {
					// The fresh record is copied into the cached instance, not swapped for it, so
					// every cache key that references this object sees the new values.
					cached.copyFCoE(new FCoE(newPort));
					ret[0] = cached;
					break;
				}
			}
		} catch (WBEMException e) {
			Logger logger = Logger.getLogger (ProviderConstants.cacheLoggerName);
			logger.log (Level.SEVERE, "Exception trying to get new FCoE", e);
		}
	    return ret;
	}

	private static boolean processInfoDetail(String serialNum, IteratorCallback<FCoE> callback,
											 Robj_interface_RJiFcoePortInfo info, Short ctrlID, Short expSPort) {

		boolean ret = true;

		// The same -1 wildcard as in getFCoEs. For example, expSPort=null matches every port,
		// while expSPort=3 keeps only records whose SPort is 3.
		short matchPort = expSPort == null ? -1 : expSPort.shortValue();

		short port = info.getSPort();

		short matchCtrID = FCPort.getCtrlID(info.getStrPortDisplayName());

		if (matchPort == -1 || matchPort == port) {
			if (ctrlID == null || matchCtrID == ctrlID.shortValue()) {

				FCoE fcoe = new FCoE(port);
				fcoe.mSerialNum = serialNum;
				fcoe.mMACAddress = info.getStrFpma();
				// Keeps a separator-free copy of the MAC. For example, "0e:fc:00:01:02:03" becomes
				// "0efc00010203".
				fcoe.mStripedMACAddress = info.getStrFpma().replaceAll(":", "");
				fcoe.mIFcfIndex = info.getIFcfIndex();
				fcoe.mIVlanId = info.getIVlanId();
				fcoe.mIVpIndex = info.getIVpIndex();
				fcoe.mENodeMacAddress = info.getStrENodeMacAddress();
				fcoe.mPortDisplayName = info.getStrPortDisplayName();
                fcoe.ctrlIDAsShort = FCPort.getCtrlID(fcoe.mPortDisplayName);

				// The callback's answer is passed back to the worker, which uses it to decide
				// whether to stop the remaining tasks.
				ret = callback.returnItem(fcoe);
			}
		}

		return ret;
	}

	/**
	 * Finds the cached records for the port, rebuilds all three keys for them, and removes them
	 * from the cache. It returns the removed records, or null if none were cached.
	 */
	public static FCoE[] removeFCoEFromCache(short pPortID, String serialNum) throws WBEMException {
		try {
			String key = CacheLib.getFCoEPortString(pPortID);
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
			HitachiCacheInterface cache = device.getRMIObject().smisGetHitachiCacheIF();

			FCoE[] fcoes = cache.getCachedObject(key, FCoE.clz);
			if (fcoes != null) {
				HashMap<String, List<FCoE>> fcoeMap = new HashMap<String, List<FCoE>>();
				// The same three keys are needed because each entry was stored under all of them
				// by addToMap.
				setupMap(fcoeMap, Arrays.asList(fcoes), serialNum);
			}
			return fcoes;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to remove LUPath from cache" + t, null, t);
		}
	}

	private static void setupMap(HashMap<String, List<FCoE>> fcoeMap, List<FCoE> theList, String serialNum) throws WBEMException {

		for (FCoE fcoe : theList) {
			addToMap(fcoeMap, fcoe);
		}

		CacheLib.removeDataFromCache(fcoeMap, theList.toArray(new FCoE[theList.size()]), clz, serialNum);
	}

	public FCoE(FCoE other) {
		copyFCoE(other);
	}

	/**
	 * Used only by processInfoDetail, which fills in the remaining fields directly.
	 */
	private FCoE(short pPort) {
		this.mPort = pPort;
	}

	private void copyFCoE(FCoE orig) {
		this.mPort = orig.getPort();
		this.mSerialNum = orig.mSerialNum;
		this.mMACAddress = orig.getMACAddress();
		this.mStripedMACAddress = orig.getStripedMACAddress();
		this.mIFcfIndex = orig.getIFcfIndex();
		this.mIVlanId = orig.getIVlanId();
		this.mIVpIndex = orig.getIVpIndex();
		this.mENodeMacAddress = orig.getENodeMacAddress();
		this.mPortDisplayName = orig.getPortDisplayName();
		this.ctrlIDAsShort = orig.getCtrlIDAsShort();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FCoE other = (FCoE) obj;

		// Serial numbers compare case-insensitively. The stripped MAC is not compared, since it is
		// derived from mMACAddress.
		if (!(this.mSerialNum.equalsIgnoreCase(other.mSerialNum))) {
			return false;
		}

		if (this.mENodeMacAddress == null) {
			if (other.mENodeMacAddress != null)
				return false;
		} else if (!this.mENodeMacAddress.equals(other.mENodeMacAddress))
			return false;
		if (this.mIFcfIndex != other.mIFcfIndex)
			return false;
		if (this.mIVlanId != other.mIVlanId)
			return false;
		if (this.mIVpIndex != other.mIVpIndex)
			return false;
		if (this.mMACAddress == null) {
			if (other.mMACAddress != null)
				return false;
		} else if (!this.mMACAddress.equals(other.mMACAddress))
			return false;
		if (this.mPort != other.mPort)
			return false;
		if (this.mPortDisplayName == null) {
			if (other.mPortDisplayName != null)
				return false;
		} else if (!this.mPortDisplayName.equals(other.mPortDisplayName))
			return false;
		if (this.ctrlIDAsShort != other.getCtrlIDAsShort()) {
			return false;
		}

		return true;
	}

	public short getCtrlIDAsShort() {
		return this.ctrlIDAsShort;
	}

	public String getENodeMacAddress() {
		return this.mENodeMacAddress;
	}

	public int getIFcfIndex() {
		return this.mIFcfIndex;
	}

	public int getIVlanId() {
		return this.mIVlanId;
	}

	public int getIVpIndex() {
		return this.mIVpIndex;
	}

	public String getMACAddress() {
		return this.mMACAddress;
	}

	public short getPort() {
		return this.mPort;
	}

	public String getPortDisplayName() {
		return this.mPortDisplayName;
	}

	public String getSerialNumber() {
		return this.mSerialNum;
	}

	public String getStripedMACAddress() {
		return this.mStripedMACAddress;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// ctrlIDAsShort and the stripped MAC are left out. That is allowed, because objects that
		// are equal still produce equal hashes.
		result = prime * result + (this.mENodeMacAddress == null ? 0 : this.mENodeMacAddress.hashCode());
		result = prime * result + this.mIFcfIndex;
		result = prime * result + this.mIVlanId;
		result = prime * result + this.mIVpIndex;
		// The serial is normalised to one case so that serials differing only in case, which
		// equals treats as equal, also hash the same.
		result = prime * result + (this.mSerialNum == null ? 0 : this.mSerialNum.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
		result = prime * result + (this.mMACAddress == null ? 0 : this.mMACAddress.hashCode());
		result = prime * result + this.mPort;
		result = prime * result + (this.mPortDisplayName == null ? 0 : this.mPortDisplayName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FCoE [mSerial=");
		builder.append(this.mSerialNum);
		builder.append(", mPort=");
		builder.append(this.mPort);
		builder.append(", mIVlanId=");
		builder.append(this.mIVlanId);
		builder.append(", mIVpIndex=");
		builder.append(this.mIVpIndex);
		builder.append(", mMACAddress=");
		builder.append(this.mMACAddress);
		builder.append(", mENodeMacAddress=");
		builder.append(this.mENodeMacAddress);
		builder.append(", mPortDisplayName=");
		builder.append(this.mPortDisplayName);
		builder.append(", mIFcfIndex=");
		builder.append(this.mIFcfIndex);
		return builder.toString();
	}
}
