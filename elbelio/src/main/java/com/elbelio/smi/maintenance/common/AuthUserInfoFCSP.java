/*
 * Turns the back-end FC-SP authentication records into AuthUserInfoFCSP objects, one per port.
 * Each object holds its target entries keyed by host group ID. The code also keeps a cached copy
 * of these objects in step with the back end. Reads start at getAuthUserInfoFCSP, which serves
 * from the cache when this class is cached and otherwise calls getUnCachedAuthUserInfoFCSP; that
 * method fetches the records through the RMI object and hands each one to a WorkerThread, which
 * filters by port ID and passes matches to the caller's IteratorCallback. cache fills the cache
 * once, while compareCachedBackend and modifyCachedExternalVolumeInfo compare the cached list
 * against a fresh back-end read. They pair entries by port ID through compareTo and detect changed
 * content through equals.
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
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_LUNMTargetInfoFCSPClass;
import lanvivan.common.Robj_interface_LUNMUserInfoFCSPClass;
import lanvivan.common.Robj_interface_LUNMgetAuthUserInfoFCSP;
import lanvivan.common.Robj_interface_LUNMgetAuthUserInfoFCSP_IN;
import lanvivan.common.Robj_interface_LUNMgetAuthUserInfoFCSP_OUT;

/**
 * This class holds the FC-SP authentication user information of a port, as provided
 * by the back-end through {@link Robj_interface_LUNMgetAuthUserInfoFCSP}.
 */
