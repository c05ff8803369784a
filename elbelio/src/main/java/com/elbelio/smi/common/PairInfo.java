/*
 * Builds and serves per-device tables of ShadowImage pairs, keyed by serial plus device number.
 * cache or modifyCache fetch LDEV details, and processLDEVIndexes sends them in batches of at most
 * 2048 to the pair query in processLDevs. Each returned pair LDEV becomes a SIPairWorkerThread
 * task on ProcessTask, and every task of a run fills the same three run-local tables. After the
 * batches, setPairInfoHashes merges those tables into the static ones under the class lock. The
 * public getters read the static tables: target lists and attributes by source volume, and the
 * source device number by target volume.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_RJSetGettingParamLDEV;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiSIPairParm;
import lanvivan.common.Robj_interface_RJiSIgetPairInf;
import lanvivan.common.Robj_interface_RJiSIgetPairLdev;
import lanvivan.common.Robj_interface_RJiSIgetPairStatus;
import lanvivan.common.Robj_interface_RJiSigetPairFilter;

public class PairInfo {
    /**
     * Turns one pair LDEV into table entries; the constructor only stores references, so every
     * worker of a run writes into the same three Hashtables and reports to the same
     * Wait4ProcessTasks.
     */
    private static class SIPairWorkerThread implements Task {
	private static final short KIND_SHADOWIMAGE = 1;
	Robj_interface_RJiSIgetPairLdev siPairLdev;
	
	private final Wait4ProcessTasks mTask;
	private final Hashtable<String, ArrayList<TargetVolumeInfo>> workerTargets;
	private final Hashtable<String, String> workerSourceLookup;
	private final Hashtable<String, PairVolumeInfo> workerPairVolInf;
	private final String mSerialNum;

	public SIPairWorkerThread(String serialNum, Wait4ProcessTasks task,
		Robj_interface_RJiSIgetPairLdev pInfo,
		Hashtable<String, ArrayList<TargetVolumeInfo>> pTargets,
		Hashtable<String, String> pSourceLookup,
		Hashtable<String, PairVolumeInfo> pPairVolumeInfo) {
	    this.mSerialNum = serialNum;
	    this.mTask = task;
	    this.siPairLdev = pInfo;
	    this.workerTargets = pTargets;
	    this.workerSourceLookup = pSourceLookup;
	    this.workerPairVolInf = pPairVolumeInfo;
	}

	/**
	 * The volume's attributes are recorded only if at least one of its pairs has kind
	 * KIND_SHADOWIMAGE; its target list is recorded always, empty when it has no such pair. Pairs
	 * of any other kind are skipped entirely.
	 */
	@Override
        public void doTask() {
	    try {
		final String sourceDNString = String.valueOf(
			BaseDeviceNumber.makeUniqueDN(siPairLdev.getSLDKC(),
				siPairLdev.getSCU(), siPairLdev.getSLDEV()));
		final short pairVolAttribute = siPairLdev.getVolAtrb();
		// Bit tests on the volume attribute against the masks 4 and 2: an attribute of 6 sets both
		// flags, 4 only the source flag, 2 only the target flag.
		final boolean sourceCandidate = (pairVolAttribute & SOURCE_VOLUME_ATTRIBUTE) == SOURCE_VOLUME_ATTRIBUTE;
		final boolean targetCandidate = (pairVolAttribute & TARGET_VOLUME_ATTRIBUTE) == TARGET_VOLUME_ATTRIBUTE;
		final Robj_interface_RJiSIgetPairInf[] pairInfs = siPairLdev
			.getPairInf();
		final ArrayList<TargetVolumeInfo> targetList = new ArrayList<TargetVolumeInfo>(
			pairInfs.length);
		boolean isShadowImage = false;
		for (final Robj_interface_RJiSIgetPairInf pairInf : pairInfs) {
		    final String targetDNString = String
			    .valueOf(BaseDeviceNumber.makeUniqueDN(
				    pairInf.getSLDKC(), pairInf.getSCU(),
				    pairInf.getSLDEV()));
		    final short status = pairInf.getPairStatus();
		    final short kind = pairInf.getKind();
		    if (kind == KIND_SHADOWIMAGE) {
			isShadowImage = true;
			// Make the SI target list
			targetList.add(new TargetVolumeInfo(mSerialNum,
				targetDNString, status, kind));
			// While we are at it, create the targets source volume
			// lookup
			// table
			final String key = createHashKey(mSerialNum,
				targetDNString);
			// The lookup maps the target's key to the source DN string alone, without the serial;
			// for a duplicate target key the last value written stays.
			synchronized (workerSourceLookup) {
			    workerSourceLookup.put(key, sourceDNString);
			}
		    }
		}
		// Keyed by the source volume, in the same serial-dot-DN form the getters build from a
		// DeviceNumber.
		final String key = createHashKey(mSerialNum, sourceDNString);
		if (isShadowImage) {
		    synchronized (workerPairVolInf) {
			workerPairVolInf.put(
				key,
				new PairVolumeInfo(mSerialNum, sourceDNString,
					pairVolAttribute, sourceCandidate,
					targetCandidate));
		    }
		}
		// This entry also marks the volume as re-read, which is what lets setPairInfoHashes drop
		// its earlier targets and attributes.
		synchronized (workerTargets) {
		    workerTargets.put(key, targetList);
		}
	    } finally {
		// Called in finally so the task counter hears from this worker even when a remote getter
		// throws.
		mTask.taskProcessed();
	    }
        }
    }

    /**
     * The key joins the serial and DN string with a dot; for example, serial "123" and DN "456"
     * give "123.456".
     */
    private static final String createHashKey(DeviceNumber dn) {
	return createHashKey(dn.getSerialNumber(), dn.getDNAsString());
    }
    
    private static final String createHashKey(final String serial, final String deviceNimber) {
	return String.format("%s%s%s", serial, ".", deviceNimber);
    }
    
    /**
     * setPairInfoHashes replaces the entries of every re-read volume, so a pair that disappears
     * leaves these tables.
     */
    private static Hashtable<String, ArrayList<TargetVolumeInfo>> mTargets = new Hashtable<String, ArrayList<TargetVolumeInfo>>();
    /**
     * Maps a target volume's key to the DN string of its source volume, with no serial in the
     * value.
     */
    private static Hashtable<String, String> mSourceLookup = new Hashtable<String, String>();
    /**
     * Maps a source volume's key to its attributes; filled only for volumes with at least one
     * ShadowImage pair.
     */
    private static Hashtable<String, PairVolumeInfo> mPairVolumeInfo = new Hashtable<String, PairVolumeInfo>();
    /**
     * Bit masks tested against the pair volume attribute in SIPairWorkerThread.
     */
    private static final byte SOURCE_VOLUME_ATTRIBUTE = 4;
    private static final byte TARGET_VOLUME_ATTRIBUTE = 2;

    /**
     * Re-reads pair data for every LDEV index that the device's object cache reports.
     */
    public static void cache(RMIObjectMapping mapping) throws Exception {
	final RMIObjectCache objCache = mapping.getRMIObject();

	// Check if there are any SI pairs defined.
	final Robj_interface_RJiLDEVIndex[] ldevIdxArray = objCache
		.getLDEVIndex();
	processLDEVIndexes(ldevIdxArray, objCache);
    }

    /**
     * Returns -1 for a null device, or for a volume with no recorded attributes.
     */
    public static short getPairVolAttribute(DeviceNumber pDeviceNumber) {
	short ret = -1;
	if (null != pDeviceNumber) {
	    final String key = createHashKey(pDeviceNumber);
	    final PairVolumeInfo pvi = getPairVolumeInfo().get(key);
	    if (null != pvi) {
		ret = pvi.getPairVolAttribute();
	    }
	}
	return ret;
    }

    /**
     * The lock covers only the return of the reference; the lookup the caller then does runs
     * outside it.
     */
    private static synchronized Hashtable<String, PairVolumeInfo> getPairVolumeInfo() {
	return mPairVolumeInfo;
    }

    /**
     * Returns the source's DN string, not its serial-qualified key, or null when the target is
     * null or unknown.
     */
    public static String getSourceDeviceNumber(DeviceNumber pTargetDeviceNumber) {
	String ret = null;
	if (null != pTargetDeviceNumber) {
	    final String key = createHashKey(pTargetDeviceNumber);
	    ret = getSourceLookup().get(key);
	}
	return ret;
    }

    private static synchronized Hashtable<String, String> getSourceLookup() {
	return mSourceLookup;
    }

    /**
     * Never returns null: an unknown or null volume gets a new empty list, and a known volume gets
     * the list held in the table itself.
     */
    public static ArrayList<TargetVolumeInfo> getTargetInfo(
	    DeviceNumber pSourceDeviceNumber) {
	ArrayList<TargetVolumeInfo> ret = null;
	if (null != pSourceDeviceNumber) {
	    final String key = createHashKey(pSourceDeviceNumber);
	    ret = getTargets().get(key);
	}
	if (null == ret) {
	    ret = new ArrayList<TargetVolumeInfo>();
	}
	return ret;
    }

    /**
     * Matches on the target's DN string only; the target's serial is not compared. Returns null on
     * null input, an unknown source or no match.
     */
    public static TargetVolumeInfo getTargetInfo(
	    DeviceNumber pSourceDeviceNumber, DeviceNumber pTargetDeviceNumber) {
	TargetVolumeInfo ret = null;
	if (null != pSourceDeviceNumber && null != pTargetDeviceNumber) {
	    final ArrayList<TargetVolumeInfo> targetInfoList = getTargets()
		    .get(createHashKey(pSourceDeviceNumber));
	    if (null == targetInfoList) {
		return ret;
	    }
	    for (final TargetVolumeInfo targetInfo : targetInfoList) {
		if (pTargetDeviceNumber.getDNAsString().equals(targetInfo.mDNString)) {
		    ret = targetInfo;
		    break;
		}

	    }
	}
	return ret;
    }

    private static synchronized Hashtable<String, ArrayList<TargetVolumeInfo>> getTargets() {
	return mTargets;
    }

    /**
     * False for null or unknown volumes, and for a recorded volume whose attribute has neither bit
     * set.
     */
    public static boolean isLocalReplica(DeviceNumber pDeviceNumber) {
	boolean ret = false;
	if (null != pDeviceNumber) {
	    final String key = createHashKey(pDeviceNumber);
	    final PairVolumeInfo pvi = getPairVolumeInfo().get(key);
	    if (null != pvi) {
		final boolean isTarget = pvi.isTargetCandidate();
		final boolean isSource = pvi.isSourceCandidate();
		ret = isTarget || isSource;
	    }
	}
	return ret;
    }

    /**
     * Three-valued: null means null input or no recorded attributes, so callers must check before
     * unboxing. isTargetCandidate follows the same rule.
     */
    public static Boolean isSourceCandidate(DeviceNumber pDeviceNumber) {
	Boolean ret = null;
	if (null != pDeviceNumber) {
	    final String key = createHashKey(pDeviceNumber);
	    final PairVolumeInfo pvi = getPairVolumeInfo().get(key);
	    if (null != pvi) {
		ret = pvi.isSourceCandidate();
	    }
	}
	return ret;
    }

    public static Boolean isTargetCandidate(DeviceNumber pDeviceNumber) {
	Boolean ret = null;
	if (null != pDeviceNumber) {
	    final String key = createHashKey(pDeviceNumber);
	    final PairVolumeInfo pvi = getPairVolumeInfo().get(key);
	    if (null != pvi) {
		ret = pvi.isTargetCandidate();
	    }
	}
	return ret;
    }

    /**
     * Re-queries only the given LDEVs on the device with this serial. Their entries are replaced;
     * those of other volumes stay.
     */
    public static void modifyCache(
	    Robj_interface_RJiLDEVIndex[] ldevIdxArray,
	    String serialNumber) throws Exception {
	// Resolves the device by serial, so the given LDEV indexes must belong to that device.
	final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
	final RMIObjectCache rmiObj = device.getRMIObject();
	processLDEVIndexes(ldevIdxArray, rmiObj);
    }

    private static void processLDEVIndexes(
	    Robj_interface_RJiLDEVIndex[] ldevIdxArray,
	    RMIObjectCache rmiObj) throws Exception {
	if (null == ldevIdxArray) {
	    throw new NullPointerException("ldevIdxArray can not be null");
	}
	if (null == rmiObj) {
	    throw new NullPointerException("rmiObj can not be null");
	}
	final Hashtable<String, ArrayList<TargetVolumeInfo>> targets = new Hashtable<String, ArrayList<TargetVolumeInfo>>();
	final Hashtable<String, String> sourceLookup = new Hashtable<String, String>();
	final Hashtable<String, PairVolumeInfo> pairVolumeInfo = new Hashtable<String, PairVolumeInfo>();
	final Robj_interface_RJSetGettingParamLDEV paramLDEV = (Robj_interface_RJSetGettingParamLDEV) rmiObj
		.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingLDEV);
	paramLDEV.setBAll(true);

	final Robj_interface_RJiLDEVInfoDetail2[] infoDetails = rmiObj
		.getLDEVInfoDetail2(ldevIdxArray, paramLDEV);
	final Wait4ProcessTasks task = new Wait4ProcessTasks(
		infoDetails.length);
	// Batches hold at most 2048 entries; for example, 3000 details give a first batch of 2048.
	int arraySize = infoDetails.length > 2048 ? 2048 : infoDetails.length;
	int[] ldevIndexArray = new int[arraySize];
	int index = 0;
	for (int i = 0; i < infoDetails.length; i++) {
	    int intVal = 0;
	    // An entry with a nonzero SLDKC is sent as 0; only entries with SLDKC 0 get an encoded
	    // CU/LDEV number.
	    if (infoDetails[i].getSLDKC() == 0) {
		intVal = ProviderLibs.encodeCULDEVNumber(
			infoDetails[i].getSCU(), infoDetails[i].getSLDEV());
	    }
	    ldevIndexArray[index++] = intVal;
	    if (index == 2048) {
		final int retVal = processLDevs(rmiObj, ldevIndexArray, task,
			targets, sourceLookup, pairVolumeInfo);
		// Stops when a full batch leaves more than 961 entries without a returned pair LDEV. index
		// is set to zero, so after the break the code still reaches processingDone and merges what
		// was gathered.
		if (retVal > 961) {
		    final Logger logger = Logger
			    .getLogger(ProviderConstants.cacheLoggerName);
		    logger.severe("An insufficent number of pairs were processed, exiting pairInfo processing");
		    index = 0;
		    task.setStop(true);
		    break;
		}
		// Steps back by the unreturned count so the last retVal entries of the batch are resent in
		// the next one. Example: at i 2047 with 48 left over, i becomes 1999 and the loop resumes
		// at 2000; with 3000 details the next array holds 1000.
		i = i - retVal;
		arraySize = ((infoDetails.length - (i + 1)) > 2048) ? 2048
			: infoDetails.length - (i + 1);
		ldevIndexArray = new int[arraySize];
		index = 0;
	    }
	}
	// The last partial batch counts as done only if every entry in it returned a pair LDEV.
	if (index > 0) {
	    final int processed = processLDevs(rmiObj, ldevIndexArray, task,
		    targets, sourceLookup, pairVolumeInfo);
	    if (processed == 0) {
		index = 0;
	    }
	}
	// Any leftover in the last batch leaves index nonzero, so the run is stopped and logged, and
	// its tables are never merged.
	if (index == 0) {
	    task.processingDone();
	    // Workers fill the local tables from ProcessTask, and the merge comes only after
	    // processingDone.
	    setPairInfoHashes(targets, sourceLookup, pairVolumeInfo);
	} else {
	    task.setStop(true);
	    final Logger logger = Logger
		    .getLogger(ProviderConstants.cacheLoggerName);
	    logger.severe("Failed to process all SI Pairs. non-fatal but cache may not reflect back end properly");

	}
    }

    /**
     * Synchronized on the class, so only one pair query runs at a time, and it shares that lock
     * with setPairInfoHashes and the table getters.
     */
    private static synchronized int processLDevs(
	    RMIObjectCache pObjCache,
	    int[] ldevIndexes, Wait4ProcessTasks pTask,
	    Hashtable<String, ArrayList<TargetVolumeInfo>> pTargets,
	    Hashtable<String, String> pSourceLookup,
	    Hashtable<String, PairVolumeInfo> pPairVolumeInfo) throws Exception {
	final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
	// Starts at the batch size and drops by one per returned pair LDEV; 2048 sent and 2000
	// returned give 48, and a null or empty reply returns the full batch size.
	int count = ldevIndexes.length;
	final String serial = pObjCache.getSMISMappingContainer().getSerialNumber();
	final Robj_interface_RJiSigetPairFilter pairFilter = (Robj_interface_RJiSigetPairFilter) pObjCache
		.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJISIGETPAIRFILTER);
	pairFilter.setLDEVIndex(ldevIndexes);
	final Robj_interface_RJiSIPairParm pairPrm = (Robj_interface_RJiSIPairParm) pObjCache
		.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJISIPAIRPARM);
	pairPrm.setSTgtPp((short) 10);
	pairPrm.setSiFlt(pairFilter);
	logger.log(Level.INFO, "Calling getSIPairVolInf with {0} elements for {1}", new Object[]{ldevIndexes.length, serial});
	final Robj_interface_RJiSIgetPairStatus siPairStatus = pObjCache
		.getSIPairVolInf(pairPrm);
	final Robj_interface_RJiSIgetPairLdev[] siPairLdevs = siPairStatus
		.getPairLdev();
        logger.log(Level.INFO, "getSIPairVolInf returned: {0} elements for {1}", new Object[]{null == siPairLdevs ? 0 : siPairLdevs.length, serial});
        
	if (null != siPairLdevs && siPairLdevs.length > 0) {
	    // Each returned LDEV is handed to ProcessTask as its own worker.
	    for (final Robj_interface_RJiSIgetPairLdev siPairLdev : siPairLdevs) {
		count--;
		final SIPairWorkerThread worker = new SIPairWorkerThread(serial,
			pTask, siPairLdev, pTargets, pSourceLookup,
			pPairVolumeInfo);
		ProcessTask.addTask(worker);
	    }
	}
	logger.info("PairInfo::Process return " + count);
	return count;
    }

    /**
     * Merges under the class lock; readers use the Hashtables directly without it. pTargets holds
     * every re-read volume, whose old entries are dropped first.
     */
    private static synchronized void setPairInfoHashes(
	    Hashtable<String, ArrayList<TargetVolumeInfo>> pTargets,
	    Hashtable<String, String> pSourceLookup,
	    Hashtable<String, PairVolumeInfo> pPairVolumeInfo) {
	// For each re-read source, the lookup entries of its previous targets and its old attributes
	// go first, so stale pairs do not outlive the merge.
	for (final String key : pTargets.keySet()) {
	    for (final TargetVolumeInfo target : PairInfo.mTargets.getOrDefault(key, new ArrayList<TargetVolumeInfo>())) {
		PairInfo.mSourceLookup.remove(createHashKey(target.getSerialNumber(), target.mDNString));
	    }
	    PairInfo.mPairVolumeInfo.remove(key);
	}
	PairInfo.mTargets.putAll(pTargets);
	PairInfo.mSourceLookup.putAll(pSourceLookup);
	PairInfo.mPairVolumeInfo.putAll(pPairVolumeInfo);
    }
}
