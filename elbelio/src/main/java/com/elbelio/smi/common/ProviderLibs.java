package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.jobs.CreateModifyVolumeLabel;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_ChangeDataInt;
import lanvivan.common.Robj_interface_ChangeDataObject;
import lanvivan.common.Robj_interface_ChangeDataOneLine;
import lanvivan.common.Robj_interface_ChangeDataString;
import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_DISKgetDKUStatusInfo;
import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiPortAttributeInfoDetail;
import lanvivan.common.Robj_interface_RJiSSIDInfo;
import lanvivan.common.Robj_interface_RJiSSIDInfoDetail;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class contains a set of static conveinience methods used commonly
 * throughout the provider.
 */
final public class ProviderLibs {

  /**
   * array of profiles that should NOT be advertised for a HM700.
   */
  private static final String[] HM700profiles2Ignore = { "CKD Block Services",
      "SB Initiator Ports", "SB Target Ports" };

  /**
   * Holds, per array serial number, the SSIDs from the most recent getSSIDInfo call for that array.
   * Every access synchronizes on this map.
   */
  private static Hashtable<String, LinkedList<Robj_interface_RJiSSIDInfo>> ssidInfoList = new Hashtable<String, LinkedList<Robj_interface_RJiSSIDInfo>>();

  /**
   * Loaded on demand by getSupportedEmulation, which can also reset it.
   */
  private static Hashtable<Integer, String> emulationID = null;

  private static Hashtable<String, Integer> emulationType = null;

  /**
   * Maps an emulation group index to its emulation type names, loaded once by getETypeInfo.
   */
  private static volatile Hashtable<Integer, ArrayList<String>> e_TypeGroupData = null;

  private static final String IMP_NAMESPACE = "root/hitachi/smis";

  /** The interop namespace. */
  private static final String INTEROP_NAMESPACE = "interop";

  private static Hashtable<Integer, String> raidLevel = null;

  private static final String RAIDLEVEL0 = "RAID0";

  private static final String RAIDLEVEL1 = "RAID1";

  private static final String RAIDLEVEL10 = "RAID10";

  private static final String RAIDLEVEL3 = "RAID3";

  private static final String RAIDLEVEL5 = "RAID5";

  private static final String RAIDLEVEL6 = "RAID6";

  private static Hashtable<Integer, String> fibreAddress = null;

  /**
   * Logger.
   */
  private static final Logger mLogger = Logger
      .getLogger("com.elbelio.smis.logger.provider");

  /**
   * 1048576 bytes is 1024 * 1024.
   */
  public static final String NORMAL_VOLUMEDIVISORSIZE_VAL = "1048576";

  /**
   * Add a list of keys to the other property list.
   * 
   * @param keys -
   * @param props -
   */
  public static final void addKeysToProperties(CIMProperty<?>[] keys,
      List<CIMProperty<?>> props) {
    for (CIMProperty<?> prop : keys) {
      props.add(prop);
    }
  }

  /**
   * Convert an array to a HashSet.
   * 
   * @param objArray -
   * @return a Set of the array
   */
  public static <T> HashSet<T> arrayToSet(T[] objArray) {
    // Duplicates collapse into one entry, and a null array throws NullPointerException.
    HashSet<T> ret = new HashSet<T>();
    for (T obj : objArray) {
      ret.add(obj);
    }
    return ret;
  }

  /**
   * get the RMS or recommended mapping size for this ThinPools RMS
   * 
   * @param tp
   * @param isPoolRMS
   *          - TRUE to return the Pool RMS, FALSE to return Volumes RMS
   * @return
   * @throws WBEMException
   */
  public static UnsignedInteger64 calcCTPRMS4Snapshot(ThinPool tp,
      boolean isPoolRMS) throws WBEMException {
    // Pool RMS is pool capacity minus used space. Volume RMS is used space split evenly over the
    // snapshot pairs in the pool.
    RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(tp
        .getSerialNumber());
    RMIObjectCache rmiObj = mapping.getRMIObject();
    CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
    SnapshotInfo.getSnapshotInfo(rmiObj, callback, tp.getPoolID(), true);
    Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
    long numVols = pairDataList.size();
    // Only the count is needed, so the queue reference is dropped.
    pairDataList = null;
    long tms = tp.getPoolCapaAsBytes();
    // Example: 10 MB used gives 10485760 bytes.
    long tus = tp.getPoolUsed() * 1024L * 1024L; // poolUsed is in MB
    if (numVols > 0)
    // make Total used space an even number multiple of number of volumes
    {
      // Rounds down to a whole multiple of the pair count. With 10485760 bytes and 3 pairs this
      // gives 3495253 * 3 = 10485759, so the volume RMS is 3495253. With no pairs, tus is left as
      // it is.
      tus = (tus / numVols) * numVols;
    }
    BigInteger tRet;
    if (isPoolRMS) {
      // Must not be negative, since UnsignedInteger64 only holds values from 0 upward.
      long rms = tms - tus;
      tRet = BigInteger.valueOf(rms);
    } else {
      // With no pairs the volume RMS is 0 instead of dividing by zero.
      long tVal = (numVols > 0) ? (tus / numVols) : 0;
      tRet = BigInteger.valueOf(tVal);
    }
    return new UnsignedInteger64(tRet);
  }

  /**
   * Check to see if the port and host group exists.
   * 
   * @param ctrID -
   * @param luPath -
   * @return PortandHostGroupInfo info -
   * @throws WBEMException -
   */
  public static PortandHostGroupInfo checkForPortNHostGrp(short ctrID,
      LUPathObject luPath) throws WBEMException {
    // Up to 6 lookups with 5 seconds between them, about 25 seconds of waiting before giving up. A
    // ctrID of -1 means no controller filter.
    PortandHostGroupInfo pghi = null;
    int numTries = 0;
    while (null == pghi && numTries < 6) {
      if (numTries > 0) {
        try {
          // An interrupted sleep is ignored and the retry goes ahead.
          Thread.sleep(5000);
        } catch (InterruptedException ie) {
          // this is OK
        }
      }
      pghi = PortandHostGroupInfo.find(luPath.getSerialNumber(), null,
          ((-1 == ctrID) ? null : Short.toString(ctrID)), Short
              .toString(luPath.getSPort()), Short.toString(luPath
              .getSHostGrp()), null, false, null);
      ++numTries;
    }
    if (null == pghi) {
      throw new WBEMException("Could not find PortAndHostGroup usig: " + luPath);
    }
    return pghi;
  }

