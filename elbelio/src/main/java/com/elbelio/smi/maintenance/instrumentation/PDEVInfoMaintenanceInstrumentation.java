/*
 * Reports summed physical drive capacities for each managed storage system as two CIM instances
 * per system, one for OPEN and one for Mainframe PDEVs. For each request, getPDEVCaps fetches the
 * system's PDEV entries and queues one WorkerThread per entry with ProcessTask. The workers add
 * each drive's capacity into a shared PDEVCapa, locking the per-kind map while they do. enumerate,
 * getInstance and generateInstance pass the cache object, the kind and that PDEVCapa as the three
 * varargs, in that order. processIndicationFilter sets listen flags and registers or unregisters
 * this object for PDEVINFO cache callbacks, whose handlers are empty.
 */
package com.elbelio.smi.maintenance.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation reporting the summed PDEV capacities per drive type for
 * OPEN and Mainframe PDEVs.
 */

public class PDEVInfoMaintenanceInstrumentation extends BaseInstrumentation
        implements CacheUpdateNotifier {

    /**
     * Text form of the OPEN kind. It ends each InstanceID, fills the PDEVType property, and
     * getEnum matches it exactly, case included.
     */
    private static final String STR_OPEN = "OPEN";

    private static final String STR_MAIN = "Mainframe";

    /**
     * Running totals for one request: for each PDEVKind, a map from SpareSize, SASSize, SATASize
     * and SSDSize to a summed capacity. Worker tasks update it concurrently, and the caller reads
     * it only after processingDone.
     */
    private class PDEVCapa {
        Map<PDEVKind, Map<String, Long>> capacityMap = new HashMap<PDEVKind, Map<String, Long>>(
                4);

        /**
         * Each kind gets its own map with all four keys set to 0, so generateInstance can unbox
         * every key without a null check even when a system has no drives of that type.
         */
        public PDEVCapa() {
            for (PDEVKind kind : PDEVKind.values()) {
                Map<String, Long> val = new HashMap<String, Long>(1);
                for (String key : new String[] { "SpareSize", "SASSize",
                        "SATASize", "SSDSize" }) {
                    val.put(key, 0L);
                    capacityMap.put(kind, val);
                }
            }
        }

        public Map<String, Long> getCapacityMap(PDEVKind kind) {
            return capacityMap.get(kind);
        }

        /**
         * Drive type codes 0, 1 and 5 pick the SAS, SATA and SSD totals. Any other code is logged
         * as severe and that drive is left out of every total.
         */
        private void processEntry(PDEVInfoEntry pdev) {
            switch (pdev.getDriveType()) {
                case 0: // SAS
                    updateEntryMap(pdev, "SASSize");
                    break;
                case 1: // SATA
                    updateEntryMap(pdev, "SATASize");
                    break;
                case 5: // SSD
                    updateEntryMap(pdev, "SSDSize");
                    break;
                default:
                    mLogger.severe("Unknown drive type for PDEV("
                            + pdev.toString() + ").");
                    break;
            }
        }

        @Override
		public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PDEVCapa [capacityMap=");
            builder.append(capacityMap);
            builder.append("]");
            return builder.toString();
        }

        /**
         * A drive that is not a spare is added to the OPEN or the MAINFRAME map according to
         * isOpenVol. For example, an open SAS drive with capacity 600 raises OPEN's SASSize from 0
         * to 600.
         */
        private void updateEntryMap(PDEVInfoEntry pdev, String typeKey) {
            PDEVKind key = null;
            // drive kind 2 marks a spare drive
            if (pdev.getDriveKind() == PDEVInfoEntry.SPARE) {
                key = null;
                typeKey = "SpareSize";
            } else {
                key = pdev.isOpenVol() ? PDEVKind.OPEN : PDEVKind.MAINFRAME;
            }
            if (key != null) {
                Map<String, Long> map = capacityMap.get(key);
                // Several workers can add to the same total at once. The lock makes the read, add
                // and write one step, and without it concurrent additions could overwrite each
                // other and be lost.
                synchronized (map) {
                    long capacity = map.get(typeKey);
                    capacity += pdev.getHddCapa();
                    map.put(typeKey, capacity);
                }
            }
        }
    }

    /**
     * The two drive families that are summed separately. toString is overridden so each constant
     * prints the exact text used in InstanceIDs and in PDEVType.
     */
    private enum PDEVKind {
        OPEN {
            @Override
            public String toString() {
                return STR_OPEN;
            }
        },
        MAINFRAME {
            @Override
            public String toString() {
                return STR_MAIN;
            }
        };

        /**
         * Turns the text form back into a constant and returns null for any other text.
         * getInstance treats that null as a request for an instance that does not exist.
         */
        public static PDEVKind getEnum(Class<PDEVKind> enumClz, String val) {
            if (val.equals(OPEN.toString())) {
                return OPEN;
            } else if (val.equals(MAINFRAME.toString())) {
                return MAINFRAME;
            }
            return null;
        }
    }

    /**
     * One task per PDEV entry. doTask skips the work once the shared Wait4ProcessTasks has been
     * told to stop. Its finally block calls taskProcessed on every path, including the early
     * return and the error path, so each queued task is counted exactly once.
     */
    class WorkerThread implements Task {
        private final PDEVInfoEntry mItem;
        private final Wait4ProcessTasks mTheTask;
        private final PDEVCapa mCap;

        public WorkerThread(Wait4ProcessTasks theTask, PDEVCapa cap,
                PDEVInfoEntry item) {
            this.mItem = item;
            this.mTheTask = theTask;
            this.mCap = cap;
        }

        @Override
        public void doTask() {
            try {
                if (mTheTask.shouldStop()) {
                    return;
                }
                mCap.processEntry(mItem);
            } catch (Exception e) {
                mLogger.log(Level.SEVERE,
                        "Exception processing PDEV Capabilities: " + e, e);
                // Setting stop also makes getPDEVCaps stop submitting further entries.
                mTheTask.setStop(true);
                return;
            } finally {
                mTheTask.taskProcessed();
            }
        }

    }

    /**
     * Joins the storage-system class prefix, the storage system name and the kind text with dots,
     * so system S1 with kind MAINFRAME gives the prefix followed by .S1.Mainframe. getInstance
     * parses this same form back into a device and a kind, so the two must stay in step.
     */
    public static String createInstanceID(RMIObjectCache rmiObj, PDEVKind kind)
            throws Exception {
        StringBuilder ret = new StringBuilder(
                "HITACHI_StorageSystem");
        ret.append(".")
                .append(rmiObj.getSMISMappingContainer().getStorageSystemName())
                .append(".")
                .append(kind.toString());
        return ret.toString();
    }

    /**
     * These callbacks are registered through processIndicationFilter, but their bodies are empty,
     * so cache changes trigger no work here.
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
    }

    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
    }

    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
    }

    /**
     * For each managed device selected by the InstanceID constraints in expectedValues, the
     * capacities are computed once and shared by both kinds, giving an OPEN result and then a
     * Mainframe result per device. Errors are not rethrown here: the exception is stored on the
     * iterator, the iterator is closed, and the method returns normally.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            boolean localOnly, boolean includeClassOrigin, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
                    "InstanceID", expectedValues);
            PDEVKind[] elements = PDEVKind.values();
            for (RMIObjectMapping device : devices) {
                PDEVCapa caps = null;
                caps = getPDEVCaps(device.getRMIObject());
                for (PDEVKind item : elements) {
                    if (null != refInfo) {
                        CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject(), item, caps);
                        refInfo.addReference(iter, retOP);
                    } else if (isObjectPath) {
                        CIMObjectPath retOP = generateObjectPath(op, device
                                .getRMIObject(), item, caps);
                        iter.add(retOP);
                    } else {
                        iter.add(generateInstance(op, localOnly, includeClassOrigin,
                                propertyList, device.getRMIObject(), item, caps));
                    }
                }
            }
        } catch (WBEMException we) {
            iter.setException(we);
            iter.close();
            return;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED,
                    "Exception during enum operation: " + th, null, th);
            iter.setException(we);
            iter.close();
            return;
        } finally {
            if (iter != null && !iter.isDone())
                iter.done();
        }
    }

    /**
     * Relies on generateObjectPath, called first, to validate params before they are cast. The
     * four totals for the chosen kind are read and converted through BigInteger into UINT64
     * values. A negative total would make the UnsignedInteger64 constructor throw, and that error
     * is wrapped as CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList,
            Object... params) throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, params);

        PDEVKind kind = (PDEVKind) params[1];
        PDEVCapa caps = (PDEVCapa) params[2];

        Map<String, Long> map = caps.getCapacityMap(kind);
        long tVal = map.get("SASSize");
        BigInteger sas = BigInteger.valueOf(tVal);
        tVal = map.get("SATASize");
        BigInteger sata = BigInteger.valueOf(tVal);
        tVal = map.get("SSDSize");
        BigInteger ssd = BigInteger.valueOf(tVal);
        tVal = map.get("SpareSize");
        BigInteger spare = BigInteger.valueOf(tVal);

        CIMInstance ret;
        try {
            CIMProperty<?>[] keys = retOP.getKeys();
            // Properties come in a fixed order: InstanceID, PDEVType, then the SAS, SATA, Spare
            // and SSD sizes. filterProperties then keeps only the names in propList.
            CIMProperty<?>[] props = new CIMProperty<?>[] {
                    keys[0],
                    new CIMProperty<String>("PDEVType", CIMDataType.STRING_T,
                            kind.toString(), true),
                    new CIMProperty<UnsignedInteger64>("SASSize",
                            CIMDataType.UINT64_T, new UnsignedInteger64(sas),
                            false),
                    new CIMProperty<UnsignedInteger64>("SATASize",
                            CIMDataType.UINT64_T, new UnsignedInteger64(sata),
                            false),
                    new CIMProperty<UnsignedInteger64>("SpareSize",
                            CIMDataType.UINT64_T, new UnsignedInteger64(spare),
                            false),
                    new CIMProperty<UnsignedInteger64>("SSDSize",
                            CIMDataType.UINT64_T, new UnsignedInteger64(ssd),
                            false), };
            ret = new CIMInstance(retOP, props).filterProperties(propList);
        } catch (Throwable th) {
            if (th instanceof WBEMException) {
                throw (WBEMException) th;
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        th.toString(), null, th);
            }
        }
        return ret;
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op,
            Object... params) throws Exception {

        // The expected types are listed in the order callers pass them. Only the cache object and
        // the kind feed the path, and the PDEVCapa goes along so one argument list serves both
        // this method and generateInstance.
        ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class,
                PDEVKind.class, PDEVCapa.class }, params,
                "HITACHI_PDEVInfoMaintenance");

        RMIObjectCache rmiObj = (RMIObjectCache) params[0];
        PDEVKind kind = (PDEVKind) params[1];

        String name = createInstanceID(rmiObj, kind);

        CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID",
                CIMDataType.STRING_T, name, true) };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
                .getNamespace(), "HITACHI_PDEVInfoMaintenance", keys, op
                .getXmlSchemaName());

    }

    /**
     * Parses the InstanceID back into a device, through ProviderLibs using the dot separator, and
     * into a PDEVKind from its ending text, then recomputes the capacities for that one device. An
     * unknown kind is logged and, like a missing key, ends in CIM_ERR_NOT_FOUND. A failure while
     * generating the instance becomes CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList)
            throws WBEMException {
        String cvInstID = null != op.getKey("InstanceID") ? (String) op.getKey(
                "InstanceID").getValue() : null;

        if (cvInstID != null) {
            String serial = ProviderLibs.getSerialFromString(cvInstID,
                    ".", 2);
            RMIObjectMapping device = RMIObjectMapping
                    .getRMIObjectMapping(serial);
            String kindStr = ProviderLibs.getEndString(cvInstID);
            PDEVKind kind = PDEVKind.getEnum(PDEVKind.class, kindStr);
            if (kind != null) {
                PDEVCapa caps = getPDEVCaps(device.getRMIObject());
                CIMInstance ret;
                try {
                    ret = generateInstance(op, localOnly, includeClassOrigin, propertyList,
                            device.getRMIObject(), kind, caps);
                    if (ret != null) {
                        return ret;
                    }
                } catch (Exception e) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                            "Unable to generate PDEVCapacity instance", null, e);
                }
            } else {
                mLogger.severe("Unable to determine PDEVKind from " + cvInstID);
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                "Unable to find an instance that matches: " + op);
    }

    /**
     * Each of the three queries, compared without regard to case, sets one listen flag; any other
     * query changes nothing. The overall listening state is compared before and after, so the
     * PDEVINFO callback is registered only when listening starts and unregistered only when it
     * stops, and a repeated subscription does not register twice.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening) {
        boolean oldListenState = isListening();
        if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance"
                .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstAdd(true);
            } else {
                setListen4InstAdd(false);
            }
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance"
                .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstDel(true);
            } else {
                setListen4InstDel(false);
            }
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_PDEVInfoMaintenance"
                .equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstMod(true);
            } else {
                setListen4InstMod(false);
            }
        }

        if (!oldListenState && isListening()) { // need to register
            CacheUpdater.registerUpdateCallback(
                    CacheUpdater.CallBackType.PDEVINFO, this, null);
        } else if (oldListenState && !isListening()) { // need to un-register
            CacheUpdater.unregisterUpdateCallback(
                    CacheUpdater.CallBackType.PDEVINFO, this, null);
        }
    }

    /**
     * Loads the device's PDEV entries and sizes the wait object to their count. It then queues one
     * WorkerThread per entry, all sharing the PDEVCapa that is returned. processingDone is called
     * before returning, and the caller reads the totals only after that.
     */
    private PDEVCapa getPDEVCaps(RMIObjectCache rmiObj) throws WBEMException {
        PDEVCapa ret = new PDEVCapa();

        CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
        PDEVInfoEntry.getPDEVInfoEntry(rmiObj, callback, -1, -1);
        LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
        callback = null;
        Wait4ProcessTasks task = new Wait4ProcessTasks(pdevs.size());
        PDEVInfoEntry entry = pdevs.poll();
        // shouldStop is checked before each submission, so a failure in an earlier worker stops
        // further entries from being queued; any entries still in the list are dropped.
        while (entry != null && !task.shouldStop()) {
            WorkerThread worker = new WorkerThread(task, ret, entry);
            ProcessTask.addTask(worker);
            entry = pdevs.poll();
        }
        task.processingDone();
        return ret;
    }

}