public class AuthUserInfoFCSP implements Serializable, Comparable<AuthUserInfoFCSP>
 {
    /**
     * One target entry of a port, stored in the outer targetInfos map under its host group ID.
     * Because this is a non-static inner class, each instance keeps a reference to the
     * AuthUserInfoFCSP that created it, so serializing an entry also serializes that outer object.
     */
    public class TargetInfoFCSPClass implements Serializable, Comparable<TargetInfoFCSPClass>
     {
        private static final long        serialVersionUID = 1L;

        private final byte[]             targetUserName;

        private final int                targetGroupAuthSwitch;

        private final int                targetDHGroup;

        private final int                targetHashType;

        private final int                targetHostGroupID;

        private final String             targetHostGroupName;

        private final String             targetSecret;

        /**
         * Port user names, one boxed array per user; index x here matches index x in
         * targetPortSecret, because the constructor appends to both lists in the same loop.
         */
        ArrayList<Byte[]>                targetByPortUserName;

        ArrayList<String>                targetPortSecret;


        /**
         * Builds the entry from a back-end target record; it is private, so only the outer class
         * creates entries this way.
         */
        private TargetInfoFCSPClass(Robj_interface_LUNMTargetInfoFCSPClass target)
         {
            // Scalar fields and strings are taken straight from the record, and the user name byte
            // array is kept as returned rather than copied.
            this.targetUserName = target.getByTargetUserName();
            this.targetDHGroup = target.getNDHGroup();
            this.targetGroupAuthSwitch = target.getNGroupAuthSwitch();
            this.targetHashType = target.getNHashType();
            this.targetHostGroupID = target.getNHostGroupID();
            this.targetHostGroupName = target.getStrHostGroupName();
            this.targetSecret = target.getStrTargetSecret();

            final Robj_interface_LUNMUserInfoFCSPClass users[] = target.getUserInfo();
            // Both lists are presized to the user count, since exactly one name and one secret are
            // added per user.
            this.targetByPortUserName = new ArrayList<Byte[]>(users.length);
            this.targetPortSecret = new ArrayList<String>(users.length);

            for (final Robj_interface_LUNMUserInfoFCSPClass user : users)
             {
                this.targetPortSecret.add(user.getStrPortSecret());
                // Each name is boxed into a fixed eight-slot array: a name shorter than eight
                // bytes leaves the trailing slots null, and one longer than eight bytes throws
                // ArrayIndexOutOfBoundsException, so back-end port user names must not exceed
                // eight bytes.
                final Byte userNames[] = new Byte[8];
                final byte byteUserNames[] = user.getByPortUserName();
                for (int x = 0; x < byteUserNames.length; ++x)
                 {
                    userNames[x] = new Byte(byteUserNames[x]);
                 }
                this.targetByPortUserName.add(userNames);
             }
         }


        /**
         * Copy constructor used when the outer copy rebuilds its targets; strings and boxed name
         * arrays are rebuilt, while targetUserName refers to the same byte array as other. The
         * host group name and target secret of other must be non-null, because new String throws
         * on null.
         */
        public TargetInfoFCSPClass(TargetInfoFCSPClass other)
         {
            this.targetGroupAuthSwitch = other.getTargetGroupAuthSwitch();
            this.targetDHGroup = other.getTargetDHGroup();
            this.targetHashType = other.getTargetHashType();
            this.targetHostGroupID = other.getTargetHostGroupID();
            this.targetHostGroupName = new String(other.getTargetHostGroupName());
            this.targetSecret = new String(other.getTargetSecret());
            this.targetUserName = other.getTargetUserName();
            copyTargetByPortUserName(other.getTargetByPortUserName());
            this.targetPortSecret = new ArrayList<String>(other.getTargetPortSecret().size());
            for (final String otherVal : other.getTargetPortSecret())
             {
                this.targetPortSecret.add(new String(otherVal));
             }
         }


        @Override
        public int compareTo(TargetInfoFCSPClass other)
         {
            // Boxing to Integer lets Integer.compareTo produce the sign without subtraction
            // overflow.
            final Integer thisGrpId = getTargetHostGroupID();
            final Integer otherGrpID = other.getTargetHostGroupID();
            // Orders by host group ID alone, so two entries with the same ID compare as 0 even
            // when equals is false; IDs 3 and 5 give a negative result.
            return thisGrpId.compareTo(otherGrpID);
         }


        /**
 * @param otherTargetByPortUserName
 */
        private void copyTargetByPortUserName(ArrayList<Byte[]> otherTargetByPortUserName)
         {
            // Builds new lists and new arrays element by element, so later changes to the other
            // entry's lists or arrays do not reach this one.
            int size = otherTargetByPortUserName.size();
            this.targetByPortUserName = new ArrayList<Byte[]>(size);
            for (final Byte[] otherVal : otherTargetByPortUserName)
             {
                size = otherVal.length;
                final Byte[] newVal = new Byte[size];
                for (int x = 0; x < size; ++x)
                 {
                    newVal[x] = new Byte(otherVal[x].byteValue());
                 }
                this.targetByPortUserName.add(newVal);
             }
         }


        @Override
        public boolean equals(Object obj)
         {
            if (this == obj)
             {
                return true;
             }
            if (obj == null)
             {
                return false;
             }
            if (getClass() != obj.getClass())
             {
                return false;
             }
            final TargetInfoFCSPClass other = (TargetInfoFCSPClass) obj;
            // Port user names go through portUserNamesEqual because ArrayList.equals would compare
            // the Byte arrays by identity, making two entries built from identical back-end data
            // unequal.
            if (this.targetByPortUserName == null)
             {
                if (other.targetByPortUserName != null)
                 {
                    return false;
                 }
             }
            else if (!portUserNamesEqual(other.targetByPortUserName))
             {
                return false;
             }
            if (this.targetDHGroup != other.targetDHGroup)
             {
                return false;
             }
            if (this.targetGroupAuthSwitch != other.targetGroupAuthSwitch)
             {
                return false;
             }
            if (this.targetHashType != other.targetHashType)
             {
                return false;
             }
            if (this.targetHostGroupID != other.targetHostGroupID)
             {
                return false;
             }
            if (this.targetHostGroupName == null)
             {
                if (other.targetHostGroupName != null)
                 {
                    return false;
                 }
             }
            else if (!this.targetHostGroupName.equals(other.targetHostGroupName))
             {
                return false;
             }
            // ArrayList.equals compares the secrets by content and position, so the same secrets
            // in a different user order count as different.
            if (this.targetPortSecret == null)
             {
                if (other.targetPortSecret != null)
                 {
                    return false;
                 }
             }
            else if (!this.targetPortSecret.equals(other.targetPortSecret))
             {
                return false;
             }
            if (this.targetSecret == null)
             {
                if (other.targetSecret != null)
                 {
                    return false;
                 }
             }
            else if (!this.targetSecret.equals(other.targetSecret))
             {
                return false;
             }
            // Arrays.equals treats two null arrays as equal and compares others by content, so no
            // separate null branch is needed here.
            if (!Arrays.equals(this.targetUserName, other.targetUserName))
             {
                return false;
             }
            return true;
         }


        /**
         * True only when both lists have the same size and each pair of arrays at the same index
         * holds equal elements in order; a null argument returns false here, and the both-null
         * case is settled in equals before this is called.
         */
        private boolean portUserNamesEqual(ArrayList<Byte[]> otherNames)
         {
            if ((otherNames == null) || (otherNames.size() != this.targetByPortUserName.size()))
             {
                return false;
             }
            for (int x = 0; x < otherNames.size(); ++x)
             {
                if (!Arrays.equals(this.targetByPortUserName.get(x), otherNames.get(x)))
                 {
                    return false;
                 }
             }
            return true;
         }


        /**
         * Mirrors the List.hashCode formula but hashes each array by content, keeping hashCode
         * consistent with portUserNamesEqual; with one name array whose Arrays.hashCode is 7, the
         * result is 31 * 1 + 7 = 38.
         */
        private int portUserNamesHash()
         {
            int h = 1;
            for (final Byte[] val : this.targetByPortUserName)
             {
                h = (31 * h) + Arrays.hashCode(val);
             }
            return h;
         }


        public ArrayList<Byte[]> getTargetByPortUserName()
         {
            // Returns the internal list itself, so a caller that changes it changes this entry's
            // equality and hash.
            return this.targetByPortUserName;
         }


        public int getTargetDHGroup()
         {
            return this.targetDHGroup;
         }


        public int getTargetGroupAuthSwitch()
         {
            return this.targetGroupAuthSwitch;
         }


        public int getTargetHashType()
         {
            return this.targetHashType;
         }


        public int getTargetHostGroupID()
         {
            return this.targetHostGroupID;
         }


        public String getTargetHostGroupName()
         {
            return this.targetHostGroupName;
         }


        public ArrayList<String> getTargetPortSecret()
         {
            return this.targetPortSecret;
         }


        public String getTargetSecret()
         {
            return this.targetSecret;
         }


        public byte[] getTargetUserName()
         {
            return this.targetUserName;
         }


        @Override
        public int hashCode()
         {
            // Uses the same fields as equals, with arrays hashed by content, so equal entries hash
            // alike; HashMap.equals and hashCode on the outer targetInfos depend on this.
            final int prime = 31;
            int result = 1;
            result =
                    (prime * result)
                            + ((this.targetByPortUserName == null) ? 0 : portUserNamesHash());
            result = (prime * result) + this.targetDHGroup;
            result = (prime * result) + this.targetGroupAuthSwitch;
            result = (prime * result) + this.targetHashType;
            result = (prime * result) + this.targetHostGroupID;
            result =
                    (prime * result)
                            + ((this.targetHostGroupName == null) ? 0 : this.targetHostGroupName.hashCode());
            result =
                    (prime * result)
                            + ((this.targetPortSecret == null) ? 0 : this.targetPortSecret.hashCode());
            result = (prime * result) + ((this.targetSecret == null) ? 0 : this.targetSecret.hashCode());
            result = (prime * result) + Arrays.hashCode(this.targetUserName);
            return result;
         }


        @Override
        public String toString()
         {
            // Arrays go through Arrays.toString, but targetByPortUserName prints through
            // ArrayList.toString, which shows each Byte array by identity rather than by content.
            final StringBuilder builder = new StringBuilder();
            builder.append("TargetInfoFCSPClass [targetUserName=");
            builder.append(Arrays.toString(this.targetUserName));
            builder.append(", targetGroupAuthSwitch=");
            builder.append(this.targetGroupAuthSwitch);
            builder.append(", targetDHGroup=");
            builder.append(this.targetDHGroup);
            builder.append(", targetHashType=");
            builder.append(this.targetHashType);
            builder.append(", targetHostGroupID=");
            builder.append(this.targetHostGroupID);
            builder.append(", targetHostGroupName=");
            builder.append(this.targetHostGroupName);
            builder.append(", targetSecret=");
            builder.append(this.targetSecret);
            builder.append(", targetByPortUserName=");
            builder.append(this.targetByPortUserName);
            builder.append(", targetPortSecret=");
            builder.append(this.targetPortSecret);
            builder.append("]");
            return builder.toString();
         }
     }

    /**
     * Unit of work that converts and filters one back-end record. All workers created by one
     * getUnCachedAuthUserInfoFCSP call share one Wait4ProcessTasks and one callback, so a stop set
     * by one worker makes the later ones skip their record.
     */
    private static class WorkerThread implements Task
     {
        private final IteratorCallback<AuthUserInfoFCSP>     mCallback;

        private final Wait4ProcessTasks                      mTheTask;

        private final Robj_interface_LUNMgetAuthUserInfoFCSP mTheVal;

        private final int                                    mPortID;


        /**
         * 
         * @param callback
         * @param valInfo
         * @param portID
         * @param pTheTask
         */
        public WorkerThread(IteratorCallback<AuthUserInfoFCSP> callback,
                            Robj_interface_LUNMgetAuthUserInfoFCSP valInfo, int portID,
                            Wait4ProcessTasks pTheTask)
         {
            this.mCallback = callback;
            this.mTheVal = valInfo;
            this.mTheTask = pTheTask;
            this.mPortID = portID;
         }


        @Override
        public void doTask()
         {
            try
             {
                // A worker whose task already reports stop does no conversion, but the finally
                // block still counts it.
                if (!this.mTheTask.shouldStop())
                 {
                    final boolean ret =
                            AuthUserInfoFCSP.processInfo(this.mCallback, this.mTheVal, this.mPortID);
                    // processInfo returns false when the callback declines further items, and
                    // setting stop then makes the remaining workers skip their records.
                    if (!ret)
                     {
                        this.mTheTask.setStop(true);
                     }
                 }
             }
            catch (final Throwable e)
             {
                // Any failure, including an Error, reaches the callback as a WBEMException; a
                // failure that is not already one is wrapped as CIM_ERR_FAILED with the original
                // kept as its cause.
                WBEMException we;
                final boolean instanceResult = e instanceof WBEMException;
                if (instanceResult)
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
             }
            finally
             {
                // Runs on every path: this task is counted first, and then done is sent to the
                // callback whenever the shared task reports stop, whether that was set by this
                // worker or an earlier one.
                this.mTheTask.taskProcessed();
                if (this.mTheTask.shouldStop())
                 {
                    this.mCallback.done();
                 }
             }
         }
     }

    private static final long                                      serialVersionUID = 1860842277377012295L;

    /**
     * Array class token under which this type's entries are checked, stored and looked up in the
     * Hitachi cache interface and CacheLib.
     */
    private static final Class<AuthUserInfoFCSP[]>                 clz              = AuthUserInfoFCSP[].class;

    private static final Logger                                    mLogger          =
                                                                                            Logger.getLogger("com.elbelio.smis.logger.provider");

    /**
     * Port ID from the back end; it is the only key in compareTo and the source of the cache key.
     */
    private int                                                    portID;

    private byte[]                                                 switchUserName;

    private byte[]                                                 byUserName;

    private int                                                    authTOVTTime;

    private int                                                    dhGroup;

    private int                                                    fabricSwitch;

    /**
 * @param map
 * @param info
 */
    private static void addAuthUserInfoFCSPToMap(HashMap<String, List<AuthUserInfoFCSP>> map,
                                                   AuthUserInfoFCSP info)
     {
        // The cache key is derived from the port ID, and CacheLib.addToMap files the entry under
        // that key.
        final String key = CacheLib.getAuthUserInfoFCSP(info.getPortID());
        CacheLib.addToMap(map, key, info);
     }


    /**
 * @param infos
 * @return
 */
    private static HashMap<String, List<AuthUserInfoFCSP>> addAuthUserInfoFCSPToMap(List<AuthUserInfoFCSP> infos)
     {
        // Groups a whole list by port key; an empty list yields an empty map.
        final HashMap<String, List<AuthUserInfoFCSP>> map =
                new HashMap<String, List<AuthUserInfoFCSP>>();
        for (final AuthUserInfoFCSP info : infos)
         {
            addAuthUserInfoFCSPToMap(map, info);
         }
        return map;
     }


    private int hashType;

    private int interactive;

    private int rejectCount;

    private int rejectTime;

    private String secret;

    private String switchSecret;

    /**
     * Target entries keyed by host group ID; if one record repeats an ID, the later target
     * replaces the earlier one.
     */
    private HashMap<Integer, TargetInfoFCSPClass>                  targetInfos;


    /**
 * @param rmiMapping
 * @throws WBEMException
 */
    public static void cache(RMIObjectMapping rmiMapping) throws WBEMException
     {
        final RMIObjectMapping device = rmiMapping;
        final RMIObjectCache rmiObj = device.getRMIObject();
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        // Checked once without the lock so callers skip locking when data is already cached, then
        // checked again inside the lock on the class so two callers that both saw it uncached do
        // not both load it.
        if (!cache.isCached(AuthUserInfoFCSP.clz))
         {
            synchronized (AuthUserInfoFCSP.class)
             {
                if (!cache.isCached(AuthUserInfoFCSP.clz))
                 {
                    CommonClassAsList<AuthUserInfoFCSP> callback =
                            new CommonClassAsList<AuthUserInfoFCSP>();
                    // A port ID of -1 reads every port from the back end, and the list callback
                    // gathers the resulting items.
                    getUnCachedAuthUserInfoFCSP(callback, -1);
                    final List<AuthUserInfoFCSP> infos = callback.getReturnValue();
                    callback = null;
                    callback = null;
                    final HashMap<String, List<AuthUserInfoFCSP>> map =
                            addAuthUserInfoFCSPToMap(infos);
                    // The grouped map and the flat list are stored together, tagged with the
                    // device serial number.
                    CacheLib.addDataToCache(map, infos, AuthUserInfoFCSP.clz,
                                            device.getSerialNumber());
                 }
                else
                 {
                    final Logger logger =
                            Logger.getLogger(ProviderConstants.cacheLoggerName);
                    logger.warning("ExternalVolumeInfo is already in the cache");
                 }
             }
         }
        else
         {
            final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
            logger.warning("ExternalVolumeInfo is already in the cache");
         }
     }


    /**
     * Fills the three caller-supplied lists with the differences between cached entries and a
     * fresh back-end read, then removes and adds cache data to match. Modified entries are only
     * overwritten in place on the objects returned from the cache, not passed to CacheLib.
     */
    public static void compareCachedBackend(ArrayList<AuthUserInfoFCSP> added,
                                            ArrayList<AuthUserInfoFCSP> modified,
                                            ArrayList<AuthUserInfoFCSP> removed, String serialNum)
     {
        final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        logger.info("Entering AuthUserInfoFCSP.compareCached2Backend");
        try
         {
            logger.fine("Getting cached AuthUserInfoFCSP");
            CommonClassAsList<AuthUserInfoFCSP> callback =
                    new CommonClassAsList<AuthUserInfoFCSP>();
            getAuthUserInfoFCSP(callback, -1);

            final List<AuthUserInfoFCSP> cachedList = callback.getReturnValue();

            callback = null;
            logger.fine("Getting back-end AuthUserInfoFCSP");
            callback = new CommonClassAsList<AuthUserInfoFCSP>();
            getUnCachedAuthUserInfoFCSP(callback, -1);
            final List<AuthUserInfoFCSP> newList = callback.getReturnValue();
            callback = null;

            final int nCachedInfo = cachedList.size();
            final int nBackendInfo = newList.size();
            if (logger.isLoggable(Level.FINE))
             {
                logger.fine("Found " + nCachedInfo + " cached and " + nBackendInfo
                        + " back-end");
             }
            int indexCachedInfo = 0;
            int indexBackendInfo = 0;
            logger.fine("Sorting lists");

            // The merge walk below pairs entries only if both lists are sorted by port ID;
            // unsorted input would report matching ports as both removed and added.
            Collections.sort(cachedList);
            Collections.sort(newList);
            logger.fine("comparing lists");
            // Merge walk over both sorted lists: with cached ports [1, 3] and back-end ports [1,
            // 2, 4], 1 pairs with 1 and is checked for changes, 3 against 2 adds 2, 3 against 4
            // removes 3, and the exhausted cached list then adds 4.
            while ((indexCachedInfo != nCachedInfo) || (indexBackendInfo != nBackendInfo))
             {
                // Once one list runs out, everything left in the other is added or removed in a
                // single step and the loop ends.
                if ((indexCachedInfo == nCachedInfo) && (indexBackendInfo < nBackendInfo))
                 {
                    added.addAll(newList.subList(indexBackendInfo, nBackendInfo));
                    break;
                 }
                else if ((indexCachedInfo < nCachedInfo) && (indexBackendInfo == nBackendInfo))
                 {
                    removed.addAll(cachedList.subList(indexCachedInfo, nCachedInfo));
                    break;
                 }
                final AuthUserInfoFCSP cachedInfo = cachedList.get(indexCachedInfo);
                final AuthUserInfoFCSP backendInfo = newList.get(indexBackendInfo);
                final int compared = cachedInfo.compareTo(backendInfo);
                if (compared == 0)
                 {
                    // Same port but different content: a snapshot of the old cached values goes to
                    // modified, then the cached object takes the back-end values.
                    if (!cachedInfo.equals(backendInfo))
                     {
                        modified.add(new AuthUserInfoFCSP(cachedInfo));
                        cachedInfo.copy(backendInfo);
                     }
                    ++indexCachedInfo;
                    ++indexBackendInfo;
                 }
                else if (compared > 0)
                 {
                    // The back-end entry has the lower port ID, so no cached entry exists for that
                    // port.
                    added.add(backendInfo);
                    ++indexBackendInfo;
                 }
                else if (compared < 0)
                 {
                    // The cached entry has the lower port ID, so the back end no longer reports
                    // that port.
                    removed.add(cachedInfo);
                    ++indexCachedInfo;
                 }
             }

            logger.fine("Done comparing.");

            logger.info("Removing " + removed.size() + " ResourceGroupInfo from cache");
            // Removed entries are grouped under the same port keys used when loading, and are
            // handed over both as that map and as an array.
            CacheLib.removeDataFromCache(addAuthUserInfoFCSPToMap(removed),
                                         removed.toArray(new AuthUserInfoFCSP[removed.size()]),
                                         AuthUserInfoFCSP.clz, serialNum);

            logger.info("Adding " + added.size() + " AuthUserInfoFCSP from cache");
            // Added entries are stored only after removals, under the same serial number.
            CacheLib.addDataToCache(addAuthUserInfoFCSPToMap(added), added,
                                    AuthUserInfoFCSP.clz, serialNum);
         }
        catch (final Throwable e)
         {
            // Any failure is only logged, so on return the caller's lists may hold a partial
            // result.
            logger.log(Level.SEVERE,
                       "Exception occurred while inAuthUserInfoFCSP.compareCached2Backend: "
                               + e.toString(), e);
         }
        logger.info("Exiting AuthUserInfoFCSP");
     }


    /**
     * A port ID of -1 returns null without any lookup; any other ID goes through the
     * cache-or-back-end path and yields whatever single item the find handler kept.
     */
    public static final AuthUserInfoFCSP find(int pPortID) throws WBEMException
     {
        AuthUserInfoFCSP ret = null;
        try
         {
            if (-1 != pPortID)
             {
                final FindMethodCallbackHandler<AuthUserInfoFCSP> callback =
                        new FindMethodCallbackHandler<AuthUserInfoFCSP>();
                getAuthUserInfoFCSP(callback, pPortID);
                ret = callback.getReturnValue();
             }
         }
        catch (final Exception e)
         {
            // Every failure, checked or not, is rethrown as a CIM_ERR_FAILED WBEMException with
            // the original as its cause.
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
                                                       null, e);
            throw we;
         }
        return ret;
     }


    public static final void getAuthUserInfoFCSP(IteratorCallback<AuthUserInfoFCSP> callback,
                                                 int portID) throws WBEMException
     {
        final RMIObjectMapping device =
                RMIObjectMapping.getEmbeddedRMIObjectMapping();
        final RMIObjectCache rmiObj = device.getRMIObject();
        final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        // The cached path is used only once this class has been loaded into the cache; otherwise
        // the back end is read directly with the same port filter.
        if (cache.isCached(AuthUserInfoFCSP.clz))
         {
            AuthUserInfoFCSP[] infos = null;
            String key = null;

            // a port ID of -1 selects every cached entry
            if (-1 == portID)
             {
                key = null;
             }
            else
             {
                key = CacheLib.getAuthUserInfoFCSP(portID);
             }
            infos = cache.getCachedObject(key, AuthUserInfoFCSP.clz);
            if (infos != null)
             {
                // All matching cached items are handed over in one returnItems call.
                callback.returnItems(infos);
             }
            else
             {
                AuthUserInfoFCSP.mLogger.info("No AuthUserInfoFCSP in cache.");
                // When the cache lookup finds nothing, the callback still receives done, so it is
                // ended even without items.
                callback.done();
             } //if
         }
        else
         {
            AuthUserInfoFCSP.mLogger.warning("AuthUserInfoFCSP class is not cached");
            // The port ID passes through unchanged, so the direct read applies the same filter in
            // its workers.
            getUnCachedAuthUserInfoFCSP(callback, portID);
         }
     }


    /**
     * Reads every record through the RMI object, creates one WorkerThread per record and hands
     * each to ProcessTask; filtering by port ID happens inside the workers, so the full back-end
     * list is fetched even when one port is requested. Failures before the workers are queued
     * reach the callback as a CIM_ERR_FAILED WBEMException instead of being thrown.
     */
    public static void getUnCachedAuthUserInfoFCSP(IteratorCallback<AuthUserInfoFCSP> callback,
                                                   int portID)
     {
        try
         {
            final RMIObjectMapping device =
                    RMIObjectMapping.getEmbeddedRMIObjectMapping();
            final RMIObjectCache rmiObj = device.getRMIObject();
            final Robj_interface_LUNMgetAuthUserInfoFCSP_IN inVar =
                    (Robj_interface_LUNMgetAuthUserInfoFCSP_IN) rmiObj
                            .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.LUNMGETAUTHUSERINFOFCSP_IN);
            final Robj_interface_LUNMgetAuthUserInfoFCSP_OUT data =
                    (Robj_interface_LUNMgetAuthUserInfoFCSP_OUT) rmiObj.getCmnData(inVar);
            // Holds the record of every port, whatever port ID was requested.
            final Robj_interface_LUNMgetAuthUserInfoFCSP[] valInfos = data.getRobjDataObject();

            if (valInfos.length > 0)
             {
                // The shared task is created with the record count, one unit per worker queued
                // below.
                final Wait4ProcessTasks task = new Wait4ProcessTasks(valInfos.length);
                for (final Robj_interface_LUNMgetAuthUserInfoFCSP valInfo : valInfos)
                 {
                    // Stops queuing once an already queued worker has asked to stop, and ends the
                    // callback here.
                    if (task.shouldStop())
                     {
                        callback.done();
                        return;
                     }
                    final WorkerThread worker = new WorkerThread(callback, valInfo, portID, task);
                    ProcessTask.addTask(worker);
                 }

             } // if
            else
             {
                // With no records no worker exists to send done, so the callback is ended at once.
                callback.done();
             }
         } // try
        catch (final Exception e)
         {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
                                                       null, e);
            callback.exceptionOccurred(we);
         } // catch
     }


    /**
     * Compares each cached entry with the back-end entry of the same port, overwrites changed
     * cached objects with back-end values, and returns snapshots of their old values. Back-end
     * ports without a cached entry are ignored, and cached ports missing from the back end are
     * only logged.
     */
    public static AuthUserInfoFCSP[] modifyCachedExternalVolumeInfo()
     {
        final Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        final ArrayList<AuthUserInfoFCSP> retList = new ArrayList<AuthUserInfoFCSP>();
        try
         {
            CommonClassAsList<AuthUserInfoFCSP> callback =
                    new CommonClassAsList<AuthUserInfoFCSP>();
            getUnCachedAuthUserInfoFCSP(callback, -1);
            LinkedList<AuthUserInfoFCSP> backEndItems = callback.getReturnValue();
            callback = null;
            callback = new CommonClassAsList<AuthUserInfoFCSP>();
            getAuthUserInfoFCSP(callback, -1);
            final LinkedList<AuthUserInfoFCSP> cachedItems = callback.getReturnValue();
            callback = null;
            // poll takes cached entries off the front of the returned list one at a time, and the
            // loop ends when the list is empty.
            AuthUserInfoFCSP cachedItem = cachedItems.poll();
            while (cachedItem != null)
             {
                AuthUserInfoFCSP backEndItem = null;
                // Linear search by port ID for each cached entry, so the work grows with the
                // product of both list sizes; 100 cached and 100 back-end entries can take up to
                // 10,000 comparisons.
                for (final AuthUserInfoFCSP tBackEndItem : backEndItems)
                 {
                    if (tBackEndItem.getPortID() == cachedItem.getPortID())
                     {
                        backEndItem = tBackEndItem;
                        break;
                     }
                 }
                if (backEndItem != null)
                 {
                    if (!cachedItem.equals(backEndItem))
                     {
                        // The snapshot is taken before copy overwrites the cached object, so the
                        // returned array holds the values as they were in the cache.
                        retList.add(new AuthUserInfoFCSP(cachedItem));
                        cachedItem.copy(backEndItem);
                     }
                 }
                else
                 {
                    logger.log(Level.SEVERE, "Modify unable to find " + cachedItem.getPortID()
                            + " ignoring, cache contents maybe invalid");
                 }
                cachedItem = cachedItems.poll();
             }
         }
        catch (final WBEMException we)
         {
            // Only WBEMException is caught here; entries updated before the failure are still
            // returned.
            logger.log(Level.SEVERE,
                       "Caught exception trying to determine which ExternalVolumeInfo where modified",
                       we);
         }
        logger.info("Done modifiying cached ExternalVolumeInfo");
        // An empty array means no cached entry differed, or the failure came before any difference
        // was found.
        return retList.toArray(new AuthUserInfoFCSP[retList.size()]);
     }


    /**
 * @param mCallback
 * @param mTheVal
 * @param portID
 * @return
 */
    public static boolean processInfo(IteratorCallback<AuthUserInfoFCSP> mCallback,
                                      Robj_interface_LUNMgetAuthUserInfoFCSP mTheVal, int portID)
     {
        boolean ret = true;
        // A null record, or a record for another port, is skipped but still returns true, so
        // filtering never stops the other workers; with port ID 5, a record for port 7 returns
        // true without calling the callback.
        if ((null != mTheVal) && ((-1 == portID) || (mTheVal.getNPortID() == portID)))
         {
            final AuthUserInfoFCSP Info = new AuthUserInfoFCSP(mTheVal);
            // The callback's answer decides whether work continues; false makes the calling
            // WorkerThread set stop.
            ret = mCallback.returnItem(Info);
         }
        return ret;
     }


    public AuthUserInfoFCSP(AuthUserInfoFCSP other)
     {
        // Deep copy used to snapshot an entry before its cached original is overwritten; all the
        // rules of copy apply.
        copy(other);
     }


    private AuthUserInfoFCSP(Robj_interface_LUNMgetAuthUserInfoFCSP mTheVal)
     {
        // Each field comes straight from the back-end record, and byte arrays are kept as returned
        // rather than copied.
        this.portID = mTheVal.getNPortID();
        this.switchUserName = mTheVal.getBySwitchUserName();
        this.byUserName = mTheVal.getByUserName();
        this.authTOVTTime = mTheVal.getNAuthTOVTime();
        this.dhGroup = mTheVal.getNDHGroup();
        this.fabricSwitch = mTheVal.getNFabricSwitch();
        this.hashType = mTheVal.getNHashType();
        this.interactive = mTheVal.getNInteractive();
        this.rejectCount = mTheVal.getNRejectCount();
        this.rejectTime = mTheVal.getNRejectTime();
        this.secret = mTheVal.getStrSecret();
        this.switchSecret = mTheVal.getStrSwitchSecret();

        final Robj_interface_LUNMTargetInfoFCSPClass targets[] = mTheVal.getTargetInfo();
        this.targetInfos = new HashMap<Integer, TargetInfoFCSPClass>(targets.length);
        for (final Robj_interface_LUNMTargetInfoFCSPClass target : targets)
         {
            this.targetInfos.put(new Integer(target.getNHostGroupID()),
                                 new TargetInfoFCSPClass(target));
         }
     }


    /**
 * This method compares the port ID of this instance of AuthUserInfoFCSP with the given
 * instance of AuthUserInfoFCSP.
 */
    @Override
    public int compareTo(AuthUserInfoFCSP other)
     {
        // Orders by port ID only, so two entries of the same port compare as 0 even when equals
        // finds other fields different; compareCachedBackend relies on this to pair cached and
        // back-end entries.
        final int thisVal = getPortID();
        final int anotherVal = other.getPortID();
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
     }


    /**
 * @param other
 */
    private void copy(AuthUserInfoFCSP other)
     {
        // Overwrites every field from other. Other's secret and switchSecret must be non-null,
        // since new String throws on null, and its targetInfos must be non-null. Byte arrays are
        // shared with other, while each target is rebuilt through its copy constructor, which also
        // makes this object the new target's outer instance.
        this.portID = other.getPortID();
        this.switchUserName = other.getSwitchUserName();
        this.byUserName = other.getByUserName();
        this.authTOVTTime = other.getAuthTOVTTime();
        this.dhGroup = other.getDhGroup();
        this.fabricSwitch = other.getFabricSwitch();
        this.hashType = other.getHashType();
        this.interactive = other.getInteractive();
        this.rejectCount = other.getRejectCount();
        this.rejectTime = other.getRejectTime();
        this.secret = new String(other.getSecret());
        this.switchSecret = new String(other.getSwitchSecret());
        this.targetInfos = new HashMap<Integer, TargetInfoFCSPClass>(other.targetInfos.size());
        final Set<Integer> otherTargets = other.targetInfos.keySet();

        for (final Integer otherKey : otherTargets)
         {
            final TargetInfoFCSPClass target = other.getTargetInfos(otherKey);
            this.targetInfos.put(otherKey, new TargetInfoFCSPClass(target));
         }
     }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
     {
        if (this == obj)
         {
            return true;
         }
        if (obj == null)
         {
            return false;
         }
        if (getClass() != obj.getClass())
         {
            return false;
         }
        final AuthUserInfoFCSP other = (AuthUserInfoFCSP) obj;
        // Compares every field, including all target entries through HashMap.equals, which applies
        // TargetInfoFCSPClass.equals to each value under the same host group key.
        if (this.authTOVTTime != other.authTOVTTime)
         {
            return false;
         }
        if (!Arrays.equals(this.byUserName, other.byUserName))
         {
            return false;
         }
        if (this.dhGroup != other.dhGroup)
         {
            return false;
         }
        if (this.fabricSwitch != other.fabricSwitch)
         {
            return false;
         }
        if (this.hashType != other.hashType)
         {
            return false;
         }
        if (this.interactive != other.interactive)
         {
            return false;
         }
        if (this.portID != other.portID)
         {
            return false;
         }
        if (this.rejectCount != other.rejectCount)
         {
            return false;
         }
        if (this.rejectTime != other.rejectTime)
         {
            return false;
         }
        if (this.secret == null)
         {
            if (other.secret != null)
             {
                return false;
             }
         }
        else if (!this.secret.equals(other.secret))
         {
            return false;
         }
        if (this.switchSecret == null)
         {
            if (other.switchSecret != null)
             {
                return false;
             }
         }
        else if (!this.switchSecret.equals(other.switchSecret))
         {
            return false;
         }
        if (!Arrays.equals(this.switchUserName, other.switchUserName))
         {
            return false;
         }
        if (this.targetInfos == null)
         {
            if (other.targetInfos != null)
             {
                return false;
             }
         }
        else if (!this.targetInfos.equals(other.targetInfos))
         {
            return false;
         }
        return true;
     }


    public int getAuthTOVTTime()
     {
        return this.authTOVTTime;
     }


    /**
 * @return the byUserName
 */
    public byte[] getByUserName()
     {
        return this.byUserName;
     }


    /**
 * @return the dhGroup
 */
    public int getDhGroup()
     {
        return this.dhGroup;
     }


    /**
 * @return the fabricSwitch
 */
    public int getFabricSwitch()
     {
        return this.fabricSwitch;
     }


    /**
 * @return the hashType
 */
    public int getHashType()
     {
        return this.hashType;
     }


    /**
 * @return the interactive
 */
    public int getInteractive()
     {
        return this.interactive;
     }


    /**
 * @return the portID
 */
    public int getPortID()
     {
        return this.portID;
     }


    /**
 * @return the rejectCount
 */
    public int getRejectCount()
     {
        return this.rejectCount;
     }


    /**
 * @return the rejectTime
 */
    public int getRejectTime()
     {
        return this.rejectTime;
     }


    /**
 * @return the secret
 */
    public String getSecret()
     {
        return this.secret;
     }


    /**
 * @return the switchSecret
 */
    public String getSwitchSecret()
     {
        return this.switchSecret;
     }


    /**
 * @return the switchUserName
 */
    public byte[] getSwitchUserName()
     {
        return this.switchUserName;
     }


    public TargetInfoFCSPClass getTargetInfos(Integer key)
     {
        // Returns null when no target has that host group ID.
        return this.targetInfos.get(key);
     }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
     {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals, with arrays hashed by content and targetInfos through
        // HashMap.hashCode, so entries that are equal hash alike.
        result = (prime * result) + this.authTOVTTime;
        result = (prime * result) + Arrays.hashCode(this.byUserName);
        result = (prime * result) + this.dhGroup;
        result = (prime * result) + this.fabricSwitch;
        result = (prime * result) + this.hashType;
        result = (prime * result) + this.interactive;
        result = (prime * result) + this.portID;
        result = (prime * result) + this.rejectCount;
        result = (prime * result) + this.rejectTime;
        result = (prime * result) + ((this.secret == null) ? 0 : this.secret.hashCode());
        result =
                (prime * result) + ((this.switchSecret == null) ? 0 : this.switchSecret.hashCode());
        result = (prime * result) + Arrays.hashCode(this.switchUserName);
        result =
                (prime * result) + ((this.targetInfos == null) ? 0 : this.targetInfos.hashCode());
        return result;
     }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
     {
        // targetInfos prints through HashMap.toString, which calls each target's toString, so the
        // output also includes every target's fields.
        final StringBuilder builder = new StringBuilder();
        builder.append("AuthUserInfoFCSP [portID=");
        builder.append(this.portID);
        builder.append(", switchUserName=");
        builder.append(Arrays.toString(this.switchUserName));
        builder.append(", byUserName=");
        builder.append(Arrays.toString(this.byUserName));
        builder.append(", authTOVTTime=");
        builder.append(this.authTOVTTime);
        builder.append(", dhGroup=");
        builder.append(this.dhGroup);
        builder.append(", fabricSwitch=");
        builder.append(this.fabricSwitch);
        builder.append(", hashType=");
        builder.append(this.hashType);
        builder.append(", interactive=");
        builder.append(this.interactive);
        builder.append(", rejectCount=");
        builder.append(this.rejectCount);
        builder.append(", rejectTime=");
        builder.append(this.rejectTime);
        builder.append(", secret=");
        builder.append(this.secret);
        builder.append(", switchSecret=");
        builder.append(this.switchSecret);
        builder.append(", targetInfos=");
        builder.append(this.targetInfos);
        builder.append("]");
        return builder.toString();
     }

 }