  /**
   * Check to see what properties change.
   * 
   * @param currentInst
   * @param modifiedInst
   * @param propertyList
   *          -
   * @return list of all properties changed.
   * @throws WBEMException -
   */
  public static List<String> CheckModifiedProperties(CIMInstance currentInst,
      CIMInstance modifiedInst, String[] propertyList,
      String[] allowed2BeModified, List<String> invalidChangedProps)
      throws WBEMException {
    // A property missing from the modified instance, or null there, is skipped. A null current
    // value counts as equal, so setting a property that is currently null never counts as a
    // change.
    List<String> changed = new ArrayList<String>();
    List<String> allowed = (null == allowed2BeModified) ? Collections
        .<String> emptyList() : Arrays.asList(allowed2BeModified);
    if ((null == currentInst) || (null == modifiedInst)) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Instances can not be null, current: " + currentInst + ", modified: "
              + modifiedInst);
    }

    CIMProperty<?>[] cProps = currentInst.getProperties();
    for (CIMProperty<?> cProp : cProps) {
      Object mPropVal = modifiedInst.getPropertyValue(cProp.getName());
      if (mPropVal == null) {
        continue;
      }
      if (cProp.getDataType().isArray()) {
        Object[] cPropArr = (Object[]) cProp.getValue();
        Object[] mPropArr = (Object[]) mPropVal;
        if ((null != cPropArr) && (cPropArr.length > 1)
            && (mPropArr.length > 1)) {
          Arrays.sort(cPropArr);
          Arrays.sort(mPropArr);
        }
        if ((null != cPropArr) && !Arrays.equals(cPropArr, mPropArr)) {
          changed.add(cProp.getName());
        }
      } else {
        Object cPropVal = cProp.getValue();
        boolean isValEqual;

        if (cPropVal == null) {
          isValEqual = true;
        } else {
          isValEqual = mPropVal.equals(cPropVal);
        }
        if (!isValEqual) {
          // A key property that differs is rejected outright, even when it is in the allowed list.
          if (cProp.isKey()) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                '"' + cProp.toString() + "\" is a key and can not be modified.");
          }
          changed.add(cProp.getName());
        }
      }
    }
    // An empty or null allowed list puts no limit on which properties may change. Names are
    // matched without regard to case.
    if (0 != allowed.size()) {
      for (String changedProp : changed) {
        boolean matched = false;
        for (int x = 0; (x < allowed.size()) && (!matched); x++) {
          String allowedProp = allowed.get(x);
          if (allowedProp.equalsIgnoreCase(changedProp)) {
            matched = true;
          }
        }
        // With a collecting list, every disallowed name is gathered and one exception listing them
        // all is thrown. Without one, the first disallowed name throws.
        if (!matched) {
          if (null != invalidChangedProps) {
            invalidChangedProps.add(changedProp);
          } else {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, '"'
                + changedProp + "\" can not be modified");
          }
        }
      }
      if ((null != invalidChangedProps) && (0 != invalidChangedProps.size())) {
        throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
            invalidChangedProps + " can not be modified");
      }
    }
    return changed;
  }

  /**
   * Validate the goal setting against the RAID level of a chassis array group.
   * 
   * @param goal
   * @param target
   * @param pHandle
   * @return
   */
  public static boolean checkSettingGoal(CIMObjectPath goal,
      ChassisArrayGroup target, ProviderHandle pHandle) {
    return checkSettingGoal(goal, target.getRaidLevel(), pHandle);
  }

  /**
   * Validate the goal setting against the RAID level of a device number.
   * 
   * @param goal
   * @param dn
   * @param pHandle
   * @return
   */
  public static boolean checkSettingGoal(CIMObjectPath goal, DeviceNumber dn,
      ProviderHandle pHandle) {
    return checkSettingGoal(goal, dn.getRaidLevel(), pHandle);
  }

  /**
   * Validate the goal setting against a RAID level.
   * 
   * @param goal
   * @param targetRaidLevel
   * @param pHandle
   * @return
   */
  public static boolean checkSettingGoal(CIMObjectPath goal,
      String targetRaidLevel, ProviderHandle pHandle) {
    // A null goal is accepted. Otherwise the checks run in the order data redundancy, delta
    // reservation 100, extent stripe length, package redundancy, parity layout. The first one that
    // fails is logged at INFO and the result is false.
    boolean ret = false;
    if (goal == null) {
      ret = true;
    } else {
      try {
        GoalStorageSettingValues theGoal = new GoalStorageSettingValues(goal,
            pHandle);
        UnsignedInteger16 u16Val = new UnsignedInteger16(
            getDataRedudancy(targetRaidLevel));
        // Example, "RAID5(3D+1P)": data redundancy 1, stripe length 4, package redundancy 1,
        // parity layout 2.
        if (theGoal.checkDataRedundancy(u16Val)) {
          if (theGoal.checkDeltaReservation(ProviderConstants.UINT8_100)) {
            u16Val = new UnsignedInteger16(
                getExtentStripeLen(targetRaidLevel));
            if (theGoal.checkExtentStripeLength(u16Val)) {
              u16Val = new UnsignedInteger16(getPackageRedudancy(targetRaidLevel));
              if (theGoal.checkPackageRedundancy(u16Val)) {
                u16Val = getParityLayout(targetRaidLevel);
                if (theGoal.checkParityLayout(u16Val)) {
                  ret = true;
                } else {
                  mLogger.log(Level.INFO,
                      "ParityLayout invalid, target: {0}",
                      new Object[] { u16Val });
                }
              } else {
                mLogger.log(Level.INFO,
                    "PackageRedundancy invalid, target: {0}",
                    new Object[] { u16Val });
              }
            } else {
              mLogger.log(Level.INFO,
                  "ExtentStripLength invalid, target: {0}",
                  new Object[] { u16Val });
            }
          } else {
            mLogger.log(Level.INFO,
                "DeltaReservation invalid, target: {0}",
                new Object[] { ProviderConstants.UINT8_100 });
          }
        } else {
          mLogger.log(Level.INFO,
              "DataRedundancy invalid, target: {0}",
              new Object[] { u16Val });
        }
      } catch (WBEMException e) {
        // A goal that cannot be read is logged and treated as not matching instead of propagating.
        mLogger.log(Level.SEVERE, "Goal is not valid: " + goal + " error: " + e,
            e);
      }
    }
    return ret;
  }

  /**
   * Validate the goal setting against the RAID level of a ThinPool.
   * 
   * @param goal
   * @param target
   * @param pHandle
   * @return
   */
  public static boolean checkSettingGoal(CIMObjectPath goal, ThinPool target,
      ProviderHandle pHandle) {
    return checkSettingGoal(goal, target.getRAIDLevel(), pHandle);
  }

  /**
   * Change a string containing one or more spaces to one space.
   * 
   * @param pString -
   * @return collapsed string
   */
  public static String collapseSpaces(String pString) {
    // Example: "  a \t b " becomes "a b".
    return pString.replaceAll("\\s+", " ").trim();
  }

  public static UnsignedInteger16 consistsOf(RMIObjectCache rmiObj, int fb4,
      int pg) {
    // Gives 1 for an internal group, 2 for an external or FICON DM group, and 0 when the lookup
    // fails or finds nothing.
    UnsignedInteger16 ret = null;
    boolean internal = false;
    boolean external = false;
    PGInfo element = null;
    try {
      element = PGInfo.find(rmiObj, fb4, pg);
    } catch (WBEMException e) {
      mLogger.log(Level.SEVERE,
          "Error finding PGinfo for consistsOf", e);
    }
    if (element != null) {
      if ((element.getFB4() == fb4) && (element.getPG() == pg)) {
        // FICON DM covers FB4 0x4101 through 0x4300 (16641 to 17152).
        if (element.isExternalVolume() || isFICONDM(fb4)) {
          external = true; // OPEN-M & external volumes
        } else {
          internal = true;
        }
      }
    }
    if (internal && external) {
      ret = ProviderConstants.UINT16_THREE;
    } else if (internal) {
      ret = ProviderConstants.UINT16_ONE;
    } else if (external) {
      ret = ProviderConstants.UINT16_TWO;
    } else {
      ret = ProviderConstants.UINT16_ZED;
    }
    return ret;
  }

  /**
   * Get a unsignined int 16 using the ConsistsOf enum, but craete the ENUM from
   * a string. GEt an RMI object from the CacheMap using the serial number.
   * 
   * @param serialNumber -
   * @param fb4 -
   * @param pg -
   * @return -
   */
  public static UnsignedInteger16 consistsOf(String serialNumber, int fb4,
      int pg) throws WBEMException {
    RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber)
        .getRMIObject();
    return consistsOf(rmiObj, fb4, pg);
  }

  /**
   * Create a string to be used as a InstanceID. Seperate the different portions
   * using the a period.
   * 
   * @param prefix -
   * @param sysName (serial number)
   * @param fb4 -
   * @param agOrDevNum
   *          -
   * @param postFix
   *          -
   * @return -
   * @throws WBEMException -
   */
  public static final String createInstanceID(String prefix, String sysName,
      Integer fb4, BigInteger agOrDevNum, String postFix) throws WBEMException {
    // Example: prefix "P", system "M.123", FB4 1, number 5, postfix "x" gives "P.M.123.1.5.x". A
    // null prefix, FB4 or postfix is left out. A null system name or number throws.
    StringBuilder ret = new StringBuilder();
    if (prefix != null) {
      ret.append(prefix);
      ret.append(".");
    }

    if (sysName != null) {
      ret.append(sysName);
      ret.append(".");
      if (fb4 != null) {
        ret.append(fb4.intValue());
        ret.append(".");
      }

      if (agOrDevNum != null) {
        ret.append(agOrDevNum);
        if (postFix != null) {
          ret.append(".");
          ret.append(postFix);
        }
        return ret.toString();
      } else {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED,
            "InstanceID requires Sequence, Array Group or Device number.");
      }
    } else {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "InstanceID requires a system name (model.serial).");
    }
  }

  /**
   * Create a string to be used as a InstanceID. Seperate the different portions
   * using the a period.
   * 
   * @param prefix -
   * @param sysName (serial number)
   * @param fb4 -
   * @param seqNumOrArrayGrp
   *          -
   * @param postFix
   *          -
   * @return -
   * @throws WBEMException -
   */
  public static final String createInstanceID(String prefix, String sysName,
      Integer fb4, Integer seqNumOrArrayGrp, String postFix)
      throws WBEMException {
    return createInstanceID(prefix, sysName, fb4,
        ((seqNumOrArrayGrp == null) ? null : BigInteger
            .valueOf(seqNumOrArrayGrp.intValue())), postFix);
  }

  /**
   * Create a SSID from a array of of Robj_interface_RJiSSIDInfo's
   * 
   * @param ssIDInfos -
   * @return int a SSI that is not in the list passed in
   */
  private static int createSSID(Robj_interface_RJiSSIDInfo[] ssIDInfos) {
    // Returns the lowest free SSID from 4 upward by walking the sorted used list until the first
    // gap. Used {4, 5, 7} gives 6, and an empty list gives 4. Returns -1 when the next candidate
    // would pass 65534.
    int ssid = -1;
    final int MIN_SSID = 4;
    final int MAX_SSID = 65534;
    ArrayList<Integer> usedSSIDList = new ArrayList<Integer>();
    for (Robj_interface_RJiSSIDInfo ssIDinfo : ssIDInfos) {
      usedSSIDList.add(ssIDinfo.getISSID());
    }
    Collections.sort(usedSSIDList);
    ssid = MIN_SSID;
    for (Integer usedSSID : usedSSIDList) {
      if (ssid != usedSSID.intValue()) {
        break;
      }
      ++ssid;
    }
    if (ssid > MAX_SSID) {
      ssid = -1;
    }
    return ssid;
  }

  /**
   * Decode the CUnLDEV number ([cu] = upper byte and [ldev] lower byte)
   * 
   * @param value -
   * @return short[] sarry of size 2, with cu and ldev
   */
  public static short[] dencodeCULDEVNumber(int value) {
    // Splits value as value / 256 and value % 256, so 4660 (0x1234) gives CU 18 and LDEV 52.
    // Values below 256 keep CU 0. This is the inverse of encodeCULDEVNumber.
    short cu = -1;
    short ldev = -1;
    cu = (value >= 256) ? (short) (value / 256) : 0;
    ldev = (short) (value - (cu * 256));
    short[] ret = { cu, ldev };
    return ret;
  }

  /**
   * Given a list of DeviceNumbers, create an array of Ldev Index objects.
   * Returns an empty array if the List was null.
   * 
   * @param rmiObj -
   * @param dns -
   * @return
   */
  public static Robj_interface_RJiLDEVIndex[] deviceNumbersToLDEVIndexArray(
      RMIObjectCache rmiObj, List<? extends BaseDeviceNumber> dns) throws WBEMException,
      SANRmiException, RemoteException {
    // A null list gives an empty array, never null. Each index object is created through the
    // device's RMI cache in list order.
    Robj_interface_RJiLDEVIndex[] ldevs = null;
    if (null != dns) {
      ldevs = new Robj_interface_RJiLDEVIndex[dns.size()];
      int i = 0;
      for (BaseDeviceNumber dn : dns) {
        Robj_interface_RJiLDEVIndex ldev = (Robj_interface_RJiLDEVIndex) rmiObj
            .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
        ldev.setLDEVIndex(dn.getLdkc(), dn.getCu(), dn.getLdev());
        ldevs[i++] = ldev;
      }
    }
    if (null == ldevs) {
      ldevs = new Robj_interface_RJiLDEVIndex[0];
    }
    return ldevs;
  }

  /**
   * Asks every managed device for the same table and concatenates the results in device order.
   * When callers load this into a Hashtable, a key present on several devices keeps the last
   * device's value.
   */
  private static List<Robj_interface_ChangeDataObject> doGetDataChangeTable(
      String tableName) throws RemoteException, GetRmiException, WBEMException {
    List<Robj_interface_ChangeDataObject> ret = new ArrayList<Robj_interface_ChangeDataObject>();
    Collection<RMIObjectMapping> devices = RMIObjectMapping
        .getAllRMIObjectMappings();
    for (RMIObjectMapping device : devices) {
      RMIObjectCache rmiObj = device.getRMIObject();
      ArrayList<String> table = new ArrayList<String>();
      table.add(tableName);
      ArrayList<?> retArray = rmiObj.getDataChangeTable(table);
      // Relies on the first element of the returned list being the row array for the requested
      // table.
      Robj_interface_ChangeDataObject[] datas = (Robj_interface_ChangeDataObject[]) retArray
          .get(0);
      ret.addAll(Arrays.asList(datas));
    }
    return ret;
  }

  /**
   * Endcode two separate values (cu, ldev) into one value (cu * 256 + ldev)
   * 
   * @param cu -
   * @param ldev -
   * @return encoded value
   */
  public static int encodeCULDEVNumber(short cu, short ldev) {
    // Example: CU 18 and LDEV 52 give 18 * 256 + 52 = 4660.
    return (cu * 256) + (ldev);
  }

  /**
   * Enumerate intances of a class with a given namespaces. Add the associated
   * instances to the retIter and mark the iterator done.
   * 
   * @param opNS -
   * @param retIter -
   * @param cimomHandle -
   * @throws WBEMException -
   */
  public static void enumerateCIMOMInstances(CIMObjectPath opNS,
      CloseableAddableIterator<CIMInstance> retIter, ProviderHandle cimomHandle)
      throws WBEMException {
    // Results are pulled 30 at a time. The first response comes from the opening enumerate and
    // later ones from getInstancesWithPath with the returned context, until isEnd.
    try {
      UnsignedInteger32 maxObjects = new UnsignedInteger32(30);
      EnumerateResponse<CIMInstance> response = cimomHandle
          .enumerateInstances(opNS, null, null, null, maxObjects, false,
              maxObjects);
      boolean gotFirst = false;
      boolean isEnd = false;
      while (!gotFirst || !isEnd) {
        if (true == gotFirst) {
          response = cimomHandle.getInstancesWithPath(opNS, response
              .getContext(), maxObjects);
        } else {
          gotFirst = true;
        }
        isEnd = response.isEnd();
        CloseableIterator<CIMInstance> iter = response.getResponses();
        while (iter.hasNext()) {
          retIter.add(iter.next());
        }
      }
    } finally {
      // Runs even when enumeration throws, so the client iterator is always marked done unless it
      // is already closed or done.
      if (!retIter.isClosed() && (!retIter.isDone())) {
        retIter.done();
      }
    }
  }

  /**
   * Generate a VPD83Type3 value from the SerialNumber and the CU and LDEV
   * values.
   * 
   * @param dn -
   * @return String -
   */
  public static String[] generateVPD83Type3(DeviceNumber dn)
      throws WBEMException {
    // Builds a 32 hex digit identifier from fixed prefix fields, the last five serial digits and
    // the CU/LDEV pair. Example, serial "12345", CU 1, LDEV 2, not HM700: yyyyy = "03039" (decimal
    // 12345 as hex), vvvv = "3039", zzzz = "0102", u = "07", giving "60060E80" + "07" + "3039" +
    // "00003" + "03039" + "0000" + "0102".
    RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping(dn
        .getSerialNumber());
    String serialVal = mapObj.getSerialNumber();
    int len = serialVal.length();
    // Only the last five characters of the serial are used, read as decimal and printed as five
    // hex digits. A serial that is not numeric throws NumberFormatException here rather than
    // WBEMException.
    final String yyyyy = String.format("%05X",
        Integer.parseInt((5 >= len) ? serialVal : serialVal.substring(len - 5)));
    final String vvvv = yyyyy.substring(1);
    // Each of CU and LDEV is written as at least two hex digits; a value above 0xFF makes the
    // result longer than 32 and fails the length check below.
    final String zzzz = String.format("%02X%02X", dn.getCu(), dn.getLdev());
    String u;
    String betweenVandY;
    if (RMIObjectMapping.VendorAndType.HITACHI_HM700 == mapObj.getVendorAndType()) {
      u = "13";
      betweenVandY = "00502";
    } else {
      Integer sn5 = Integer.parseInt(yyyyy, 16);
      if ((1 <= sn5) && (sn5 <= 65535)) {
        u = "07";
      } else if ((65535 <= sn5) && (sn5 <= 99999)) {
        u = "17";
      } else {
        throw new WBEMException("Serial ID is invalid: " + yyyyy);
      }
      betweenVandY = "00003";
    }
    StringBuilder builder = new StringBuilder();
    builder.append("60060E80");
    builder.append(u);
    builder.append(vvvv);
    builder.append(betweenVandY);
    builder.append(yyyyy);
    builder.append("0000");
    builder.append(zzzz);
    // The pieces are fixed width apart from the formatted numbers, so any length other than 32
    // means a numeric field overflowed its width.
    if (32 != builder.length()) {
      throw new WBEMException(
          "Failed to create valid VPD83Type3 value: " + builder.toString()
              + ", serial: " + serialVal + ", DN: " + dn);
    }
    String[] ret = { builder.toString() };
    return ret;
  }

  /**
   * Return a string containing everything before the last seperator passed in.
   * If the seperatator was never found, the empty string is returned.
   * 
   * @param pString -
   * @param pSeparator -
   * @return the substring
   */
  public static String getAllButEndString(String pString, char pSeparator) {
    // "a.b.c" with '.' gives "a.b". A separator at index 0 or as the last character, a missing
    // separator, or a null string gives "".
    if (null != pString) {
      int index = pString.lastIndexOf(pSeparator);
      if ((index > 0) && (index < (pString.length() - 1))) {
        return pString.substring(0, index);
      }
    }
    return "";
  }

  /**
   * retrun a CAG from the InstaceID of an CIMObjectPat
   * 
   * @param op -
   * @return ChassisArrayGroup or null if the serial number in the InstanceID is
   *         not known.
   * @throws WBEMException -
   */
  public static ChassisArrayGroup getCAGFromOp(CIMObjectPath op)
      throws WBEMException {
    // InstanceID is expected as model.serial.chassis.ag. Imported primordial IDs return null
    // before any parsing.
    ChassisArrayGroup cag = null;
    CIMProperty<?> idProp = op.getKey("InstanceID");
    if (idProp != null) {
      String instanceID = (String) idProp.getValue();
      if (instanceID != null) {
        if (instanceID.contains("ImportedPrimordial")) {
          return null;
        }
        Integer[] ints = getInstanceIDInts(instanceID);
        int chassis = ints[0].intValue();
        int ag = ints[1].intValue();
        String serial = getSerialFromString(instanceID, ".", 1);
        RMIObjectMapping mapping;
        // An unknown serial or an unmatched CAG is logged and yields null rather than an
        // exception.
        if ((null == serial)
            || (null == (mapping = RMIObjectMapping
                .getRMIObjectMapping(serial)))) {
          mLogger.log(Level.SEVERE,
              "Serial number is or a device not currently being managed: {0}",
              new Object[] { op });
        } else {
          cag = ChassisArrayGroup.find(mapping.getRMIObject(), null, Integer
              .valueOf(chassis), Integer.valueOf(ag), false);
          if (cag == null) {
            mLogger.log(Level.WARNING, "Could not match CAG: {0}",
                new Object[] { instanceID });
          }
        }
      } else {
        mLogger.log(Level.WARNING, "InstanceID is null: {0}",
            new Object[] { op });
      }
    } else {
      mLogger.log(Level.SEVERE,
          "Passed in OP doesn't have an InstanceID property: {0}",
          new Object[] { op });
    }
    return cag;
  }

  /**
   * Return an array of chassis index, array group index and FS index parsed
   * from a device ID.
   * 
   * @param instID -
   * @return an array of [CAG index, AG index, FS index]
   * @throws WBEMException -
   */
  public static final Integer[] getChassisAndArrayGroupFromDeviceID(
      String instID) throws WBEMException {
    // Everything before the second-to-last '.' must be the chassis number, so "1.5.3" gives [1, 5,
    // 3]. A longer prefix such as "M.1.5.3" fails as a number format error. Fewer than two dots
    // throws.
    Integer[] ret = { -1, -1, -1 };
    try {
      int fsIdx = instID.lastIndexOf(".");
      int agIdx = (-1 == fsIdx) ? -1 : instID.lastIndexOf(".", fsIdx - 1);

      if (fsIdx == -1 || agIdx == -1) {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED,
            "Device ID is not valid: " + instID);
      }

      String fb4Str = instID.substring(0, agIdx);
      Integer chassis = new Integer(fb4Str);
      String agStr = instID.substring(agIdx + 1, fsIdx);
      Integer arrayGroup = new Integer(agStr);
      String fsStr = instID.substring(fsIdx + 1);
      Integer fsIndex = new Integer(fsStr);
      ret[0] = chassis;
      ret[1] = arrayGroup;
      ret[2] = fsIndex;
      return ret;
    } catch (NumberFormatException nfe) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to convert string ("
          + instID + ")to Integer", null, nfe);
    }
  }

  public static Integer[] getChassisArrayIDInts(String instID)
      throws WBEMException {
    // Reads the first two dot-separated fields, so "1.5.x" gives [1, 5]. A string with no '.'
    // returns [-1, -1] without throwing.
    Integer[] ret = { -1, -1 };

    int fb4Idx = instID.indexOf(".");
    if (fb4Idx != -1) {
      String fb4 = instID.substring(0, fb4Idx);
      int agIdx = instID.indexOf(".", fb4Idx + 1);
      String ag;

      if (agIdx != -1) {
        ag = instID.substring(fb4Idx + 1, agIdx);
      } else {
        ag = instID.substring(fb4Idx + 1);
      }
      try {
        ret[0] = Integer.valueOf(fb4);
        ret[1] = Integer.valueOf(ag);
      } catch (NumberFormatException nfe) {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, nfe.toString(),
            null, nfe);
      }
    }

    return ret;
  }

  public static final int getCompositeStripeLen(String rl) {
    return getExtentStripeLen(rl);
  }

  public static String getCUImage(DeviceNumber dn) {
    String cuImage = null;
    // Flags 1 and 2 report the CU number. Flag 3 and unknown flags give null.
    switch (dn.getVolumeFlag()) {
    case 1:
    case 2: {
      cuImage = String.valueOf(dn.getCu());
      break;
    }
    case 3: {
      cuImage = null;
      break;
    }
    default: {
      mLogger.log(Level.SEVERE, "Unknown volume flag: {0}",
          new Object[] { dn.getVolumeFlag() });
      break;
    }
    }
    return cuImage;
  }

  private static final Hashtable<String, Integer> getDataChangeTableInt(
      String tableName) throws WBEMException {
    // Maps the MIB string to its int. A key present on several devices keeps the last value read.
    Hashtable<String, Integer> hash = new Hashtable<String, Integer>(20);
    try {
      List<Robj_interface_ChangeDataObject> datas = doGetDataChangeTable(tableName);
      for (Robj_interface_ChangeDataObject t : datas) {
        Robj_interface_ChangeDataInt data = (Robj_interface_ChangeDataInt) t;
        hash.put(data.getStrMibData(), new Integer(
            data.getNChangeData1()));
      }
    } catch (RemoteException re) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Caught Remote Exception: " + re, null, re);
    } catch (GetRmiException gre) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Caught Get RMI Exception: " + gre.getErrMsgEn(), null, gre);
    } catch (WBEMException we) {
      throw we;
    }
    return hash;
  }

  private static final Hashtable<Integer, String> getDataChangeTableStr(
      String tableName) throws WBEMException {
    // Maps the MIB int to its string. A key present on several devices keeps the last value read.
    Hashtable<Integer, String> hash = null;

    try {
      List<Robj_interface_ChangeDataObject> datas = doGetDataChangeTable(tableName);
      hash = new Hashtable<Integer, String>(datas.size());
      for (Robj_interface_ChangeDataObject t : datas) {
        Robj_interface_ChangeDataString data = (Robj_interface_ChangeDataString) t;
        hash.put(new Integer(data.getNMibData()), data.getStrChangeData1());
      }
    } catch (RemoteException re) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Caught Remote Exception: " + re, null, re);
    } catch (GetRmiException gre) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Caught Get RMI Exception: " + gre.getErrMsgEn(), null, gre);
    } catch (WBEMException we) {
      throw we;
    } catch (Throwable t) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Caught throwable: " + t, null, t);
    }
    return hash;
  }

  /**
   * Mirrored levels report 2 and every other level, including RAID10 and UNKNOWN, reports 1.
   */
  public static final int getDataRedudancy(String rl) {
    int ret = 0;

    switch (getRaidLevelFromString(rl)) {
    case RAID0:
    case UNKNOWN: {
      ret = 1;
      break;
    }

    case RAID1:
    case RAID0_1:
    case RAID1_0: {
      ret = 2;
      break;
    }

    case RAID3:
    case RAID5:
    case RAID6:
      ret = 1;
      break;
    default: {
      ret = 1;
      break;
    }
    }

    return ret;
  }

  /**
   * Generate a string from a Robj_interface_RJiLDEVIndex.
   * 
   * @param ldevIndex -
   * @return a string containing the DN
   */
  public static String getDNString(Robj_interface_RJiLDEVIndex ldevIndex) {
    String ret = null;
    if (null != ldevIndex) {
      ret = String.valueOf(BaseDeviceNumber.makeUniqueDN(ldevIndex.getSLDKC(),
          ldevIndex.getSCU(), ldevIndex.getSLDEV()));
    }
    return ret;
  }

  /**
   * Return the string representation of the emulated device
   * 
   * @param dn -
   * @return -
   */
  public static String getEmulatedDevice(DeviceNumber dn) {
    String ret = null;
    try {
      // Lookup failures are logged and give null. Flag 3 volumes have no emulated device.
      Hashtable<Integer, String> emulatedTable = getSupportedEmulation(false);
      switch (dn.getVolumeFlag()) {
      case 1:
      case 2: {
        ret = emulatedTable.get(dn.getEmulationType());
        break;
      }
      case 3: {
        ret = null;
        break;
      }
      default: {
        mLogger.log(Level.SEVERE, "Unknown volume flag: {0}",
            new Object[] { dn.getVolumeFlag() });
        break;
      }
      }
    } catch (RemoteException re) {
      mLogger.log(Level.SEVERE,
          "Remote Exception getting supported emulation: " + re, re);
    } catch (GetRmiException gre) {
      mLogger.log(Level.SEVERE, "Exception getting supported emulation: "
          + gre.getErrMsgEn(), gre);
    } catch (WBEMException we) {
      mLogger.log(Level.SEVERE,
          "WBEMException getting supported emulation: " + we, we);
    }
    return ret;
  }

  /**
   * Loaded once per process, under the class lock, and never refreshed.
   */
  public static final Hashtable<String, Integer> getEmulationType()
      throws RemoteException, GetRmiException, WBEMException {
    if (null == emulationType) {
      synchronized (ProviderLibs.class) {
        if (null == emulationType) {
          emulationType = getDataChangeTableInt("Emulationtype");
        }
      }
    }
    return emulationType;
  }

  /**
   * Find the last seperator "." in the string passed in. Return a string from
   * it to the end of the string. If the seperatator was never found, the empty
   * string is returned.
   * 
   * @param pString -
   * @return the substring
   */
  public static String getEndString(String pString) {
    return getEndString(pString, ProviderConstants.ID_SEPERATOR_AS_CHAR);
  }

  /**
   * Find the last seperator passed in the string passed in. Return a string
   * from it to the end of the string. If the seperatator was never found, the
   * empty string is returned.
   * 
   * @param pString -
   * @param pSeparator -
   * @return the ending substring
   */
  public static String getEndString(String pString, char pSeparator) {
    // "a.b.c" with '.' gives "c". The same edge cases as getAllButEndString give "".
    if (null != pString) {
      int index = pString.lastIndexOf(pSeparator);
      if ((index > 0) && (index < (pString.length() - 1))) {
        return pString.substring(index + 1);
      }
    }
    return "";
  }

  /**
   * Get the e_TypeGroup info
   * 
   * @param rmiObj -
   * @throws RemoteException -
   * @throws SANRmiException -
   * @throws GetRmiException -
   * @throws WBEMException -
   */
  private static void getETypeInfo(RMIObjectCache rmiObj)
      throws RemoteException, SANRmiException, GetRmiException, WBEMException {
    // Loaded once under the class lock. Each row looks like "3,A,B" and maps 3 to [A, B]. A row
    // with only an index adds no entry, and a later row with the same index replaces an earlier
    // one.
    synchronized (ProviderLibs.class) {
      if (null == e_TypeGroupData) {
        ArrayList<String> table = new ArrayList<String>();
        table.add("e_typegroup");
        ArrayList<?> retArray = rmiObj.getDataChangeTable(table);
        Robj_interface_ChangeDataOneLine[] datas = (Robj_interface_ChangeDataOneLine[]) retArray
            .get(0);
        Hashtable<Integer, ArrayList<String>> typeGroupData = new Hashtable<Integer, ArrayList<String>>();
        for (Robj_interface_ChangeDataOneLine data : datas) {
          StringTokenizer toker = new StringTokenizer(data.getStrData(), ",");
          int count = toker.countTokens();
          ArrayList<String> list = new ArrayList<String>(count);
          // The first token must be a decimal index, otherwise NumberFormatException escapes.
          Integer index = Integer.parseInt(toker.nextToken());
          while (toker.hasMoreTokens()) {
            String val = toker.nextToken();
            if (val != null) {
              list.add(val);
              typeGroupData.put(index, list);
            }
          }
        }
        e_TypeGroupData = typeGroupData;
      }
    }
  }

  /**
   * Striped and mirrored-striped levels report at least 2 members and parity levels at least 3.
   * When the disk count cannot be parsed (0), the minimum is used. Example: "RAID6(6D+2P)" gives 8
   * and "RAID5(3D+1P)" gives 4.
   */
  public static final int getExtentStripeLen(String rl) {
    int ret = 0;
    int n = -1;

    switch (getRaidLevelFromString(rl)) {
    case RAID0:
    case RAID0_1:
    case RAID1_0: {
      n = getNumDisksInRaid(rl);
      ret = (n <= 2) ? 2 : n;
      break;
    }
    case RAID1: {
      ret = 1;
      break;
    }
    case RAID3:
    case RAID5:
    case RAID6: {
      n = getNumDisksInRaid(rl);
      ret = (n <= 3) ? 3 : n;
      break;
    }
    default: {
      ret = 1;
      break;
    }
    }
    return ret;
  }

  /**
   * Get the ExtentType (enum 2-4), null if the volume flag is unknown.
   * 
   * @param dn -
   * @return -
   */
  public static UnsignedInteger16 getExtentType(DeviceNumber dn) {
    // Flag 1 gives 4, flag 2 gives 3, flag 3 gives 2. Unknown flags are logged and give null.
    UnsignedInteger16 extentType = null;
    switch (dn.getVolumeFlag()) {
    case 1: {
      extentType = ProviderConstants.UINT16_FOUR;
      break;
    }
    case 2: {
      extentType = ProviderConstants.UINT16_THREE;
      break;
    }
    case 3: {
      extentType = ProviderConstants.UINT16_TWO;
      break;
    }
    default: {
      mLogger.log(Level.SEVERE, "Unknown volume flag: {0}",
          new Object[] { dn.getVolumeFlag() });
      break;
    }
    }
    return extentType;
  }

  /**
   * Get the FB4 and parity group from a device ID.
   * 
   * @param deviceID
   * @return an array of [fb4, pg]
   * @throws WBEMException -
   */
  public static final Integer[] getFBPGFromDeviceID(String deviceID)
      throws WBEMException {
    Integer[] FB4AG = ProviderLibs.getInstanceIDInts(deviceID);
    int fb4 = FB4AG[0].intValue();
    int ag = FB4AG[1].intValue();
    int pg = -1;
    // FB4 1 through 32 pack 16 array groups per parity group, so AG 35 gives PG 35 / 16 + 1 = 3.
    // Any other FB4 maps each AG to PG AG + 1.
    if ((1 <= fb4) && (fb4 <= 32)) // sub-sys 1 thru 32
    {
      pg = (ag / 16) + 1;
    } else // it's a DMxx
    {
      pg = ag + 1;
    }
    return new Integer[] { new Integer(fb4), new Integer(pg) };
  }

  /**
   * Loaded once per process and never refreshed.
   */
  public static final Hashtable<Integer, String> getFibreAddressInfo()
      throws RemoteException, GetRmiException, WBEMException {
    if (null == fibreAddress) {
      synchronized (ProviderLibs.class) {
        if (null == fibreAddress) {
          fibreAddress = getDataChangeTableStr("fibreaddress");
        }
      }
    }
    return fibreAddress;
  }

  /**
   * Get the Guard Retention info.
   * 
   * @param rmiobj
   * @param deviceNumber
   * @return
   * @throws WBEMException 
   */
  public static Robj_interface_ODGDgetGuardRetention getGuardRetention(
      RMIObjectCache rmiobj, DeviceNumber deviceNumber) throws Exception {
    // Backend CUs are selected through a 256 bit mask held in 8 ints of 32 bits each, most
    // significant bit first. Only LDKC 0 and CU below 255 are accepted.
    if (null != deviceNumber) {
      short ldkc = deviceNumber.getLdkc();
      short cu = deviceNumber.getCu();
      if ((0 == ldkc) && (255 > cu)) {
        int[] cuUndexArray = new int[8];
        int arrayIndex = cu / 32;
        int bitIndex = cu - (arrayIndex * 32);
        // Example: CU 37 gives arrayIndex 1, bitIndex 5, and mask word 1 << 26 = 0x04000000.
        cuUndexArray[arrayIndex] = (1 << (31 - bitIndex));
        Robj_interface_ODGDgetGuardRetention[] guardRetentions = rmiobj
            .getGuardRetention((byte) ldkc, cuUndexArray);
        if (guardRetentions.length > 0) {
          return guardRetentions[0];
        }
      }
    }
    // Reached for a null device number, a CU or LDKC out of range, or an empty backend result.
    throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER);
  }

  /**
   * Adding 0x100 keeps the leading zero, so {0x0A, (byte) 0xFF} gives "0AFF". An empty array gives
   * "".
   */
  public static final String getHexString(byte[] val) {
    String result = "";

    for (final byte element : val) {
      result += Integer.toString((element & 0xff) + 0x100, 16).substring(1)
          .toUpperCase();
    }
    return result;
  }

  /**
   * Flag 1 gives null and flag 2 gives the CU+device description. Flag 3 gives VPD83Type3/NAA,
   * except that non-HP_R800 systems using legacy volume names get null.
   */
  public static String[] getIdentifyingDescriptions(DeviceNumber dn)
      throws WBEMException {
    String[] ret = null;
    switch (dn.getVolumeFlag()) {
    case 1: {
      ret = null;
      break;
    }
    case 2: {
      ret = new String[] { "CUNumber+DeviceNumber" };
      break;
    }
    case 3: {
      ret = new String[] { new String("VPD83Type3;" + "NAA") };
      RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping(dn
          .getSerialNumber());
      if (RMIObjectMapping.VendorAndType.HP_R800 != mapObj.getVendorAndType()) {
        UserDefinedProperties props = UserDefinedProperties
            .getUserDefinedProperties();
        if (props.useLegacyVolumeName()) {
          ret = null;
        }
      }
      break;
    }
    default: {
      mLogger.log(Level.SEVERE, "Unknown volume flag: {0}",
          new Object[] { dn.getVolumeFlag() });
      break;
    }
    }
    return ret;
  }

  /**
   * @return the namespace.
   */
  public static final String getImplementationNamespace() {
    return IMP_NAMESPACE;
  }

  /**
   * Break a string apart and return two ints so that the first int
   * (Integer[0]) is between the last two '.' and the 2nd (Integer[1]) is after
   * the last '.'
   * 
   * @param instID -
   * @return an array of 2 ints
   * @throws WBEMException -
   */
  public static Integer[] getInstanceIDInts(String instID) throws WBEMException {
    // Parses the last two dot-separated fields. "M.123.1.5" gives [1, 5], and "1.5" also gives [1,
    // 5]. A string without any '.' throws, and so does a non-numeric field.
    Integer[] ret = { -1, -1 };
    try {
      int agIdx = instID.lastIndexOf(".");
      int fb4Idx = (-1 == agIdx) ? -1 : instID.lastIndexOf(".", agIdx - 1);

      if (agIdx == -1 && fb4Idx == -1) {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED,
            "Instance ID is not valid: " + instID);
      }

      String fb4 = instID.substring(fb4Idx + 1, agIdx);
      String ag = instID.substring(agIdx + 1);
      ret[0] = Integer.valueOf(fb4);
      ret[1] = Integer.valueOf(ag);
      return ret;
    } catch (NumberFormatException nfe) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to convert string ("
          + instID + ")to Integers", null, nfe);
    }
  }

  /**
   * @return the namespace.
   */
  public static final String getInteropNamespace() {
    return INTEROP_NAMESPACE;
  }

  /**
   * Return an <code>RMIObjectMapping</code> for a managed device that the
   * property passed in refers to. The <code>ObjectPath</code> will look similar
   * to: <i>/root/hitachi/smis:HITACHI_Volume.InstanceID=<b>50060E8004F59776</b
   * >.10bb</i>
   * <p>
   * Where your property name could be <b>HITACHI_Volume.InstanceID</b>. Using
   * this as an example an <code>RMIObjectMapping</code> that is mapped to a
   * HP_XP storage devices that has a serial number of <b>50060E8004F59776</b>
   * would be returned.
   * </p>
   * 
   * @param op -
   * @param propertyName -
   * @return -
   * @throws WBEMException -
   */
  public static RMIObjectMapping getManagedDeviceFromObjectPath(
      CIMObjectPath op, String propertyName) throws WBEMException {
    return getManagedDeviceFromObjectPath(op, propertyName, ".", 1);
  }

  /**
   * Return an <code>RMIObjectMapping</code> for a managed device that the
   * property passed in refers to. Seperator string is used to split up a string
   * and get a serial number from the token found the element in the array. IF
   * more than one <code>RMIObjectMapping</code>'s are found, or the property
   * can not be found an <code>WBEMException</code> will be thrown.
   * 
   * @param op -
   * @param propertyName -
   * @param separator -
   * @param index -
   * @return RMIObjectMapping -
   * @throws WBEMException -
   */
  public static RMIObjectMapping getManagedDeviceFromObjectPath(
      CIMObjectPath op, String propertyName, String separator, int index)
      throws WBEMException {
    // Exactly one device is required. When the property is absent every managed device is
    // returned, so more than one managed device also throws.
    List<RMIObjectMapping> devices = getManagedDevicesFromObjectPath(op,
        propertyName, separator, index);
    if ((null != devices) && (1 == devices.size())) {
      RMIObjectMapping temp = devices.get(0);
      if (null != temp) {
        return temp;
      }
    } else if (devices.size() > 1) {
      throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Found "
          + devices.size() + " managed device using '" + propertyName + "' in "
          + op);
    }
    throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
        "Could not find any devices using " + propertyName + " in " + op);
  }

  /**
   * Return a list of devices to iterate over, if expectedValues is null, the
   * ObjectPath's InstanceID property to find the device to be used. if
   * expectedValues is not null, use the SystemName property to get the device
   * to be used. If the values Map is not what is expected an WBEMException will
   * be thrown.
   * 
   * @param op -
   * @param keyName -
   * @param expectedValues -
   * @return -
   * @throws WBEMException -
   */
  public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op,
      String keyName, Map<String, Object> expectedValues) throws WBEMException {
    return getManagedDevices(op, keyName, ".", 1, expectedValues, "SystemName",
        ".", 1);
  }

  public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op,
      String keyName, Map<String, Object> expectedValues, String valuesKey)
      throws WBEMException {
    return getManagedDevices(op, keyName, ".", 1, expectedValues, valuesKey,
        ".", 1);
  }

  /**
   * Return a list of devices to iterate over, if expectedValues is null, the
   * ObjectPath's InstanceID property to find the device to be used. if
   * expectedValues is not null, use the first of the values found in it to get
   * the device to be used. If the values Map is not what is expected an
   * WBEMException will be thrown.
   * 
   * @param op -
   * @param keyName -
   * @param expectedValues -
   * @param values -
   * @return -
   * @throws WBEMException -
   */
  public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op,
      String keyName, Map<String, Object> expectedValues, String[] values)
      throws WBEMException {
    // The first name in values that the map contains is used. When none is present, the default
    // SystemName lookup applies and throws if SystemName is missing.
    String lookUp = null;
    if (null != expectedValues) {
      for (int x = 0; !(x >= values.length) && (null == lookUp); x++) {
        if (expectedValues.containsKey(values[x])) {
          lookUp = values[x];
        }
      }
    }
    List<RMIObjectMapping> ret;
    if (null != lookUp) {
      ret = getManagedDevices(op, keyName, expectedValues, lookUp);
    } else {
      ret = getManagedDevices(op, keyName, expectedValues);
    }
    return ret;
  }

  /**
   * Return a list of devices to iterate over, if expectedValues is null, the
   * ObjectPath's InstanceID property to find the device to be used. if
   * expectedValues is not null, use the valuesKey property to get the device
   * to be used. If the values Map is not what is expected an WBEMException will
   * be thrown.
   * 
   * @param op
   * @param keyName
   * @param seperator
   * @param index
   * @param expectedValues
   * @return
   * @throws WBEMException
   */
  public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op,
      String keyName, String seperator, int index,
      Map<String, Object> expectedValues, String valuesKey,
      String valuesSeperator, int valuesIndex) throws WBEMException {
    // With no expected values the device comes from the object path. Otherwise the valuesKey entry
    // must name a known device, and an empty result always throws.
    List<RMIObjectMapping> devices;
    if (null == expectedValues) {
      devices = getManagedDevicesFromObjectPath(op, keyName, ".", 1);
    } else {
      String expValue = (String) expectedValues.get(valuesKey);
      if (null == expValue) {
        throw new WBEMException(
            "Provider called with association parmeters, but " + valuesKey
                + " was not provided: " + expectedValues);
      }
      String serialNum = getSerialFromString(expValue, valuesSeperator,
          valuesIndex);
      RMIObjectMapping mapObj = RMIObjectMapping
          .getRMIObjectMapping(serialNum);
      if (null == mapObj) {
        throw new WBEMException(
            "Could not find a device with name " + expValue);
      }
      devices = new ArrayList<RMIObjectMapping>(1);
      devices.add(mapObj);
    }
    if (devices.isEmpty()) {
      throw new WBEMException("No devices to manage.");
    }
    return devices;
  }

  /**
   * Return an List of <code>RMIObjectMapping</code> for a managed device that
   * the property passed in refers to. The <code>ObjectPath</code> will look
   * similar to:
   * <i>/root/hitachi/smis:HITACHI_Volume.InstanceID=<b>50060E8004F59776</b
   * >.10bb</i>
   * <p>
   * Where your property name could be <b>HITACHI_Volume.InstanceID</b>. Using
   * this as an example an <code>RMIObjectMapping</code> that is mapped to a
   * HP_XP storage devices that has a serial number of <b>50060E8004F59776</b>
   * would be the only <code>RMIObjectMapping</code> in the returned List.
   * </p>
   * 
   * @param op -
   * @param propertyName -
   * @return -
   * @throws WBEMException -
   */
  public static List<RMIObjectMapping> getManagedDevicesFromObjectPath(
      CIMObjectPath op, String propertyName) throws WBEMException {
    return getManagedDevicesFromObjectPath(op, propertyName, ".", 1);
  }

  /**
   * Return an List of <code>RMIObjectMapping</code> for a managed device that
   * the property passed in refers to.Seperator string is used to split up a
   * string and get a serial number from the token found the element in the
   * array. If the property is not in the object path, all managed devices are
   * returned.
   * 
   * @param op -
   * @param propertyName -
   * @return -
   * @throws WBEMException -
   */
  public static List<RMIObjectMapping> getManagedDevicesFromObjectPath(
      CIMObjectPath op, String propertyName, String separator, int index)
      throws WBEMException {
    // An absent key property means all managed devices. A present key that is null, or short of
    // the token at index, throws.
    List<RMIObjectMapping> ret;
    String serial = null;
    CIMProperty<?> cpValue;
    if (null != (cpValue = op.getKey(propertyName))) {
      String strVal = (String) cpValue.getValue();
      if (null == strVal) {
        throw new WBEMException(
            "Property, " + propertyName
                + " is null in the passed in objectpath: " + op);
      }
      serial = getSerialFromString(strVal, separator, index);
      if (null == serial) {
        throw new WBEMException(
            "Property, " + propertyName + " does not have " + index
                + " seperators (" + '\'' + separator + "'): " + strVal);
      }
    }
    if (null == serial) {
      Collection<RMIObjectMapping> devs = RMIObjectMapping
          .getAllRMIObjectMappings();
      ret = new ArrayList<RMIObjectMapping>(devs);
    } else {
      RMIObjectMapping map = RMIObjectMapping.getRMIObjectMapping(serial);
      ret = new ArrayList<RMIObjectMapping>(1);
      ret.add(map);

    }
    return ret;
  }

  /**
   * Flag 1 gives 1 and flags 2 and 3 give 11. Anything else gives null.
   */
  public static UnsignedInteger16 getNameFormat(byte volFlag) {
    UnsignedInteger16 ret = null;
    switch (volFlag) {
    case 1: {
      ret = ProviderConstants.UINT16_ONE;
      break;
    }
    case 2:
    case 3:
      ret = ProviderConstants.UINT16_ELEVEN;
      break;
    default: {
      break;
    }
    }
    return ret;
  }

  /**
   * Flags 2 and 3 give 4 only on Hitachi systems and 1 elsewhere. Unknown flags give null.
   */
  public static UnsignedInteger16 getNameNameSpace(
      RMIObjectMapping mapping, byte volFlag) {
    UnsignedInteger16 ret = null;
    switch (volFlag) {
    case 1: {
      ret = ProviderConstants.UINT16_ONE;
      break;
    }
    case 2:
    case 3: {
      if (mapping.isHitachiSystem()) {
        ret = ProviderConstants.UINT16_FOUR;
      } else {
        ret = ProviderConstants.UINT16_ONE;
      }
      break;
    }
    default: {
      break;
    }
    }
    return ret;
  }

  /**
   * Sums the data and parity disk counts from strings like "RAID5(3D+1P)". Here dStr = "3" and
   * pStr = "1" (the character before ')' is dropped), giving 4. Returns 0 when the string lacks
   * the RAID prefix or the "(", "D+", ")" order.
   */
  public static final int getNumDisksInRaid(String str) {
    int ret = 0;
    if (str.startsWith("RAID")) {
      int parenIdx = str.indexOf("(");
      int dIdx = str.indexOf("D+");
      int closeParenIdx = str.indexOf(")");
      if ((parenIdx != -1) && (dIdx != -1) && (closeParenIdx != -1)
          && (parenIdx < dIdx) && (dIdx < closeParenIdx)) {
        String dStr = str.substring(parenIdx + 1, dIdx);
        String pStr = str.substring(dIdx + 2, closeParenIdx - 1);
        try {
          int d = Integer.parseInt(dStr);
          int p = Integer.parseInt(pStr);
          ret = d + p;
        } catch (NumberFormatException nfe) {
          mLogger.log(Level.SEVERE,
              "parseInt failed for: {0}" + str, nfe);
        }
      } else {
        mLogger.log(Level.SEVERE,
            "string ({0}) does not start with RAID",
            new Object[] { str });
      }
    }
    return ret;
  }

  /**
   * Get the OtherIdentifyingInfo data (null for volume flag 1,
   * CUNumber+DeviceNumber for flag 2, VPD83Type3 for flag 3)
   * 
   * @param dn -
   * @return -
   */
  public static String[] getOtherIdentifyingInfo(DeviceNumber dn)
      throws WBEMException {
    String[] ret = null;
    switch (dn.getVolumeFlag()) {
    case 1: {
      ret = null;
      break;
    }
    case 2: {
      // Example: CU 18 gives "18+" followed by the device number string.
      ret = new String[] { String.valueOf(dn.getCu()) + '+' + dn.getDNAsString() };
      break;
    }
    case 3: {
      ret = generateVPD83Type3(dn);
      break;
    }
    default: {
      mLogger.log(Level.SEVERE, "Unknown volume flag: {0}",
          new Object[] { dn.getVolumeFlag() });
      break;
    }
    }
    return ret;
  }

  /**
   * Get the OtherNameFormat data
   * 
   * @param dn -
   * @return -
   */
  public static String getOtherNameFormat(DeviceNumber dn) {
    String ret = null;
    switch (dn.getVolumeFlag()) {
    case 1: {
      ret = "CUNumber+DeviceNumber";
      break;
    }
    case 2:
    {
      ret = null;
      break;
    }
    case 3:
    {
      ret = "NAA";
      break;
    }
    default: {
      mLogger.log(Level.SEVERE, "Unknown volume flag: {0}",
          new Object[] { dn.getVolumeFlag() });
      break;
    }
    }
    return ret;
  }

  /**
   * RAID6 tolerates 2 package failures. The other mirrored and parity levels listed tolerate 1,
   * and everything else, including RAID10, reports 0.
   */
  public static int getPackageRedudancy(String rl) {
    int ret = 0;
    switch (getRaidLevelFromString(rl)) {
    case RAID0:
    case UNKNOWN: {
      ret = 0;
      break;
    }
    case RAID1:
    case RAID1_0:
    case RAID0_1:
    case RAID3:
    case RAID5: {
      ret = 1;
      break;
    }
    case RAID6: {
      ret = 2;
      break;
    }
    default: {
      ret = 0;
      break;
    }
    }
    return ret;
  }

  /**
   * Returns 1 for RAID3 and 2 for RAID5/RAID6. Levels without parity get null.
   */
  public static UnsignedInteger16 getParityLayout(String rl) {
    UnsignedInteger16 ret = null;
    switch (getRaidLevelFromString(rl)) {
    case RAID0:
    case RAID1:
    case RAID0_1:
    case RAID1_0:
      ret = null;
      break;
    case RAID3:
      ret = ProviderConstants.UINT16_ONE;
      break;
    case RAID5:
    case RAID6: {
      ret = ProviderConstants.UINT16_TWO;
      break;
    }
    default: {
      ret = null;
      break;
    }
    }
    return ret;
  }

  /**
   * Get the Port and Host Group from the CIMObjectPath for a
   * ProtocolController. If there is an error or an input is invalid, eat the
   * exception and return null.
   * 
   * @param pProtocolController -
   * @return short[2], where index of 0 is the port #, and index of 1 is the host
   *         group #. Can return null.
   */
  public static short[] getPortAndHostFromProtocolController(
      CIMObjectPath pProtocolController) {
    // Port and host group are the parts before and after the last separator. Any missing key, null
    // value or unparsable part gives null instead of an exception.
    short[] ret = null;
    if (null != pProtocolController) {
      CIMProperty<?> cpDeviceID = pProtocolController.getKey("DeviceID");
      if (null != cpDeviceID) {
        String cpvDeviceID = (String) cpDeviceID.getValue();
        if (null != cpvDeviceID) {
          String portID = getAllButEndString(cpvDeviceID,
              ProviderConstants.ID_SEPERATOR_AS_CHAR);
          String hostGroup = getEndString(cpvDeviceID,
              ProviderConstants.ID_SEPERATOR_AS_CHAR);
          try {
            Short sPortID = new Short(portID);
            Short sHostGroup = new Short(hostGroup);
            ret = new short[2];
            ret[0] = sPortID.shortValue();
            ret[1] = sHostGroup.shortValue();
          } catch (Exception e) {
            ret = null;
          }
        }
      }
    }
    return ret;
  }

  /**
   * Map each port to the PortKind exposed through PortAttributeInfo.
   * 
   * @param rmiObj -
   * @return short is index of the andPort and value at that index is the
   *         portKind
   */
  public static Hashtable<Short, Byte> getPortKindHash(RMIObjectCache rmiObj)
      throws WBEMException {
    // Each port maps to its port kind. A port listed twice keeps its last kind, and any failure
    // becomes CIM_ERR_FAILED.
    Hashtable<Short, Byte> ret = new Hashtable<Short, Byte>();
    try {
      Robj_interface_RJiPortAttributeInfoDetail[] infos = rmiObj
          .getPortAttributeInfoDetail();
      for (Robj_interface_RJiPortAttributeInfoDetail info : infos) {
        byte portKind = info.getByPortKind();
        short sPort = info.getSPort();
        ret.put(new Short(sPort), new Byte(portKind));
      }
    } catch (Throwable th) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
          th);
    }
    return ret;
  }

  /**
   * Get the ProviderName
   * 
   * @return -
   */
  public static String getProviderProductName(RMIObjectMapping mapping)
      throws WBEMException {
    String ret;
    RMIObjectMapping.VendorAndType vt = mapping.getVendorAndType();
    if (RMIObjectMapping.VendorAndType.HP_R800 == vt) {
      ret = "SVP CLI/SMI-S";
    } else {
      ret = "HITACHI SMI-S Provider";
    }
    return ret;
  }

  public static Integer getRAIDLevel(RMIObjectCache rmiobj, int fb4, int pg)
      throws WBEMException {
    Integer ret = null;

    PGInfo details = PGInfo.find(rmiobj, fb4, pg);
    if (details != null) {
      ret = new Integer(details.getRaidLevel());
    } else {
      throw new WBEMException("Unable to locate details for PGinfo " + fb4
          + ":" + pg);
    }

    return ret;
  }

  public static final String getRaidLevelAsString(RMIObjectCache rmiobj,
      Integer rlIntVal) throws RemoteException, GetRmiException, WBEMException {
    String ret = null;

    // Table values that do not start with "RAID", and missing keys, both give "UNKNOWN".
    Hashtable<Integer, String> supRaids = getSupportedRaidLevels();

    ret = supRaids.get(rlIntVal);
    if ((ret == null) || (!ret.startsWith("RAID"))) {
      ret = "UNKNOWN";
    }
    return ret;
  }

  public static final ProviderConstants.RAID_Level getRaidLevelFromString(
      String raidLvlStr) {
    // The branch order decides the result. "RAID0_1" and "RAID1_0" must match the enum names
    // exactly, ignoring case. Any other string starting with "RAID1", such as "RAID1(2D+2D)", maps
    // to RAID1. Prefix tests are case-sensitive, and a null string throws NullPointerException.
    ProviderConstants.RAID_Level ret = ProviderConstants.RAID_Level.UNKNOWN;

    if (raidLvlStr.startsWith(RAIDLEVEL0)) {
      if (raidLvlStr.compareToIgnoreCase(ProviderConstants.RAID_Level.RAID0_1
          .toString()) == 0) {
        ret = ProviderConstants.RAID_Level.RAID0_1;
      } else {
        ret = ProviderConstants.RAID_Level.RAID0;
      }
    } else if (raidLvlStr.startsWith(RAIDLEVEL1)) {
      if (raidLvlStr.compareToIgnoreCase(ProviderConstants.RAID_Level.RAID1_0
          .toString()) == 0) {
        ret = ProviderConstants.RAID_Level.RAID1_0;
      } else if (raidLvlStr.compareToIgnoreCase(RAIDLEVEL10) == 0) {
        ret = ProviderConstants.RAID_Level.RAID10;
      } else {
        ret = ProviderConstants.RAID_Level.RAID1;
      }
    } else if (raidLvlStr.startsWith(RAIDLEVEL3)) {
      ret = ProviderConstants.RAID_Level.RAID3;
    } else if (raidLvlStr.startsWith(RAIDLEVEL5)) {
      ret = ProviderConstants.RAID_Level.RAID5;
    } else if (raidLvlStr.startsWith(RAIDLEVEL6)) {
      ret = ProviderConstants.RAID_Level.RAID6;
    }
    return ret;
  }

  /**
   * Return an Robj for the LDEV of the device number.
   * 
   * @param rmiObj -
   * @param dn -
   * @return -
   */
  public static Robj_interface_RJiLDEVIndex getRJiLDEVIndex(
      RMIObjectCache rmiObj, DeviceNumber dn) {
    // Returns null when dn is null or creating the object fails; the failure is logged.
    Robj_interface_RJiLDEVIndex ret = null;
    if (null != dn) {
      try {
        ret = (Robj_interface_RJiLDEVIndex) rmiObj
            .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
        if (null != ret) {
          ret.setLDEVIndex(dn.getLdkc(), dn.getCu(), dn.getLdev());
        }
      } catch (SANRmiException se) {
        mLogger.log(Level.SEVERE,
            "SANRmiException trying to create Robj_interface_RJiLDEVIndex object: "
                + se.getErrMsgEn(), se);
      } catch (RemoteException re) {
        mLogger.log(Level.SEVERE,
            "RemoteException trying to create Robj_interface_RJiLDEVIndex object: "
                + re.getMessage(), re);
      }
    }
    return ret;
  }

  /**
   * Return the substring between the first two '.' In other words get the
   * Serial number out of a string of <Model>.<Serial#>.sss....s" Case is not
   * ignored.
   * 
   * @param value -
   * @return -
   */
  public static String getSerialFromString(String value) {
    return getSerialFromString(value, ".", 1);
  }

  /**
   * Return the substring the token (after the value is tokenized) specified by
   * index Case is not ignored.
   * 
   * @param value -
   * @param separator -
   * @param index -
   * @return -
   */
  public static String getSerialFromString(String value, String separator,
      int index) {
    // Returns the token at index, or null when there are fewer tokens. "M.123.1.5" with index 1
    // gives "123". StringTokenizer skips empty fields and treats each character of separator as a
    // delimiter, so "M..123" also gives "123".
    String ret = null;
    StringTokenizer tok = new StringTokenizer(value, separator, false);

    { // Serial number at index 1 because Model at index 0
      for (int count = 0; count <= index && tok.hasMoreTokens(); ++count) {
        String t = tok.nextToken();
        if (count == index) {
          ret = t;
        }
      }
    }
    return ret;
  }

  /**
   * Return a SnapShotPool from a CIMObjectPath. The ObjectPath should be of
   * type HITACHI_SnapshotPool. If the SnapShotpool can not be found, the a null
   * will be returned and is error will be logged.
   * 
   * @param pInPool -
   * @return -
   * @throws WBEMException -
   */
  public static ThinPool getSnapShotPool(CIMObjectPath pInPool)
      throws WBEMException {
    // Only HITACHI_SnapshotPool paths are accepted. The pool ID is the last ID segment, parsed as
    // a short, and failures are logged and give null.
    ThinPool ret = null;
    if (pInPool.getObjectName().compareToIgnoreCase("HITACHI_SnapshotPool") == 0) {
      CIMProperty<?> cpInstID = pInPool.getKey("InstanceID");
      if (cpInstID != null) {
        String instID = (String) cpInstID.getValue();
        String serialNum = getSerialFromString(instID);
        RMIObjectMapping mapping = RMIObjectMapping
            .getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = mapping.getRMIObject();
        try {
          String poolID = getEndString(instID,
              ProviderConstants.ID_SEPERATOR_AS_CHAR);
          ret = ThinPool.find(rmiObj, Short.parseShort(poolID),
              ThinPool.ThinPoolType.QS);
        } catch (NumberFormatException nfe) {
          Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
          logger.log(Level.SEVERE, "Invalid instance ID: " + instID, nfe);
          ret = null;
        } catch (WBEMException e) {
          Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
          logger.log(
              Level.SEVERE,
              "Could not find SnapShotPool (" + pInPool + ") on "
                  + rmiObj.getSMISMappingContainer().getSerialNumber(), e);
          ret = null;
        }
      }
    } else {
      Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      logger.log(Level.SEVERE, "ObjectPath: " + pInPool
          + " is not for a SnapShotPool");
      ret = null;
    }
    return ret;
  }

  public static Robj_interface_RJiSSIDInfo[] getSSIDInfo(RMIObjectCache rmiObj)
      throws RemoteException, SANRmiException, WBEMException {
    return getSSIDInfo(rmiObj, null);
  }

  /**
   * Get the SSIDInfo from the backend storage system.
   * 
   * @param rmiObj -
   * @throws WBEMException -
   * @throws RemoteException -
   * @throws SANRmiException -
   */
  public static Robj_interface_RJiSSIDInfo[] getSSIDInfo(
      RMIObjectCache rmiObj, Robj_interface_RJiSSIDInfoDetail[] retInfoDetail)
      throws RemoteException, SANRmiException, WBEMException {
    // Replaces the cached SSIDs of this rmiObj's array under the map's lock. When a non-empty array
    // is passed, slot 0 receives the detail object.
    Robj_interface_RJiSSIDInfoDetail ssIDs = rmiObj.getSSIDInfoDetail();
    Robj_interface_RJiSSIDInfo[] ssIDInfo = ssIDs.getObjSSID();
    if ((null != retInfoDetail) && (retInfoDetail.length > 0)) {
      retInfoDetail[0] = ssIDs;
    }
    synchronized (ssidInfoList) {
      ssidInfoList.put(rmiObj.getSMISMappingContainer().getSerialNumber(),
          new LinkedList<Robj_interface_RJiSSIDInfo>(Arrays.asList(ssIDInfo)));
    }
    return ssIDInfo;
  }

  public static UnsignedInteger16[] getStorageOpStatus(RMIObjectCache rmiObj)
      throws Exception {
    // Collected in a set, so the same status from several components appears once.
    HashSet<UnsignedInteger16> set = new HashSet<UnsignedInteger16>();

    DKStatusInfo dkInfo = DKStatusInfo.getDKStatusInfo(rmiObj);

    if (null != dkInfo) {
      Robj_interface_DISKgetDKCStatusInfo infoDKC = dkInfo.getDKCStatusInfo();
      if (null != infoDKC) {
        set.add(new UnsignedInteger16(parseDKStatus(infoDKC
            .getNDKCHWBattery())));
        set.add(new UnsignedInteger16(parseDKStatus(infoDKC.getNDKCHWCache())));
        set.add(new UnsignedInteger16(parseDKStatus(infoDKC.getNDKCHWFan())));
        set.add(new UnsignedInteger16(parseDKStatus(infoDKC.getNDKCHWPS())));
      }
      Robj_interface_DISKgetDKUStatusInfo infoDKU = dkInfo.getDKUStatusInfo();
      if (null != infoDKU) {
        set.add(new UnsignedInteger16(parseDKStatus(infoDKU.getNDKUHWFan())));
        set.add(new UnsignedInteger16(parseDKStatus(infoDKU.getNDKUHWPS())));
      } else {
        mLogger.log(Level.SEVERE, "DKUStatusInfo is null!");
      }
    }

    return set.toArray(new UnsignedInteger16[set.size()]);
  }

  /**
   * Return an array of ChasssisIndex and ArrayGroupIndex given a InstanceID.
   * 
   * @param instID -
   * @return an array of [chassis index, arraygroup index]
   * @throws WBEMException -
   */
  public static final Integer[] getStoragePoolChassisAndArrayGroup(String instID)
      throws WBEMException {
    // Same parsing as getInstanceIDInts: the last two dot fields become [chassis, array group].
    Integer[] ret = { -1, -1 };
    try {
      int agIdx = instID.lastIndexOf(".");
      int fb4Idx = (-1 == agIdx) ? -1 : instID.lastIndexOf(".", agIdx - 1);

      if (agIdx == -1 && fb4Idx == -1) {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED,
            "Instance ID is not valid: " + instID);
      }

      String agStr = instID.substring(agIdx + 1);
      String fb4Str = instID.substring(fb4Idx + 1, agIdx);
      Integer chassis = new Integer(fb4Str);
      Integer arrayGroup = new Integer(agStr);
      ret[0] = chassis;
      ret[1] = arrayGroup;
      return ret;
    } catch (NumberFormatException nfe) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to convert string ("
          + instID + ")to Integer", null, nfe);
    }
  }

  /**
   * True means we search for the ssID, false means we use the cache SSId's that
   * are already in memory
   * 
   * @param cu -
   * @param ldev -
   * @param create -
   * @return SSID using the device number
   */
  public static int getSubSystemID(short cu, short ldev, boolean create,
      String serialNum) throws WBEMException {
    // A fresh backend read happens when creation is requested or serialNum's cached SSIDs are
    // empty. Otherwise the cached SSIDs from the last getSSIDInfo call for that array are used.
    final Logger provLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    int ret = -1;
    try {
      Robj_interface_RJiSSIDInfo[] ssIDInfo;
      LinkedList<Robj_interface_RJiSSIDInfo> cached = ssidInfoList.get(serialNum);
      if (create || null == cached || cached.isEmpty()) {
        RMIObjectMapping map = RMIObjectMapping
            .getRMIObjectMapping(serialNum);
        RMIObjectCache cache = map.getRMIObject();
        ssIDInfo = getSSIDInfo(cache);
      } else {
        synchronized (ssidInfoList) {
          ssIDInfo = cached
              .toArray(new Robj_interface_RJiSSIDInfo[cached.size()]);
        }
      }

      // The last SSID whose CU matches and whose LDEV range covers ldev wins.
      for (Robj_interface_RJiSSIDInfo anSSID : ssIDInfo) {
        if ((((anSSID.getSCU() == cu)))
            && (((anSSID.getSStartLDEV() <= ldev)))
            && (((anSSID.getSEndLDEV() >= ldev)))) {
          ret = anSSID.getISSID();
        }
      }
      // Only when creating, and nothing matched, is a new SSID chosen from the used list. That can
      // still be -1 when the range is full.
      if (create && (ret < 0)) {
        ret = ProviderLibs.createSSID(ssIDInfo);
      }
    } catch (SANRmiException e) {
      String msg = "SVP San Exception" + e.toString();
      provLogger.log(Level.SEVERE, msg, e);
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, e);
    } catch (Throwable e) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
          "Unexcepted error accessing back end" + e.toString(), null, e);
    }
    return ret;
  }

  /**
   * Get the SubID
   * 
   * @param dn -
   * @return -
   */
  public static String getSubSystemIDString(DeviceNumber dn)
      throws WBEMException {
    // Flags 1 and 2 use the cached SSID list without creating one, so the result can be "-1". Flag
    // 3 gives null.
    String ssid = null;
    switch (dn.getVolumeFlag()) {
    case 1:
    case 2: {
      int ssidVal = getSubSystemID(dn.getCu(), dn.getLdev(), false, dn
          .getSerialNumber());
      ssid = String.valueOf(ssidVal);
      break;
    }
    case 3: {
      ssid = null;
      break;
    }
    default: {
      mLogger.log(Level.SEVERE, "Unknown volume flag: {0}",
          new Object[] { dn.getVolumeFlag() });
      break;
    }
    }
    return ssid;
  }

  /**
   * The synchronized static method locks ProviderLibs.class, the same lock the other table loaders
   * use. forceRefresh discards the cached table before reloading it.
   */
  public static final synchronized Hashtable<Integer, String> getSupportedEmulation(
      boolean forceRefresh) throws RemoteException, GetRmiException,
      WBEMException {
    if (forceRefresh) {
      emulationID = null;
    }
    if (null == emulationID) {
      emulationID = getDataChangeTableStr("EmulationID");
    }

    return emulationID;
  }

  /**
   * Loaded once per process and never refreshed.
   */
  public static final Hashtable<Integer, String> getSupportedRaidLevels()
      throws RemoteException, GetRmiException, WBEMException {
    if (null == raidLevel) {
      synchronized (ProviderLibs.class) {
        if (null == raidLevel) {
          raidLevel = getDataChangeTableStr("RAIDLEVEL");
        }
      }
    }
    return raidLevel;
  }

  /**
   * Return a ThinPool from a CIMObjectPath. The Object path should be of type
   * HITACHI_ThinProvisioningPool. If the ThinPool can not be found there will a
   * null returned and an error will be logged.
   * 
   * @param pInPool -
   * @return -
   * @throws WBEMException -
   */
  public static ThinPool getThinPool(CIMObjectPath pInPool)
      throws WBEMException {
    // Only HITACHI_ThinProvisioningPool paths are accepted. The pool ID is the last ID segment,
    // parsed as a short, and failures are logged and give null.
    ThinPool ret = null;
    if (pInPool.getObjectName().compareToIgnoreCase(
        "HITACHI_ThinProvisioningPool") == 0) {
      CIMProperty<?> cpInstID = pInPool.getKey("InstanceID");
      if (cpInstID != null) {
        String instID = (String) cpInstID.getValue();
        String serialNum = getSerialFromString(instID);
        RMIObjectMapping mapping = RMIObjectMapping
            .getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = mapping.getRMIObject();
        try {
          String poolID = getEndString(instID,
              ProviderConstants.ID_SEPERATOR_AS_CHAR);
          ret = ThinPool.find(rmiObj, Short.parseShort(poolID),
              ThinPool.ThinPoolType.AOU);
        } catch (NumberFormatException nfe) {
          Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
          logger.log(Level.SEVERE, "Invalid instance ID: " + instID, nfe);
          ret = null;
        } catch (WBEMException e) {
          Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
          logger.log(
              Level.SEVERE,
              "Could not find ThinPool (" + pInPool + ") on "
                  + rmiObj.getSMISMappingContainer().getSerialNumber(), e);
          ret = null;
        }
      }
    } else {
      Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
      logger.log(Level.SEVERE, "ObjectPath: " + pInPool
          + " is not for a ThinProvisioningPool");
      ret = null;
    }
    return ret;
  }

  /**
   * given a string and an token, return the tokens from the start index through
   * the end index so that if str = "sss.ggg.fff.ddd.mmm" & split at "."'s and
   * start = 1 and end = 3 the return string = ggg.fff.ddd
   * 
   * @param pString -
   * @param pSeparator -
   * @param start -
   * @param end -
   * @return the string found
   */
  public static String getTokenString(String pString, String pSeparator,
      int start, int end) {
    // Returns "" unless 0 <= start <= end and there are more than end tokens. Intended for a
    // single-character separator, since only one trailing character is cut off.
    String ret = "";
    if (null != pString) {
      StringTokenizer st = new StringTokenizer(pString, pSeparator);
      if ((end >= start) && (st.countTokens() > end)) {
        for (int i = 0; i < start; i++) {
          st.nextToken();
        }
        StringBuilder buf = new StringBuilder();
        for (int i = start; i < end + 1; i++) {
          buf.append(st.nextToken());
          buf.append(pSeparator);
        }
        ret = buf.substring(0, buf.length() - 1);
      }
    }
    return ret;
  }

  /**
   * Validate an Element name. no longer than 32 characters, not starting with a
   * space.
   * 
   * @param elementName -
   * @return true if null or 32 characters or less of the allowed characters
   */
  public static boolean isElementNameValid(String elementName) {
    // Null and "" are valid. Otherwise the first character must not be a space, the length must be
    // at most 32, and every character must be in the pattern's set.
    boolean ret = false;
    if (null == elementName) {
      ret = true;
    } else if (elementName.isEmpty() || (' ' != elementName.charAt(0))) {
      if (elementName.length() <= 32) {
        Pattern pattern = Pattern.compile("[\\w\\s!#@$%&'()+-\\.=@\\[\\]^`\\{\\}~]*");
        Matcher matcher = pattern.matcher(elementName);
        if (matcher.matches()) {
          ret = true;
        }
      }
    }
    return ret;
  }

  /**
   * Any backend failure is logged and answered as false.
   */
  public static boolean isEmulationTypeGroup(RMIObjectCache rmiObj,
      byte ldevInfoIDEmulationVal, int ldevEmulationType) {
    boolean ret = false;

    final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
    // match the LDEV's emulation group against the e_typegroup data change
    // table
    try {
      if (e_TypeGroupData == null) {
        getETypeInfo(rmiObj);
      }

      // get the supported Emulation type List for this emulation group value
      Integer index = Integer.valueOf(Byte.toString(ldevInfoIDEmulationVal));

      ArrayList<String> supportedTypes = e_TypeGroupData.get(index);
      // get the String representation for the emulation type given
      String ldevEmulation = lookupEmulationType(ldevEmulationType);
      if ((null != supportedTypes) && supportedTypes.contains(ldevEmulation)) {
        ret = true;
      }
    } catch (RemoteException e) {
      logger.log(Level.SEVERE, "Exception getting data from back end:" + e, e);
    } catch (SANRmiException e) {
      logger.log(Level.SEVERE, "Exception getting data from back end:" + e, e
          .getErrMsgEn());
    } catch (GetRmiException e) {
      logger.log(Level.SEVERE, "Exception getting data from back end:" + e, e
          .getErrMsgEn());
    } catch (WBEMException e) {
      logger.log(Level.SEVERE, "Exception getting data from back end:" + e, e);
    }
    return ret;
  }

  /**
   * Is the FB4 value passed in FICON OPEN M device.
   * 
   * @param fb4 -
   * @return -
   */
  public static boolean isFICONDM(int fb4) {
    return ((0x4101 <= fb4) && (fb4 <= 0x4300));
  }

  /**
   * Check to see if the LDEV is allocated.
   * 
   * @param dn -
   * @return boolean
   */
  public static boolean isLDevAllocated(DeviceNumber dn) throws WBEMException {
    // A volume with flag other than 3 is allocated unless it is reserved. A flag 3 volume is
    // allocated when it has paths. When it has none and its LUSE element count is 0, the head LUSE
    // found for it decides.
    boolean ret = false;
    if (null != dn) {
      if (3 != dn.getVolumeFlag()) {
        ret = !dn.isReserved();
      } else if (dn.hasPaths()) {
        ret = true;
      } else if (dn.getSLUSEElmCount() == 0) {
        DeviceNumber headDN = DeviceNumber.findHeadLUSE(dn.getDNAsString(),
            RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber())
                .getRMIObject());
        if ((null != headDN) && (headDN.hasPaths())) {
          ret = true;
        }
      }
    }
    return ret;
  }

  /**
   * Default implementation of processing ReferenceInfo for an iterator -
   * regardless of if the calling association informs us that we should return
   * object paths instead of instances, the client has the final say.
   * 
   * @param isObjectPath -
   * @param refInfo -
   * @return is A ObjectPath
   */
  public static boolean isReturnIteratorForObjectPath(boolean isObjectPath,
      ReferenceInfo refInfo) {
    boolean ret;
    // The reference info, when present, overrides the association's own choice.
    if (null != refInfo) {
      ret = refInfo.isObjectPath();
    } else {
      ret = isObjectPath;
    }
    return ret;
  }

  /**
   * Compare the current FB4, PG and VDEV values with the ones to check; a value
   * to check of -1 is ignored.
   * 
   * @param pFB4ToCheck -
   * @param pPGToCheck -
   * @param pVdevToCheck -
   * @param pCurFB4 -
   * @param pCurPG -
   * @param pCurVdev -
   * @return 0 if the values match, otherwise 1 or -1
   */
  static final byte isSameValues(int pFB4ToCheck, int pPGToCheck,
      int pVdevToCheck, int pCurFB4, int pCurPG, int pCurVdev) {
    // FB4 is compared first, then PG, then VDEV, and a -1 to-check value skips that field. FB4 and
    // PG give 1 when the current value is larger and -1 when smaller. A VDEV mismatch always gives
    // -1. Example: to-check (2, -1, 7) against current (2, 9, 8) returns -1.
    byte ret = 0;
    if (pFB4ToCheck != -1) {
      if (pCurFB4 != pFB4ToCheck) {
        if (pCurFB4 > pFB4ToCheck) {
          ret = 1;
        } else {
          ret = -1;
        }
      }
    }
    if ((ret == 0) && (pPGToCheck != -1)) {
      if (pCurPG != pPGToCheck) {
        if (pCurPG > pPGToCheck) {
          ret = 1;
        } else {
          ret = -1;
        }
      }
    }
    if ((ret == 0) && (pVdevToCheck != -1)) {
      if (pCurVdev != pVdevToCheck) {
        ret = -1;
      }
    }

    return ret;
  }

  public static <E extends Serializable> ArrayList<E> iteratorToArrayList(
      CustomCloseableIterator<E> iter) {
    ArrayList<E> retList = new ArrayList<E>();
    if (null != iter) {
      while (iter.hasNext()) {
        E o = iter.next();
        retList.add(o);
      }
    }

    return retList;
  }

  /**
   * @param emulationTypeVal
   * @return the emulation type name, or "UNKNOWN"
   */
  public static String lookupEmulationType(int emulationTypeVal)
      throws RemoteException, GetRmiException, WBEMException {

    // Missing emulation codes are logged and reported as "UNKNOWN", never null.
    Hashtable<Integer, String> emulationHash = ProviderLibs
        .getSupportedEmulation(false);

    String ret = emulationHash.get(emulationTypeVal);
    if (ret == null) {
      mLogger.log(Level.WARNING,
          "Could not find emulation type, {0}, in data change table",
          new Object[] { emulationTypeVal });
      ret = "UNKNOWN";
    }

    return ret;
  }

  public static String[] lookupFibreAddressInfo(int port)
      throws RemoteException, GetRmiException, WBEMException {
    // A row like "AB (CD)" gives ["AB", "CD"]. The character just before '(' is dropped, and '('
    // must be past position 2 and before ')'. A missing or unparsable row leaves both entries
    // null.
    String[] ret = new String[2];
    Hashtable<Integer, String> fibreAddress = ProviderLibs
        .getFibreAddressInfo();
    // get the fibreaddress info for the port given
    String fibreAddressInfo = fibreAddress.get(port);
    if (null == fibreAddressInfo) {
      mLogger.log(
          Level.WARNING,
          "Could not find fibreaddess for port, {0}, in data change table",
          new Object[] { port });
    } else {
      // split off the value found between the parentheses
      int index = fibreAddressInfo.indexOf('(');
      int endIndex = fibreAddressInfo.indexOf(')');
      if ((index > 2) && (index < endIndex)) {
        ret[0] = fibreAddressInfo.substring(0, index - 1);
        ret[1] = fibreAddressInfo.substring(index + 1, endIndex);
      } else {
        mLogger
            .log(
                Level.WARNING,
                "cannot parse fibreAddress string returned from"
                    + "data change table: {0}",
                new Object[] { fibreAddressInfo });
      }
    }
    return ret;
  }

  public static void modifyElementName(CIMInstance currentInst,
      CIMInstance modifiedInst, AbstractBaseCommonObject obj, String user,
      String host, String affectedJobElement, String owningJobElement)
      throws WBEMException {

    // Rejects a change to any property other than ElementName before any job is submitted.
    CheckModifiedProperties(currentInst, modifiedInst, null,
        new String[] { "ElementName" }, null);
    String mElementName = (String) modifiedInst.getPropertyValue("ElementName");
    if (null == mElementName) {
      mElementName = "";
    }
    String cElementName = (String) currentInst.getPropertyValue("ElementName");
    if (null == cElementName) {
      cElementName = "";
    }
    // A change in letter case only is not treated as a rename.
    if (!mElementName.equalsIgnoreCase(cElementName)) {
      if (!ProviderLibs.isElementNameValid(mElementName)) {
        throw new WBEMException("Element name \"" + mElementName
            + "\" is not valid");
      }
      BaseInstrumentation bi = BaseInstrumentation
          .getInstrumentationInstance("com.elbelio.smi.instrumentation."
              + "StorageConfigurationServiceInstrumentation");
      RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
          obj.getSerialNumber()).getRMIObject();
      CIMObjectPath owningService;
      try {
        owningService = bi.generateObjectPath(currentInst.getObjectPath(),
            rmiObj);
      } catch (Exception e) {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED,
            "Error getting configuration service", null, e);
      }
      CreateModifyVolumeLabel cml = new CreateModifyVolumeLabel(user, host,
          owningService, mElementName, currentInst.getObjectPath(), obj,
          affectedJobElement, owningJobElement);
      // The rename runs as a job, and this call blocks until the job finishes.
      CIM_ConcreteJob job = cml.submitJob(false);
      job.setDescription("Modify ElementName for " + currentInst.getObjectPath());
      waitForJob(job);
    }
  }

  /**
   * Parse the int back end value into the value used in the SMI model. Logs
   * an error and returns 0 if the value is unknown.
   * 
   * @param pStatus
   *          -
   * @return the int value that relates to an OperationalStatus enum
   */
  private static int parseDKStatus(int pStatus) {
    // Maps backend status to CIM OperationalStatus: 1 gives 2 (OK), 2 gives 6 (Error), 3 gives 5
    // (Predictive Failure), 4 gives 4 (Stressed), 5 gives 11 (In Service). Unknown values are
    // logged and give 0.
    int ret;
    switch (pStatus) {
    case 1: {
      ret = 2;
      break;
    }
    case 2: {
      ret = 6;
      break;
    }
    case 3: {
      ret = 5;
      break;
    }
    case 4: {
      ret = 4;
      break;
    }
    case 5: {
      ret = 11;
      break;
    }
    default: {
      mLogger
          .log(Level.SEVERE, "Unknown DKStatus: {0}", new Object[] { pStatus });
      ret = 0;
      break;
    }
    }
    return ret;
  }

  public static String[] parseStorageCapabilitiesInstanceID(
      String instID) throws WBEMException {
    // Five tokens drop the first and then use four. Four tokens "a.b.c.d" give ["a.b", "c.d"],
    // three tokens "a.b.c" give ["a.b", "c"], and any other count gives [null, null].
    String[] ret = { null, null };
    if (null != instID) {
      StringTokenizer tokenizer = new StringTokenizer(instID, ".");
      int tokCount = tokenizer.countTokens();
      if (5 == tokCount) {
        tokenizer.nextToken();
        --tokCount;
      }
      if (4 == tokCount) {
        ret[0] = tokenizer.nextToken() + '.' + tokenizer.nextToken();
        ret[1] = tokenizer.nextToken() + '.' + tokenizer.nextToken();
      } else if (3 == tokCount) {
        ret[0] = tokenizer.nextToken() + '.' + tokenizer.nextToken();
        ret[1] = tokenizer.nextToken();
      }
    }
    return ret;
  }

  /**
   * Iterate over the list of iterators with the list of iterators. Empty each
   * iterator from the begining to the end and put that element into the
   * clientIter.
   * 
   * @param clientIter -
   * @param iterList -
   * @param isObjectPath -
   */
  public static void processMultipleIterators(
      CustomCloseableIterator<?> clientIter,
      List<CustomCloseableIterator<?>> iterList, boolean isObjectPath) {
    // Copies each source iterator in list order. The cast follows isObjectPath, so every source
    // must yield CIMObjectPath or CIMInstance to match it.
    for (CustomCloseableIterator<?> t : iterList) {
      try {
        while (t.hasNext()) {
          if (isObjectPath) {
            clientIter.add((CIMObjectPath) t.next());
          } else {
            clientIter.add((CIMInstance) t.next());
          }
        }
      } catch (Throwable e) {
        Throwable tr = e;
        WBEMException we = null;
        // Only the causes are searched, not the throwable itself. The first WBEMException found is
        // handed to the client, and anything else is wrapped as CIM_ERR_FAILED.
        while ((we == null) && (null != tr.getCause())) {
          tr = tr.getCause();
          if (WBEMException.class.isInstance(tr)) {
            we = (WBEMException) tr;
          }
        }
        if (null == we) {
          we = new WBEMException(WBEMException.CIM_ERR_FAILED,
              "Exception iterating results: " + tr, null, tr);
        }
        clientIter.setException(we);
        clientIter.close();
      }
    }
  }

  public static boolean shouldAdvertiseOnHM700(CIMInstance ci)
      throws WBEMException {
    boolean ret = true;
    String instID = (String) ci.getPropertyValue("InstanceID");
    // The InstanceID value is used as the profile name.
    ret = shouldAdvertiseOnHM700(instID);
    return ret;
  }

  public static boolean shouldAdvertiseOnHM700(CIMObjectPath op)
      throws WBEMException {
    boolean ret = true;
    CIMProperty<?> cvInstID = op.getKey("InstanceID");
    String instID = (null == cvInstID) ? null : (String) cvInstID.getValue();
    ret = shouldAdvertiseOnHM700(instID);
    return ret;
  }

  public static boolean shouldAdvertiseOnHM700(String profileName)
      throws WBEMException {
    // In embedded mode the embedded mapping decides. Otherwise this polls every 1.5 seconds until
    // at least one device exists, and the first device returned decides for all.
    boolean ret = true;
    RMIObjectMapping rmiObj;
    if (ProviderProperties.isEmbedded()) {
      rmiObj = RMIObjectMapping.getEmbeddedRMIObjectMapping();
    } else {
      Collection<RMIObjectMapping> devices = RMIObjectMapping
          .getAllRMIObjectMappings();
      while (devices.isEmpty()) {
        mLogger.warning("There are no managed devices, waiting...");
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
          mLogger.log(Level.FINE,
              "waiting for devices was interuppted - this is OK", e);
        }
      }
      rmiObj = devices.iterator().next();
    }
    if (RMIObjectMapping.VendorAndType.HITACHI_HM700 == rmiObj.getVendorAndType()) {
      // The profile name is everything before the last ':'. A name with no ':' becomes "" and is
      // never ignored.
      String name = ProviderLibs.getAllButEndString(profileName, ':');
      // binarySearch needs HM700profiles2Ignore to stay sorted. The match is exact and
      // case-sensitive.
      if (Arrays.binarySearch(HM700profiles2Ignore, name) >= 0) {
        ret = false;
      }
    }
    return ret;
  }

  /**
   * Sort a hashmap list.
   * 
   * @param map -
   */
  public static void sortHashMapList(AbstractMap<Integer, List<Integer>> map) {
    // Sorts each list in place. Null lists are left alone.
    Set<Integer> keys = map.keySet();
    for (Integer key : keys) {
      List<Integer> list2Sort = map.get(key);
      if (list2Sort != null) {
        Collections.sort(list2Sort);
      }
    }

  }

  /**
   * Convert a number of bytes to kilobytes: half the number of bytes (rounded
   * up) times 1024, divided by 1000.
   * 
   * @param numOfBytes -
   * @return -
   */
  public static final long toKBytes(long numOfBytes) {
    // Rounds the byte count up to an even number, halves it, then scales by 1024/1000. 1000 gives
    // 500 * 1024 / 1000 = 512, and 1001 gives 501 * 1024 / 1000 = 513. The multiply overflows long
    // once numOfBytes / 2 passes Long.MAX_VALUE / 1024.
    if ((numOfBytes % 2) == 0) {
      return ((1024 * (numOfBytes / 2)) / 1000);
    } else {
      return ((1024 * ((numOfBytes + 1) / 2)) / 1000);
    }
  }

  /**
   * Verify that varArgs stuff in the expected class array are in the var args.
   * Varargs are always packaged in an array. Simply do parameter number and
   * class checking while allowing null varargs.
   * 
   * @param expectedClz -
   * @param varArgs -
   * @param callerName -
   * @throws IllegalArgumentException -
   */
  public static void validateVARArgs(Class<?>[] expectedClz, Object[] varArgs,
      String callerName) throws IllegalArgumentException {
    // Extra trailing arguments are allowed. A null expected class skips that position, while a
    // non-null one requires a non-null instance.
    int numParams = expectedClz.length;
    if ((null != varArgs) && (varArgs.length >= expectedClz.length)) {
      for (int x = 0; x < numParams; ++x) {
        Class<?> clz = expectedClz[x];
        if ((null != clz)
            && ((null == varArgs[x]) || (!expectedClz[x]
                .isInstance(varArgs[x])))) {
          throw new IllegalArgumentException(callerName + " parameter "
              + (x + 1) + " expected a " + clz.getSimpleName()
              + " but got "
              + ((null != varArgs[x]) ? varArgs[x].getClass().getSimpleName()
                  : "null"));
        }
      }
    } else {
      throw new IllegalArgumentException(callerName + " expected to get "
          + numParams + " argument but got "
          + ((null != varArgs) ? varArgs.length : "null"));
    }
  }

  /**
   * Return a boolean showing if a UnsignedInteger16[] contains value.
   * 
   * @param uint16Array -
   * @param value -
   * @return -
   */
  public static final boolean valueExist(UnsignedInteger16[] uint16Array,
      int value) {
    // Null entries are skipped. value must fit 0 to 65535, or the UnsignedInteger16 constructor
    // throws.
    if (null != uint16Array) {
      for (UnsignedInteger16 uint16 : uint16Array) {
        if ((null != uint16) && (uint16.compareTo(new UnsignedInteger16(value)) == 0)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Wait for ConcreteJob to be complete.
   * 
   * @param job -
   * @throws WBEMException -
   */
  public static final void waitForJob(CIM_ConcreteJob job)
      throws WBEMException {
    // Polls every 5 seconds with no timeout, so the caller blocks until the job reaches state 7 or
    // 10.
    boolean done = false;
    while (!done) {
      CIM_ConcreteJob.JobState state = job.getJobState();
      UnsignedInteger16 stateVal = state.getValue();
      // 7 = Completed, 10 = Exception
      if ((stateVal.intValue() == 7) || (stateVal.intValue() == 10)) {
        done = true;
        // Check the job status to see if it was completed successfully
        boolean isJobComplete = false;
        boolean isNoError = false;
        UnsignedInteger16[] values = job.getOperationalStatus();
        for (UnsignedInteger16 value : values) {
          if (value.intValue() == 17) {
            isJobComplete = true;
          } else if (value.intValue() == 2) {
            isNoError = true;
          }
        }
        // Success needs both 17 (Completed) and 2 (OK) in OperationalStatus. A job in state 7
        // without both of them still throws.
        if (!isJobComplete || !isNoError) {
          throw new WBEMException("Operation failed, error: "
              + job.getErrorDescription());
        }
        mLogger.log(Level.INFO, "Job {0} completed Successfully",
            job.getInstanceID());
      } else {
        try {
          Thread.sleep(5 * 1000);
        } catch (InterruptedException ie) {
          mLogger.log(Level.FINEST, "waitForJob sleep interrupted - this is OK",
              ie);
        }
      }
    }
  }

  /**
   * Private to prevent instances of this class.
   */
  private ProviderLibs() {
  }

}
