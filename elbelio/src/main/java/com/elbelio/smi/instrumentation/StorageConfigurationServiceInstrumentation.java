/*
 * Serves the storage configuration service of a CIM provider: it describes one service instance
 * per managed storage system and carries out the service's extrinsic methods for creating and
 * deleting storage pools and volumes and for labelling volumes. Calls enter through invokeMethod,
 * which picks a handler by method name. Each handler reads its CIMArguments, validates them, then
 * either changes a chassis array group in place or builds a job object from the jobs package and
 * submits it. Results are uint32 codes from ProviderConstants, and pOutArgs[0] is the shared slot
 * for a returned Job path, Pool path or suggested Size. Failures are logged and, on most paths,
 * reported through SMISSecurityLib.auditOperationFailure with the auth service's user name and
 * host.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.jserver.soma.HitachiAuthService;
import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.elbelio.smi.jobs.AbstractJobImpl;
import com.elbelio.smi.jobs.CreateModifyNormalVolume;
import com.elbelio.smi.jobs.CreateModifyThinPool;
import com.elbelio.smi.jobs.CreateModifyThinVolume;
import com.elbelio.smi.jobs.CreateModifyVolumeLabel;
import com.elbelio.smi.jobs.DeleteThinPool;
import com.elbelio.smi.jobs.DeleteThinVolume;
import com.elbelio.smi.jobs.DeleteVolume;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * HITACHI_StorageConfigurationService instrumentation
 */
public class StorageConfigurationServiceInstrumentation extends BaseInstrumentation {

    /**
     * Upper bound on InExtents entries accepted by createOrModifyThinPool; with 129 entries the
     * request is refused with code five before any volume is looked up.
     */
    private static final int MAX_EXTENTS_ALLOWED_FOR_THIN_POOL = 128;

    /**
     * Argument names in this group are compared with equalsIgnoreCase against CIMArgument names,
     * so callers may use any letter case; in the argument loops a name that matches none of them
     * is skipped rather than rejected.
     */
    private static final String CAN_METHOD_ELEMENTNAME = "ElementName";
    private static final String CAN_METHOD_ELEMENTNAMES = "ElementNames";
    private static final String CAN_METHOD_ELEMENTCOUNT = "ElementCount";
    private static final String CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_ELEMENTTYPE = "ElementType";
    private static final String CAN_METHOD_GOAL = "Goal";
    private static final String CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_INPOOL = "InPool";
    private static final String CAN_METHOD_JOB = "Job";
    private static final String CAN_METHOD_SIZE = "Size";
    private static final String CAN_METHOD_THEELEMENT = "TheElement";
    private static final String CAN_CREATEORMODIFYDTORAGEPOOL_INPOOLS = "InPools";
    private static final String CAN_CREATEORMODIFYDTORAGEPOOL_INEXTENTS = "InExtents";
    private static final String CAN_METHOD_POOL = "Pool";
    /**
     * The public method names are matched case-insensitively in invokeMethod, and several are also
     * passed as the operation name when a failure is audited.
     */
    public static final String CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL = "createOrModifyElementFromStoragePool";
    public static final String CMN_CREATEORMODIFYSTORAGEPOOL = "createOrModifyStoragePool";
    public static final String CMN_CREATEELEMENTSFROMSTORAGEPOOL = "createElementsFromStoragePool";
    public static final String CMN_DELETESTORAGEPOOL = "deleteStoragePool";
    public static final String CMN_RETURNTOSTORAGEPOOL = "returnToStoragePool";
    public static final String CMN_CREATEORMODIFYVOLUMELABEL = "CreateOrModifyVolumeLabel";
    /**
     * Argument names read by createVolumeLabel.
     */
    private static final String CAN_TARGETVOLUME = "TargetVolume";
    private static final String CAN_LABEL = "Label";
    /**
     * Prefix for messages about a required argument that is absent; the argument's name is
     * appended to it.
     */
    private static final String ERROR_INVALID_ARG = "The input parameter can not be null: ";
    /**
     * A minimum of 8 Gigabytes is needed in order to successfully create a Thin Pool(s)
     */
    private static final long MIN_VOLUME_SIZE_ALLOWED_TO_CREATE_THIN_POOL = 8589934592L;

    /**
     * Turns InExtents paths into DeviceNumbers and checks them for use in a thin pool, returning
     * null on success or the first error message. Volumes already in pool2Expand count toward the
     * total size but are not added to dns; new volumes must pass isDNValid4ThinElement and are
     * appended to dns. Every existing component must appear, tracked by counting down from the
     * pool's LDEV count. Example: the pool holds A and B and the extents are A, B, C; the count
     * falls from 2 to 0, dns becomes [C], and the total is the sum of all three sizes.
     */
    private String convertInExtents2DeviceNumbers(CIMObjectPath[] inExtents, long[] sizeAndNumVols,
            ThinPool pool2Expand, ArrayList<DeviceNumber> dns, RMIObjectCache rmiObj) {
        String msg = null;
        long totSize = 0;
        CIMProperty<?> cpDevID;
        String strDevID;
        CIMObjectPath cop;
        Set<String> contained;
        int numExistingVolumes = 0;
        if (pool2Expand != null) {
            contained = pool2Expand.getContainingLDEVs();
            numExistingVolumes = contained.size();
        } else {
            // A new pool has no component volumes, so every extent is treated as new and the
            // existing-volume count stays at zero.
            contained = Collections.emptySet();
        }
        // The loop stops at the first extent that produces a message; later extents are not
        // examined, so dns holds only the extents accepted before the failure.
        for (int idx = 0; idx < inExtents.length && msg == null; idx++) { //create 1 DeviceNumber for each objectpath
            cop = inExtents[idx];
            // The lookup key is DeviceID; a path without it, or with a null value, stops
            // conversion with a message.
            cpDevID = cop.getKey("DeviceID");
            if (cpDevID != null) {
                strDevID = (String) cpDevID.getValue();
                if (strDevID != null) {
                    try {
                        DeviceNumber dn = null;
                        dn = DeviceNumber.find(strDevID, rmiObj);
                        if (dn != null) {
                            if (dn.isOpenVolume()) {
                                if (contained.contains(strDevID)) {
                                    // Byte size is block count times block size; for example
                                    // 2,097,152 blocks of 512 bytes give 1,073,741,824 bytes.
                                    totSize += (dn.getNumOfBlocks().longValue() * dn.getBlockSize().longValue());
                                    // Each existing component seen lowers the count, and the check
                                    // after the loop needs it to land on exactly zero.
                                    numExistingVolumes--;
                                } else {
                                    msg = isDNValid4ThinElement(dn);
                                    if (msg == null) {
                                        totSize += (dn.getNumOfBlocks().longValue() * dn.getBlockSize().longValue());
                                        dns.add(dn);
                                    }
                                }
                            } else {
                                msg = "DeviceNumber: " + strDevID + ", is not an open volume";
                            }
                        } else {
                            msg = "DeviceNumber.find(" + strDevID + ") failed to find object";
                        }
                    } catch (WBEMException we) {
                        msg = "DeviceNumber.find(" + strDevID + ") received exception: " + we;
                    }
                } else {
                    msg = "The InstanceID of InExtents[" + idx + "] is null: " + cop;
                }
            } else {
                msg = "InExtents[" + idx + "] does not have a "
                        + "InstanceID"
                        + " key: " + cop;
            }
        }
        // Runs only when every extent was accepted, so a lookup or validation error takes
        // precedence over the missing-component message.
        if (msg == null && numExistingVolumes != 0) {
            msg = "Not all component Volumes( " + contained.toString() + ") were passed in as an "
                    + "InExtents" + ", " + "all component parts of the pool must be provided along with"
                    + " the StorageVolumes that will be used to expand the pool";
            if (sizeAndNumVols != null && sizeAndNumVols.length > 1) {
                sizeAndNumVols[1] = 1;
            }
        }
        // createOrModifyThinPool reads slot 0 as the extents' byte total only when the returned
        // message is null.
        if (sizeAndNumVols != null && sizeAndNumVols.length > 0) {
            sizeAndNumVols[0] = totSize;
            if (sizeAndNumVols.length > 1) {
                sizeAndNumVols[1] = 0;
            }
        }
        return msg;
    }

    /**
     * Creates a normal pool by revealing a hidden chassis array group rather than building
     * storage. The first group taken that fails isAouVol, isExternalVol, isFICONDMVol and
     * isVisible and has enough free space is passed to createStoragePoolArg, which makes it
     * visible. On success pOutArgs[0] holds the new Pool path, pOutArgs[1] the group's whole free
     * size, and the result is zero, so the output array needs at least two slots. Any other result
     * is logged and audited.
     */
    private UnsignedInteger32 createNormalPool(RMIObjectMapping device, CIMObjectPath goal, UnsignedInteger64 size,
            CIMObjectPath inPool, CIMArgument<?>[] pOutArgs) throws WBEMException {
        UnsignedInteger32 ret = null;
        String msg = null;
        // An absent InPools path is refused with five before any group is fetched.
        if (inPool == null) {
            msg = "InPools must be specified for normal pools";
            ret = ProviderConstants.UINT32_FIVE;
        } else if (size != null) {
            CommonClassAsList<ChassisArrayGroup> callback = new CommonClassAsList<ChassisArrayGroup>();
            // Collects the device's chassis array groups into the callback's list, which the loop
            // then drains from the head with poll until a group fits or the list is empty.
            ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, false);
            LinkedList<ChassisArrayGroup> cags = callback.getReturnValue();
            callback = null;
            for (ChassisArrayGroup cag = cags.poll(); cag != null; cag = cags.poll()) { //try to find a CAG that can fulfill this request
                if (!cag.isAouVol() && !cag.isExternalVol() && !cag.isFICONDMVol() && !cag.isVisible()) { //we need normal volume
                    mLogger.info("Found a hidden cag: " + cag.getChassisArrayID());
                    UnsignedInteger64 blocks = cag.getTotalNumFreeBlocks();
                    UnsignedInteger64 blockSize = cag.getBlockSize();
                    // Free size is free blocks times block size; with 4,000,000 free blocks of 512
                    // bytes, availSize is 2,048,000,000 and a requested Size of 1,000,000,000
                    // fits.
                    long availSize = blocks.longValue() * blockSize.longValue();
                    if (size.longValue() <= availSize) {
                        CIMArgument<CIMObjectPath> retArg = createStoragePoolArg(goal, cag, inPool);
                        if (retArg != null) {
                            pOutArgs[0] = retArg;
                            // The reported Size is the group's whole free capacity, not the
                            // requested size, so in the example above the caller gets back
                            // 2,048,000,000.
                            pOutArgs[1] = new CIMArgument<UnsignedInteger64>("Size",
                                    CIMDataType.UINT64_T,
                                    new UnsignedInteger64(BigInteger.valueOf(availSize)));
                            ret = ProviderConstants.UINT32_ZED;
                            break;
                        }
                        // A group that fits but fails the goal check ends the search with five;
                        // the remaining groups are not tried.
                        ret = ProviderConstants.UINT32_FIVE;
                        break;
                    }
                    // A group that is too small is skipped and the search continues with the next
                    // one.
                    mLogger.info("CAG does not have enough space: " + availSize + " client wanted: " + size);
                }
            }
            cags = null;
        } else {
            mLogger.severe("Size must be specified for normal pools");
            ret = ProviderConstants.UINT32_FIVE;
        }

        // A null result means the groups ran out without a match, including an empty list, which
        // is reported with its own code 0x1001 and message.
        if (ret == null || ret.intValue() != ProviderConstants.UINT32_ZED.intValue()) {
            if (ret == null) {
                msg = "Unable to locate pool that can fulfill requested size: " + size;
                ret = new UnsignedInteger32(0x1001);
            }
            String logMsg = msg != null ? msg : "An unknown failure occurred.";
            mLogger.severe(logMsg);
            SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                    StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL, logMsg, null);
        }
        return ret;
    }

    /**
     * Parses each string into a CIMObjectPath and returns null as soon as one has no keys or, when
     * requiredName is non-null, a class name other than requiredName ignoring case. Setting ret to
     * null also ends the loop through its condition. An empty input array yields an empty result,
     * not null. Example: two strings where the second names another class give a logged error and
     * a null result.
     */
    private CIMObjectPath[] createObjectPathArrayFromStringArray(String[] strArray, String requiredName)
            throws WBEMException {
        CIMObjectPath[] ret = new CIMObjectPath[strArray.length];

        for (int idx = 0; idx < strArray.length && ret != null; idx++) {
            ret[idx] = new CIMObjectPath(strArray[idx]);
            if (ret[idx].getKeys() == null || ret[idx].getKeys().length == 0) {
                mLogger.severe("Created objectpath is invalid, must have keys: "
                        + strArray[idx] + " = " + ret[idx]);
                ret = null;
            } else if (requiredName != null && !requiredName.equalsIgnoreCase(ret[idx].getObjectName())) {
                mLogger.severe("Created objectpath must be an array of " + requiredName + " but index "
                        + idx + " of the array is a \"" + ret[idx].getObjectName() + "\", Created objectPath: \""
                        + ret[idx] + "\"");
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Validates a thin pool create or expand request, gathers the extents through
     * convertInExtents2DeviceNumbers, checks Size against their total and submits a
     * CreateModifyThinPool job, returning UINT32_4096 with the Job path in pOutArgs[0]. A non-null
     * pool selects expansion of that existing ThinPool; a null pool creates a new pool from the
     * extents alone. Validation failures give five or UINT32_4097, and a job that cannot be
     * submitted gives four. Results other than zero and 0x1000 are logged and audited.
     */
    private UnsignedInteger32 createOrModifyThinPool(CIMObjectPath pOwningSrvc, CIMObjectPath goal, UnsignedInteger64 size,
            CIMObjectPath[] inExtents, CIMObjectPath pool, String elementName, CIMArgument<?>[] pOutArgs)
            throws WBEMException {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOwningSrvc, "SystemName");
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        String msg = null;
        ThinPool pool2Expand = null;
        short poolID = -1;

        // Between one and MAX_EXTENTS_ALLOWED_FOR_THIN_POOL extents are accepted; a null or empty
        // InExtents gives five.
        if (inExtents != null && inExtents.length >= 1) {
            if (inExtents.length > MAX_EXTENTS_ALLOWED_FOR_THIN_POOL) {
                msg = "InExtents - Too many extents specified max is: "
                        + MAX_EXTENTS_ALLOWED_FOR_THIN_POOL
                        + ", number of extents passed in:" + inExtents.length;
                ret = ProviderConstants.UINT32_FIVE;
            }
        } else {
            msg = "InExtents must be specified for thin pools";
            ret = ProviderConstants.UINT32_FIVE;
        }
        if (pool != null) {
            mLogger.info("Attempting to expand ThinPool: " + pool);
            pool2Expand = ProviderLibs.getThinPool(pool);
            if (null == pool2Expand) {
                mLogger.severe("Could not find ThinPool: " + pool);
                ret = ProviderConstants.UINT32_FIVE;
            } else if (inExtents.length <= pool2Expand.getContainingLDEVs().size()) {
                msg = "InExtents must contain existing component StorageVolumes of the " 
                        + "StoragePool and additional references to normal StorageVolumes" 
                        + " which will be used to expand the pool.";
                ret = ProviderConstants.UINT32_4097;
            }
        }

        // The lookup and job steps run only when no check above changed ret from zero.
        if (ret.intValue() == 0) {

            RMIObjectCache rmiObj = device.getRMIObject();
            ArrayList<DeviceNumber> dns = new ArrayList<DeviceNumber>(inExtents.length);

            // Slot 0 receives the byte total of the extents for the size check below.
            long[] volSizeandExtents = new long[2]; //contains total size of the extents and an extra status value
            msg = convertInExtents2DeviceNumbers(inExtents, volSizeandExtents, pool2Expand, dns, rmiObj);
            if (null == msg) {

                // A null Size skips the comparison; otherwise Size must not exceed the extents'
                // total, and on failure pOutArgs[0] already holds that total as a Size hint.
                if (isSizeValid(volSizeandExtents[0], size, pOutArgs) == 0) { //valid size so create a CreateModifyThinPoolAction
                    // create thin pool impl
                    if (null == elementName && null != pool2Expand) {
                        PoolNickname nick = PoolNickname.find(rmiObj, pool2Expand.getPoolID());
                        if (nick != null) {
                            elementName = nick.getNickname();
                        }
                    }

                    final CreateModifyThinPool cmTP =
                            new CreateModifyThinPool(device.getSerialNumber(), HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                            pOwningSrvc, dns, pool2Expand, elementName);
                    // A null job from submitJob is treated as a failed submission and yields four.
                    CIM_ConcreteJob job = cmTP.submitJob();
                    if (job != null) {
                        mLogger.log(Level.INFO, "Job created: {0}, params: {1}", new Object[]{
                            job.getInstanceID(), cmTP.toString()
                        });
                        // The Job path is built relative to the owning service's path.
                        final CIMObjectPath coPath = job.getCIMObjectPath(pOwningSrvc);
                        pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                                new CIMDataType("CIM_ConcreteJob"),
                                coPath);
                        ret = ProviderConstants.UINT32_4096;
                    } else {
                        ret = ProviderConstants.UINT32_FOUR;
                    }
                } else {
                    ret = ProviderConstants.UINT32_4097;
                }
            } else {
                if (volSizeandExtents[1] > 0) {
                    ret = ProviderConstants.UINT32_4096;
                } else {
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }

        }

        if (ret.intValue() == ProviderConstants.UINT32_ZED.intValue()) {

            long poolSize = 0;

            if (null == pool2Expand) {
                pool2Expand = ThinPool.find(device.getRMIObject(), (short) -1, ThinPool.ThinPoolType.AOU);
            }
            if (pool2Expand != null) {
                poolSize = pool2Expand.getPoolCapaAsBytes();
            } else {
                mLogger.severe("Could not find pool with ID: -1");
            }
            pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T,
                    new UnsignedInteger64(BigInteger.valueOf(poolSize)));


        } else if (ret.intValue() != 0x1000) {
            // Reached for any result other than zero and 0x1000; a null msg is replaced by generic
            // text before it is logged and audited.
            String logMsg = msg != null ? msg : "An unknown failure occurred.";
            mLogger.severe(logMsg);
            SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                    StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL, logMsg, null);
        }
        return ret;

    }

    /**
     * Checks the goal setting against the chassis array group and, when it matches, marks the
     * group visible and asks the storage pool instrumentation for the group's pool path, returned
     * as a Pool argument. A goal that does not match yields null and leaves the group untouched.
     * Any exception, a WBEMException included, is rethrown as a WBEMException with CIM_ERR_FAILED.
     */
    private CIMArgument<CIMObjectPath> createStoragePoolArg(CIMObjectPath goal, ChassisArrayGroup cag, CIMObjectPath inPool)
            throws WBEMException {
        CIMArgument<CIMObjectPath> ret = null;
        try {
            if (ProviderLibs.checkSettingGoal(goal, cag, mHandle)) {

                //now create InPools entry
                mLogger.info("CAG " + cag.getChassisArrayID() + " made visible");
                // Visibility is set before the pool path is generated, so an exception from the
                // path step leaves the group visible.
                cag.setVisible(true);

                // The storage pool instrumentation is fetched by its fully qualified class name,
                // so renaming that class breaks this lookup.
                final BaseInstrumentation inst = BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.StoragePoolInstrumentation");
                final CIMObjectPath outPool = inst.generateObjectPath(inPool, cag);
                ret = new CIMArgument<CIMObjectPath>("Pool",
                        new CIMDataType("HITACHI_StoragePool"),
                        outPool);
            }
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting pool objectpath: " + e, null, e);

        }

        return ret;
    }

    /**
     * Shared by both volume-creation methods: validates the element type and pool, finds a chassis
     * array group or ThinPool, checks the goal and the size, then submits one job carrying
     * elementNames. Argument errors are thrown as IllegalArgumentException, which both callers
     * turn into five. A submitted job gives UINT32_4096 with the Job path in pOutArgs[0]; negative
     * results of isSizeValid map to five, UINT32_4097, four or, for any other value, two.
     */
    private UnsignedInteger32 createStorageVolumes(CIMObjectPath pOwningSrvc, CIMObjectPath pInPool,
            UnsignedInteger16 pElementType, UnsignedInteger64 size,
            String[] elementNames, CIMObjectPath pGoal,
            CIMArgument<?>[] pOutArgs)
            throws WBEMException, IllegalArgumentException {
        UnsignedInteger32 ret;
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOwningSrvc, "SystemName");
        String errMsg = null;
        //check element type
        if (pElementType == null) {
            // ElementType must be present and equal to 2 or 5; anything else is refused here
            // before the pool is looked up.
            errMsg = ERROR_INVALID_ARG + CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_ELEMENTTYPE;
        } else if (pElementType.intValue() != 2 && pElementType.intValue() != 5) {
            errMsg = String.format("%s parameter can only be 2 or 5, passed in was %d",
                    CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_ELEMENTTYPE, pElementType.intValue());
        }

        boolean thin = false;
        //check objectpath
        if (null == errMsg && !pInPool.getObjectName().equalsIgnoreCase("HITACHI_StoragePool")) {
            if (!pInPool.getObjectName().equalsIgnoreCase("HITACHI_ThinProvisioningPool")) {
                errMsg = String.format("%s must be of type %s or %s but a %s was passed in",
                        CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_INPOOL,
                        "HITACHI_StoragePool", "HITACHI_ThinProvisioningPool",
                        pInPool.getObjectName());
            } else {
                thin = true;
            }
        }
        if (null != errMsg) {
            throw new IllegalArgumentException(errMsg);
        }
        ret = ProviderConstants.UINT32_ZED;
        ChassisArrayGroup cag = null;
        ThinPool tp = null;
        if (!thin) { //find pool, should be a CAG

            cag = getCAG(device, pInPool);
            if (cag != null) {

                // The group must not be external, must have an Fb4 value of at most 44, must pass
                // isContainedDNsOpenVolume and must be visible; the first rule broken becomes the
                // thrown message.
                if (cag.isExternalVol()) {
                    errMsg = String.format("pInPool(%s) references an external pool which is not allowed", pInPool);
                } else if (cag.getFb4() > 44) {
                    errMsg = String.format("pInPool(%s) has a Chassis ID (Fb4) of %d which is not valid (must be between 1 & 44)",
                            pInPool, cag.getFb4());
                } else if (!cag.isContainedDNsOpenVolume()) {
                    errMsg = String.format("%s is not an OPEN pool", pInPool);
                } else if (!cag.isVisible()) {
                    errMsg = String.format("%s is not visable (e.g. it was deleted)", pInPool);
                }
                if (null != errMsg) {
                    throw new IllegalArgumentException(errMsg);
                }


            }

        } else {
            tp = ProviderLibs.getThinPool(pInPool);
        }

        // Either lookup returning null, including getCAG when the InstanceID key is missing, ends
        // here with an audited five.
        if (cag == null && tp == null) {
            if (ret.intValue() == ProviderConstants.UINT32_ZED.intValue()) {
                String msg = "Unable to find pool: " + pInPool;
                mLogger.severe(msg);
                SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                        CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL, msg, null);
                ret = ProviderConstants.UINT32_FIVE;
            }
        } else {

            // A Goal, when given, must match the pool through ProviderLibs.checkSettingGoal; a
            // mismatch gives five without an audit entry.
            if (pGoal != null) {//check that goal matches
                if (!thin) {
                    if (!ProviderLibs.checkSettingGoal(pGoal, cag, mHandle)) {
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                } else {
                    if (!ProviderLibs.checkSettingGoal(pGoal, tp, mHandle)) {
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
            }
            if (ret.intValue() == ProviderConstants.UINT32_ZED.intValue()) {
                //check size - new size must be <= cag.getCapacity()
                int emulationTypeVal;
                if (!thin) {
                    // For a normal pool the size check multiplies Size by the number of names, so
                    // three names at 1 GiB each need 3 GiB in the group's largest free area; a
                    // thin pool is checked against fixed limits.
                    emulationTypeVal = isSizeValid(cag, size, elementNames.length, pOutArgs);
                } else {
                    emulationTypeVal = isSizeValid(tp, size, pOutArgs);
                }
                // A non-negative value is the emulation type, which is passed on to the job.
                if (emulationTypeVal >= 0) { //create a Create or modify volume action
                    AbstractJobImpl action;
                    if (thin) {
                        action = new CreateModifyThinVolume(
                                HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                                pOwningSrvc, tp, size.longValue(), emulationTypeVal, elementNames);
                    } else {
                        action = new CreateModifyNormalVolume(
                                HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                                pOwningSrvc, pInPool, cag, size.longValue(),
                                emulationTypeVal, elementNames);
                    }
                    CIM_ConcreteJob job = action.submitJob();
                    if (job != null) {
                        mLogger.log(Level.INFO, "Job created: {0}, params: {1}", new Object[]{
                            job.getInstanceID(), action.toString()
                        });
                        // Unlike thin pool creation, the Job path here is built relative to the
                        // InPool path.
                        final CIMObjectPath coPath = job.getCIMObjectPath(pInPool);
                        pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                                new CIMDataType("CIM_ConcreteJob"),
                                coPath);
                        ret = ProviderConstants.UINT32_4096;
                    } else {
                        ret = ProviderConstants.UINT32_FOUR;
                    }

                } else {
                    // The three mapped codes are the ones the isSizeValid overloads produce; any
                    // other negative value is logged as unknown and gives two.
                    switch (emulationTypeVal) {
                        case -5:
                            ret = ProviderConstants.UINT32_FIVE;
                            break;
                        case -4097:
                            ret = ProviderConstants.UINT32_4097;
                            break;
                        case -4:
                            ret = ProviderConstants.UINT32_FOUR;
                            break;
                        default:
                            ret = ProviderConstants.UINT32_TWO;
                            mLogger.log(Level.SEVERE, "isSizeValid returned an unknown value: {0}",
                                    emulationTypeVal);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads TargetVolume and Label, finds the volume's DeviceNumber by its DeviceID key and
     * submits a CreateModifyVolumeLabel job, giving UINT32_4096 and the Job path in pOutArgs[0].
     * If either argument is missing and no bad label was seen, the initial two is returned
     * unchanged. A null or invalid label, a volume path without a usable DeviceID, or one that
     * matches no DeviceNumber returns five; a lookup exception or an unsubmitted job gives four.
     */
    private Object createVolumeLabel(CIMObjectPath pService, CIMArgument<?>[] pInArgs,
            CIMArgument<?>[] pOutArgs) throws WBEMException {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pService, "SystemName");
        Object ret = ProviderConstants.UINT32_TWO;
        String label = null;
        CIMObjectPath volume = null;

        //get input parameters
        for (CIMArgument<?> arg : pInArgs) {
            if (CAN_TARGETVOLUME.equalsIgnoreCase(arg.getName())) {
                volume = (CIMObjectPath) arg.getValue();
            } else if (CAN_LABEL.equalsIgnoreCase(arg.getName())) {
                label = (String) arg.getValue();
                // A null or invalid Label sets five and leaves label null, so the block below is
                // skipped and five is returned.
                if (null == label) {
                    mLogger.log(Level.WARNING,
                            "{0} label can not be null", CMN_CREATEORMODIFYVOLUMELABEL);
                    ret = ProviderConstants.UINT32_FIVE;
                } else if (!ProviderLibs.isElementNameValid(label)) {
                    mLogger.log(Level.WARNING,
                            "{0} label is invalid, label: {1}",
                            new Object[]{CMN_CREATEORMODIFYVOLUMELABEL, label});
                    ret = ProviderConstants.UINT32_FIVE;
                    label = null;
                }
            }
        }

        // Work starts only once both arguments are known, so their order in pInArgs does not
        // matter.
        if (label != null && volume != null) {
            if (ProviderLibs.isElementNameValid(label)) {
                final CIMProperty<?> cpDevID = volume.getKey("DeviceID");
                if (cpDevID != null) {
                    final String strDevID = (String) cpDevID.getValue();
                    if (strDevID != null) {
                        try {
                            DeviceNumber dn = null;
                            final RMIObjectCache rmiObj = device.getRMIObject();
                            dn = DeviceNumber.find(strDevID, rmiObj);
                            if (dn != null) {
                                final CreateModifyVolumeLabel cvl =
                                        new CreateModifyVolumeLabel(HitachiAuthService.getUserName(),
                                        HitachiAuthService.getHost(), pService, dn, label, volume);
                                final CIM_ConcreteJob job = cvl.submitJob();
                                if (job != null) {
                                    mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
                                            new Object[]{job.getInstanceID(), cvl.toString()});
                                    pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                                            new CIMDataType("CIM_ConcreteJob"),
                                            job.getCIMObjectPath(volume));
                                    ret = ProviderConstants.UINT32_4096; //Method Parameters Checked
                                } else {
                                    mLogger.severe("Failed to create job to to set label (" + label
                                            + ") for Volume " + dn.getDNAsString());
                                    ret = ProviderConstants.UINT32_FOUR; //Failed
                                }
                            } else {
                                mLogger.info("DeviceNumber.find(" + strDevID + ") failed to find object");
                                ret = ProviderConstants.UINT32_FIVE;
                            }
                        } catch (WBEMException we) {
                            mLogger.log(Level.INFO, "DeviceNumber.find(" + strDevID + ") received exception: " + we, we);
                            ret = ProviderConstants.UINT32_FOUR; //failed
                        }
                    } else {
                        mLogger.info("CreateOrModifyVolumeLabel invalid param. TargetVolume has invalid DeviceID: " + volume);
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                } else { //invalid parameter
                    mLogger.info("CreateOrModifyVolumeLabel invalid param. Label: " + label + " "
                            + CAN_TARGETVOLUME + ": " + volume);
                    ret = ProviderConstants.UINT32_FIVE;
                }
            } else {
                mLogger.info("Passed in label is not valid, must be alpha-numeric, label: " + label);
                ret = ProviderConstants.UINT32_FIVE;
            }

        }
        return ret;
    }

    /**
     * Deletes a normal pool by hiding its chassis array group, done at once with no job: zero when
     * the group holds no DeviceNumbers, six otherwise. err[0], when the array has a slot, receives
     * the message, which is null on success.
     */
    private UnsignedInteger32 deletePool(ChassisArrayGroup cag, CIMObjectPath opPool,
            CIMArgument<?>[] pOutArgs, String[] err) throws WBEMException {
        String msg = null;
        UnsignedInteger32 ret;
        if (cag.getContainedDNs().size() == 0) {
            cag.setVisible(false);
            mLogger.info("Marking storage pool(" + opPool + ") as hidden");
            ret = ProviderConstants.UINT32_ZED;
        } else {
            msg = opPool + " has existing volumes, can not delete.";
            ret = ProviderConstants.UINT32_SIX;
        }
        if (err != null && err.length > 0) {
            err[0] = msg;

        }
        return ret;
    }

    /**
     * Deletes a thin pool by submitting a DeleteThinPool job when the pool contains no AOU
     * volumes, returning UINT32_4096 with the Job path in pOutArgs[0]; a pool that still holds
     * volumes gives six and a message in err[0]. The device is found through the pool's serial
     * number rather than the service path. WBEMExceptions pass through unchanged; any other
     * throwable becomes a CIM_ERR_FAILED WBEMException, using the English message of a
     * SANRmiException when that is the cause.
     */
    private UnsignedInteger32 deletePool(CIMObjectPath pOp, ThinPool tp, CIMObjectPath opPool,
            CIMArgument<?>[] pOutArgs, String[] err) throws WBEMException {
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        String msg = null;
        try {
            final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
            final RMIObjectCache rmiObj = device.getRMIObject();
            CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
            // Collects the AOU volumes in this pool; an empty list is the only case in which
            // deletion goes ahead.
            DeviceNumber.getDNs(rmiObj, callback, tp.getPoolID(), false, VolumeTypeEnum.AOUVOL);
            LinkedList<DeviceNumber> dns = callback.getReturnValue();
            callback = null;
            if (dns.size() < 1) { //create action to delete thin pool
                final DeleteThinPool dtp = new DeleteThinPool(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                        pOp, tp);
                final CIM_ConcreteJob job = dtp.submitJob();
                if (job != null) {
                    mLogger.log(Level.INFO, "Job created: {0}, params: {1}", new Object[]{
                        job.getInstanceID(), dtp.toString()
                    });
                    // The Job path is built relative to the service path pOp.
                    pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                            new CIMDataType("CIM_ConcreteJob"),
                            job.getCIMObjectPath(pOp));

                    ret = ProviderConstants.UINT32_4096; //Method Parameters Checked
                } else {
                    mLogger.severe("Failed to create job to to delete ThinPool.");
                    ret = ProviderConstants.UINT32_FOUR; //Failed
                }
            } else {
                ret = ProviderConstants.UINT32_SIX;
                final StringBuilder msgBlder = new StringBuilder("Can not delete ThinPool(");
                msgBlder.append(tp.getPoolID());
                msgBlder.append(") because it contains volumes");
                msg = msgBlder.toString();
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            msg = " Exception occurred during thin pool deletion: ";
            if (t instanceof SANRmiException) {
                msg = msg.concat(((SANRmiException) t).getErrMsgEn());
            } else {
                msg = msg.concat(t.toString());
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, t);
        }
        // On the job path msg is still null, so err[0] is left as the caller set it; the caller
        // here passes a fresh array, so it stays null.
        if (msg != null && err != null && err.length > 0) {
            err[0] = msg;

        }
        return ret;
    }

    /**
     * Emits one service entry for each managed device matching op and expectedValues: a reference
     * when refInfo is given, else an object path or a full instance. On failure the exception is
     * stored on iter and iter is closed before the exception is rethrown, with non-WBEM throwables
     * wrapped as CIM_ERR_FAILED; on success iter is marked done.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
        //generate objectpaths/instances to return
        try {
            for (RMIObjectMapping device : devices) {
                // refInfo takes precedence over isObjectPath, and each form passes the device's
                // RMIObjectCache as the single vararg that generateObjectPath expects.
                if (null != refInfo) {
                    refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));

                } else if (isObjectPath) { //return just the objectpath
                    iter.add(generateObjectPath(op, device.getRMIObject()));
                } else { //return the instance
                    iter.add(generateInstance(op, localOnly, includeClassOrigin,
                            propertyList, device.getRMIObject()));
                }
            }

        } catch (WBEMException we) {
            // Storing the exception lets the iterator's consumer see the error, and closing it
            // ends the stream before the exception propagates.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Handles createElementsFromStoragePool: reads ElementNames, ElementCount, ElementType, Goal,
     * Size and InPool, checks the count and names, and hands everything to createStorageVolumes.
     * Without ElementNames it builds an array of ElementCount null names, so ElementCount 3 yields
     * a three-slot array and the size check covers 3 × Size. An IllegalArgumentException from
     * createStorageVolumes becomes five.
     */
    private Object extrinsic_createElementsFromStoragePool(CIMObjectPath pOwningSrvc,
            CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException {
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        String[] elementNames = null;
        CIMObjectPath goal = null;
        UnsignedInteger64 size = null;
        CIMObjectPath inPool = null;
        UnsignedInteger16 elementType = null;
        long elementCount = -1;

        for (CIMArgument<?> arg : pInArgs) {
            if (CAN_METHOD_ELEMENTNAMES.equalsIgnoreCase(arg.getName())) {
                elementNames = (String[]) arg.getValue();
            } else if (CAN_METHOD_ELEMENTCOUNT.equalsIgnoreCase(arg.getName())) {
                final UnsignedInteger64 u64 = (UnsignedInteger64) arg.getValue();
                if (null != u64) {
                    elementCount = u64.longValue();
                    // Accepted counts run from 1 to 63232 inclusive; 0 or 63233 gives five, as
                    // does a null value.
                    if (elementCount < 1 || elementCount > 63232) {
                        mLogger.log(Level.WARNING, "{0}is {1} it must be greater then 1 but less then 63232",
                                new Object[]{CAN_METHOD_ELEMENTCOUNT, elementCount});
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                } else {
                    mLogger.log(Level.WARNING, "{0} must have a value", CAN_METHOD_ELEMENTCOUNT);
                    ret = ProviderConstants.UINT32_FIVE;
                }
            } else if (CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_ELEMENTTYPE.equalsIgnoreCase(arg.getName())) {
                elementType = (UnsignedInteger16) arg.getValue();
            } else if (CAN_METHOD_GOAL.equalsIgnoreCase(arg.getName())) {
                goal = (CIMObjectPath) arg.getValue();
            } else if (CAN_METHOD_SIZE.equalsIgnoreCase(arg.getName())) {
                size = (UnsignedInteger64) arg.getValue();
            } else if (CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_INPOOL.equalsIgnoreCase(arg.getName())) {
                inPool = (CIMObjectPath) arg.getValue();
            }
            // The first bad ElementCount stops the loop, so arguments after it are not read; ret
            // only ever holds shared ProviderConstants objects here, which is why the identity
            // test with != is enough.
            if (ProviderConstants.UINT32_ZED != ret) {
                break;
            }
        }

        // When ElementNames is given, its length must equal ElementCount. An absent ElementCount
        // (-1) therefore always fails this check. Every name is checked, so all invalid names are
        // logged before 5 is returned. Without ElementNames, ElementCount unnamed volumes are
        // created, so ElementCount is then required.
        if (ret == ProviderConstants.UINT32_ZED && null != elementNames) {
            if (elementCount == elementNames.length) {
                for (String elementName : elementNames) {
                    if (!ProviderLibs.isElementNameValid(elementName)) {
                        mLogger.log(Level.WARNING, "Element name is invalid: {0}", elementName);
                        ret = ProviderConstants.UINT32_FIVE;
                    }
                }
            } else {
                mLogger.log(Level.WARNING,
                        "{0} is {1}, however {2} {3} where provided, these must match",
                        new Object[]{CAN_METHOD_ELEMENTCOUNT, elementCount,
                            elementNames.length, CAN_METHOD_ELEMENTNAMES});
                ret = ProviderConstants.UINT32_FIVE;
            }
        } else if (ret == ProviderConstants.UINT32_ZED && elementCount == -1) {
            mLogger.log(Level.WARNING, ERROR_INVALID_ARG + CAN_METHOD_ELEMENTCOUNT);
            ret = ProviderConstants.UINT32_FIVE;
        } else if (ret == ProviderConstants.UINT32_ZED) {
            // The int cast stays in range because the count was limited to 63232 above.
            elementNames = new String[(int) elementCount];
        }

        if (ret == ProviderConstants.UINT32_ZED) {
            try {
                ret = createStorageVolumes(pOwningSrvc, inPool, elementType, size, elementNames, goal, pOutArgs);
            } catch (IllegalArgumentException iae) {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.log(Level.SEVERE, iae.getMessage());
            }
        }
        return ret;
    }

    /**
     * Handles createOrModifyElementFromStoragePool for creation only: Size and InPool are
     * required, TheElement must be absent, and the single ElementName, which may be null, is
     * wrapped in a one-entry array so createStorageVolumes sizes for one volume. Each failed check
     * returns five at once; an IllegalArgumentException from createStorageVolumes, such as one for
     * a missing ElementType, also gives five.
     */
    private UnsignedInteger32 extrinsic_CreateOrModifyElementFromStoragePool(CIMObjectPath pOwningSrvc,
            String pElementName, UnsignedInteger16 pElementType, CIMObjectPath pGoal,
            UnsignedInteger64 pSize, CIMObjectPath pInPool, CIMObjectPath pTheElement,
            CIMArgument<?>[] pOutArgs) throws WBEMException {

        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;

        if (ProviderConstants.UINT32_ZED == ret && pSize == null) {
            mLogger.log(Level.WARNING,
                    ERROR_INVALID_ARG + CAN_METHOD_SIZE);
            ret = ProviderConstants.UINT32_FIVE;
            return ret;
        }

        if (ProviderConstants.UINT32_ZED == ret && pInPool == null) {
            mLogger.log(Level.WARNING,
                    ERROR_INVALID_ARG + CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_INPOOL);
            ret = ProviderConstants.UINT32_FIVE;
            return ret;
        }

        if (ProviderConstants.UINT32_ZED == ret && pTheElement != null) {
            mLogger.log(Level.WARNING, "TheElement must be null.");
            ret = ProviderConstants.UINT32_FIVE;
            return ret;
        }

        if (ProviderConstants.UINT32_ZED == ret) {
            try {
                ret = createStorageVolumes(pOwningSrvc, pInPool, pElementType, pSize,
                        new String[]{pElementName}, pGoal, pOutArgs);
            } catch (IllegalArgumentException iae) {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.log(Level.SEVERE, iae.getMessage());
            }
        }
        return ret;
    }

    /**
     * Handles createOrModifyStoragePool: collects ElementName, InPools, InExtents, Size, Goal and
     * Pool, then sends a request with InExtents to createOrModifyThinPool and one without to
     * createNormalPool. A type mismatch or parse failure in any argument gives five and stops the
     * loop. For a normal pool, Pool and InExtents must both be absent, otherwise the request is
     * refused with an audited five.
     */
    private Object extrinsic_CreateStoragePool(CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
            CIMArgument<?>[] pOutArgs) throws WBEMException {

        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
        CIMObjectPath goal = null;
        UnsignedInteger64 size = null;
        CIMObjectPath inPool = null;
        CIMObjectPath[] inExtents = null;
        CIMObjectPath pool = null;
        boolean thinPool = false;
        String elementName = null;

        //get input parameters
        for (CIMArgument<?> arg : pInArgs) {
            if (CAN_METHOD_ELEMENTNAME.equalsIgnoreCase(arg.getName())) {
                elementName = (String) arg.getValue();
                if (null != elementName && !ProviderLibs.isElementNameValid(elementName)) {
                    mLogger.log(Level.WARNING, "Element name is invalid: {0}", elementName);
                    ret = ProviderConstants.UINT32_FIVE;
                    return ret;
                }
            } else if (arg.getName().equalsIgnoreCase(CAN_CREATEORMODIFYDTORAGEPOOL_INPOOLS)) {

                // A null data type is accepted, and the value is then cast straight to String[].
                if (arg.getDataType() != null && arg.getDataType() != javax.cim.CIMDataType.STRING_ARRAY_T) {
                    mLogger.severe("InPools is not a string array");
                    ret = ProviderConstants.UINT32_FIVE;
                    break;
                } else {
                    final String[] tempStr = (String[]) arg.getValue();
                    if (tempStr != null) {
                        // Exactly one InPools entry is accepted, and it must parse as a path of
                        // the primordial pool class.
                        if (tempStr.length != 1) {
                            mLogger.severe("InPools more then 1 pool specified, there is only 1 primordial pool");
                            ret = ProviderConstants.UINT32_FIVE;
                            break;
                        }
                        CIMObjectPath[] inPools = createObjectPathArrayFromStringArray(tempStr,
                                "HITACHI_StoragePoolPrimordial");
                        if (inPools == null) {
                            ret = ProviderConstants.UINT32_FIVE;
                            break;
                        }
                        inPool = inPools[0];
                        // InPools and InExtents both set thinPool, so whichever is processed last
                        // decides the pool kind; with InExtents before InPools, the request is
                        // handled as a normal pool while inExtents is set, and is refused below.
                        thinPool = false;
                    }
                }
            } else if (arg.getName().equalsIgnoreCase(CAN_CREATEORMODIFYDTORAGEPOOL_INEXTENTS)) {
                if (arg.getDataType() != null && arg.getDataType() != javax.cim.CIMDataType.STRING_ARRAY_T) {
                    mLogger.severe("InExtents is not a string array");
                    ret = ProviderConstants.UINT32_FIVE;
                    break;
                }
                final String[] tempStr = (String[]) arg.getValue();
                if (tempStr != null) {
                    inExtents = createObjectPathArrayFromStringArray(tempStr, "HITACHI_StorageVolume");
                    if (inExtents == null) {
                        mLogger.severe("Unable to convert InExtents to objectpaths");
                        ret = ProviderConstants.UINT32_FIVE;
                        break;
                    }
                    // A non-null InExtents marks the request as a thin pool; a null value clears
                    // the flag.
                    thinPool = true;
                } else {
                    thinPool = false;
                }
            } else if (arg.getName().equalsIgnoreCase(CAN_METHOD_SIZE)) {
                if (arg.getDataType() != null && arg.getDataType() != javax.cim.CIMDataType.UINT64_T) {
                    mLogger.severe("Size is not an UnsignedInteger64 type");
                    ret = ProviderConstants.UINT32_FIVE;
                    break;
                } else {
                    size = (UnsignedInteger64) arg.getValue();
                }
            } else if (arg.getName().equalsIgnoreCase(CAN_METHOD_GOAL)) {
                goal = (CIMObjectPath) arg.getValue();
            } else if (arg.getName().equalsIgnoreCase(CAN_METHOD_POOL)) {
                pool = (CIMObjectPath) arg.getValue();

                // Pool, when given, must be a thin provisioning pool path; it names the thin pool
                // to expand.
                if ((pool != null)
                        && (!pool.getObjectName().equalsIgnoreCase("HITACHI_ThinProvisioningPool"))) {
                    mLogger.severe("Pool must be a HITACHI_ThinProvisioningPool but a " + (null == pool ? "null" : pool.getObjectName()) + " was passed in");
                    ret = ProviderConstants.UINT32_FIVE;
                    break;
                }

            }
        }

        // Pool creation is reached only when every argument check passed; thinPool then picks the
        // handler.
        if (ret.compareTo(ProviderConstants.UINT32_ZED) == 0) {

            if (thinPool) {
                ret = ProviderConstants.UINT32_ONE;
                ret = createOrModifyThinPool(pOp, goal, size, inExtents, pool, elementName, pOutArgs);

            } else {
                if (pool == null && inExtents == null) {
                    // On success createNormalPool fills both pOutArgs slots.
                    ret = createNormalPool(device, goal, size, inPool, pOutArgs);
                } else {
                    String msg = "Pool & InExtents must both be null for normal pool creation";
                    mLogger.severe(msg);

                    mLogger.log(Level.SEVERE, msg);
                    SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                            StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL, msg, null);
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }
        }

        return ret;
    }

    /**
     * Handles deleteStoragePool: requires exactly one argument, named Pool, whose class selects
     * normal or thin handling, then calls the matching deletePool overload with a one-slot err
     * array for its message. A normal pool must resolve to a visible chassis array group, so a
     * pool hidden by an earlier delete counts as missing and gives five. Results other than zero
     * and 0x1000 are logged and audited.
     */
    private Object extrinsic_DeleteStoragePool(CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
            CIMArgument<?>[] pOutArgs) throws WBEMException {
        UnsignedInteger32 ret = null;
        CIMObjectPath opPool = null;
        boolean thinPool = false;
        String msg = null;
        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");

        //get input parameters
        if (pInArgs.length == 1) {
            if (pInArgs[0].getName().equalsIgnoreCase(CAN_METHOD_POOL)) {
                opPool = (CIMObjectPath) pInArgs[0].getValue();
                if (!opPool.getObjectName().equalsIgnoreCase("HITACHI_StoragePool")) {
                    if (opPool.getObjectName().equalsIgnoreCase("HITACHI_ThinProvisioningPool")) {
                        thinPool = true;
                    } else {
                        msg = "Pool param must be a HITACHI_StoragePool or "
                                + "HITACHI_ThinProvisioningPool however a " + opPool.getObjectName() + " was passed in.";
                        ret = ProviderConstants.UINT32_FIVE;

                    }
                }
            } else {
                msg = CAN_METHOD_POOL + " is required";
                ret = ProviderConstants.UINT32_FIVE;
            }
        } else {
            msg = CAN_METHOD_POOL + " must have only 1 parameter.";
            ret = ProviderConstants.UINT32_FIVE;
        }

        // ret is still null only when argument parsing found nothing wrong.
        if (null == ret) {

            if (!thinPool) {
                ChassisArrayGroup cag = getCAG(device, opPool);
                if (cag != null && cag.isVisible()) { //try to delete cag.

                    String[] err = new String[1];
                    ret = deletePool(cag, opPool, pOutArgs, err);
                    msg = err[0];
                } else {
                    msg = opPool + " does not exist.";
                    ret = ProviderConstants.UINT32_FIVE;
                }
            } else { //its a thin pool
                ThinPool tp = ProviderLibs.getThinPool(opPool);
                if (tp != null) {
                    String[] err = new String[1];
                    ret = deletePool(pOp, tp, opPool, pOutArgs, err);
                    msg = err[0];
                } else {
                    msg = opPool + " does not exist.";
                    ret = ProviderConstants.UINT32_FIVE;
                }
            }

        }

        if (ret.intValue() != 0x1000 && ret.intValue() != ProviderConstants.UINT32_ZED.intValue()) {
            String logMsg = msg != null ? msg : "A failure occurred.";
            mLogger.severe(logMsg);
            SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                    StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL, logMsg, null);
        }
        return ret;
    }

    /**
     * Handles returnToStoragePool by deleting one volume through a job: the element must be a
     * storage volume path whose DeviceID resolves to an open DeviceNumber with no paths. AOU
     * volumes get a DeleteThinVolume job; other volumes get DeleteVolume unless they are a pool
     * volume, system disk or command device. Codes: five for a wrong class, unknown, non-open or
     * protected volume, six for a volume with paths, UINT32_4096 with the Job path on submission,
     * four when no job is made.
     */
    private UnsignedInteger32 extrinsic_ReturnToStoragePool(CIMObjectPath pOwningSrvc,
            CIMObjectPath pTheElement, CIMArgument<?>[] pOutArgs) throws WBEMException {

        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOwningSrvc, "SystemName");
        try {
            UnsignedInteger32 ret;
            if ((pTheElement != null)
                    && (pTheElement.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume"))) {
                final RMIObjectCache rmiobj = device.getRMIObject();


                final CIMProperty<?> key = pTheElement.getKey("DeviceID");
                final String keyVal = (String) key.getValue();
                DeviceNumber dn;
                //find objectpath
                dn = DeviceNumber.find(keyVal, false, rmiobj);

                if (dn != null) {
                    //verify it is an OPEN volume without paths
                    if (!dn.isOpenVolume()) {
                        mLogger.log(Level.WARNING, "Specified LDEV( "
                                + dn.getDNAsString() + " is not an OPEN volume");
                        return ProviderConstants.UINT32_FIVE;
                    } else if (dn.hasPaths()) {
                        mLogger.log(Level.WARNING, "Specified LDEV( "
                                + dn.getDNAsString() + ") has paths");
                        // A volume with paths is refused with six, distinct from the five used for
                        // the other refusals.
                        return ProviderConstants.UINT32_SIX;
                    }

                    AbstractJobImpl action;
                    if (dn.isAOUVol()) {
                        mLogger.info("Setting up to delete an AOU volume: " + dn.getDNAsString());
                        action = new DeleteThinVolume(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                                pOwningSrvc, dn);
                    } else {
                        mLogger.info("Setting up to delete a normal volume: " + dn.getDNAsString());
                        // Pool volumes, system disks and command devices are refused with five and
                        // no audit entry.
                        if (dn.isVolumeIsPool() || dn.isSystemDisk() || dn.isCommandDevice()) {
                            mLogger.severe("DN: " + dn.getDNAsString() + " can not be deleted.\n"
                                    + "isVolumeIsPool: " + dn.isVolumeIsPool() + " " + "isSystemDisk: "
                                    + dn.isSystemDisk() + " " + "isCommandDevice: "
                                    + dn.isCommandDevice());
                            return ProviderConstants.UINT32_FIVE;
                        }
                        action = new DeleteVolume(
                                HitachiAuthService.getUserName(), HitachiAuthService.getHost(), pOwningSrvc, dn);
                    }

                    final CIM_ConcreteJob job = action.submitJob();
                    if (job != null) {
                        mLogger.log(Level.INFO, "Job created: {0}, params: {1}", new Object[]{
                            job.getInstanceID(), action.toString()
                        });
                        pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
                                new CIMDataType("CIM_ConcreteJob"),
                                job.getCIMObjectPath(pTheElement));
                        ret = ProviderConstants.UINT32_4096; //Method Parameters Checked
                    } else {
                        mLogger.severe("Failed to create job to delete " + dn);
                        ret = ProviderConstants.UINT32_FOUR; //Failed
                    }
                } else { //unable to locate LDEV
                    mLogger.log(Level.WARNING, "No such StorageVolume: " + pTheElement);
                    SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                            StorageConfigurationServiceInstrumentation.CMN_RETURNTOSTORAGEPOOL, "No such StorageVolume: " + pTheElement, null);
                    ret = ProviderConstants.UINT32_FIVE;
                }
            } else {
                mLogger.log(Level.WARNING, "Expected a StorageVolume got: "
                        + (pTheElement == null ? "null" : pTheElement.getObjectName()));
                ret = ProviderConstants.UINT32_FIVE;
            }

            return ret;
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            // Non-WBEM throwables are audited before being rethrown as CIM_ERR_FAILED;
            // WBEMExceptions above pass through without an audit.
            SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                    StorageConfigurationServiceInstrumentation.CMN_RETURNTOSTORAGEPOOL, "Unexpected Exception: "
                    + t, null);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
        }
    }

    /**
     * Builds the service instance from the object path's four keys, in the order
     * generateObjectPath creates them, plus fixed status properties, then filters to propList.
     * Caption, Description and ElementName are the service class name without its eight-character
     * prefix.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly,
            boolean includeClassOrigin, String[] propList,
            Object... o) throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, o);
        final CIMProperty<?>[] keys = retOP.getKeys();
        // The indexes rely on generateObjectPath producing exactly four keys; adding or reordering
        // keys there changes which properties land here.
        final CIMProperty<?>[] retProps =
                new CIMProperty<?>[]{
                    keys[0],
                    keys[1],
                    keys[2],
                    keys[3],
                    new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false),
                    new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, true, false),
                    new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
                    new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
                    new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
                    new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
                    new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
                    new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<String>("Caption", CIMDataType.STRING_T,
                    "HITACHI_StorageConfigurationService".substring(
                    "HITACHI_".length()), false),
                    new CIMProperty<String>("Description", CIMDataType.STRING_T,
                    "HITACHI_StorageConfigurationService".substring(
                    "HITACHI_".length()), false),
                    new CIMProperty<String>("ElementName", CIMDataType.STRING_T,
                    "HITACHI_StorageConfigurationService".substring(
                    "HITACHI_".length()), false),};

        return new CIMInstance(retOP, retProps).filterProperties(propList);
    }

    /**
     * Checks o against RMIObjectCache through ProviderLibs.validateVARArgs, then uses o[0] to
     * build the service path with four keys: the service and system class names, the service name,
     * and the storage system name read from that cache. Scheme, host, port, namespace and XML
     * schema name are copied from op.
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        //verify properties
        ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class}, o,
                "HITACHI_StorageConfigurationService");
        final RMIObjectCache rmiObj = (RMIObjectCache) o[0];

        final CIMProperty<?>[] keys = new CIMProperty<?>[]{
            new CIMProperty<String>("CreationClassName",
            CIMDataType.STRING_T, "HITACHI_StorageConfigurationService", true),
            new CIMProperty<String>("SystemCreationClassName",
            CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
            new CIMProperty<String>("Name", CIMDataType.STRING_T,
            "HITACHI_StorageConfigurationService".substring(
            "HITACHI_".length()), true),
            new CIMProperty<String>("SystemName", CIMDataType.STRING_T,
            rmiObj.getSMISMappingContainer().getStorageSystemName(), true)};
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_StorageConfigurationService", keys, op.getXmlSchemaName());

    }

    /**
     * Resolves a pool path to its chassis array group through the InstanceID key; a missing key or
     * a WBEMException from ChassisArrayGroup.find gives null, the exception being logged as a
     * warning.
     */
    private ChassisArrayGroup getCAG(RMIObjectMapping device, CIMObjectPath pInPool) {

        ChassisArrayGroup ret = null;
        final CIMProperty<?> cpInstID = pInPool.getKey("InstanceID");
        if (cpInstID != null) {
            final String instID = (String) cpInstID.getValue();
            try {
                ret = ChassisArrayGroup.find(device.getRMIObject(), false, instID);
            } catch (WBEMException e) {
                mLogger.log(Level.WARNING,
                        "ChassisArrayGroup find failed: " + pInPool, e);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Returns the instance only when CreationClassName equals the service class name exactly, case
     * included, and SystemName equals the device's storage system name; either mismatch or a
     * missing key throws CIM_ERR_NOT_FOUND. Other throwables are wrapped as CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try {
            //validate keys
            final CIMProperty<?> cpCCN = op.getKey("CreationClassName");

            final String ccName = null != cpCCN ? (String) cpCCN.getValue() : null;
            if (null == ccName || !ccName.equals("HITACHI_StorageConfigurationService")) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                        op.toString());
            }
            final String sysName = device.getStorageSystemName();
            final String sysNameVal = (null != op.getKey("SystemName") ? (String) op.getKey("SystemName").getValue() : null);
            if (null == sysNameVal || !sysNameVal.equals(sysName)) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            }
            // The instance is rebuilt from the device's cache rather than from op's own key
            // values.
            return generateInstance(op, localOnly, includeClassOrigin, propertyList, device.getRMIObject());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

    }

    /**
     * Dispatches an extrinsic call by method name, ignoring case, and returns the handler's code
     * as an Object; an unknown name throws CIM_ERR_METHOD_NOT_FOUND. A null or empty argument
     * array returns five before dispatch, so none of these methods can be invoked without
     * arguments.
     */
    public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs,
            CIMArgument<?>[] pOutArgs) throws WBEMException {
        if (pInArgs == null || pInArgs.length == 0) {
            mLogger.log(Level.WARNING, "input arguments are null or empty");
            return ProviderConstants.UINT32_FIVE;
        }
        Object oRet = null;

        if (CMN_CREATEORMODIFYSTORAGEPOOL.equalsIgnoreCase(pMethodName)) {
            oRet = extrinsic_CreateStoragePool(pOp, pInArgs, pOutArgs);
        } else if (CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL.equalsIgnoreCase(pMethodName)) {
            String elementName = null;
            UnsignedInteger16 elementType = null;
            CIMObjectPath goal = null;
            UnsignedInteger64 size = null;
            CIMObjectPath inPool = null;
            CIMObjectPath theElement = null;

            //get input parameters
            for (CIMArgument<?> arg : pInArgs) {
                // When an argument name repeats, the last value wins; an invalid ElementName
                // returns five before the handler runs.
                if (CAN_METHOD_ELEMENTNAME.equalsIgnoreCase(arg.getName())) {
                    elementName = (String) arg.getValue();
                    if (null != elementName && !ProviderLibs.isElementNameValid(elementName)) {
                        mLogger.log(Level.WARNING, "Element name is invalid: {0}", elementName);
                        return ProviderConstants.UINT32_FIVE;
                    }
                } else if (CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_ELEMENTTYPE.equalsIgnoreCase(arg.getName())) {
                    elementType = (UnsignedInteger16) arg.getValue();
                } else if (CAN_METHOD_GOAL.equalsIgnoreCase(arg.getName())) {
                    goal = (CIMObjectPath) arg.getValue();
                } else if (CAN_METHOD_SIZE.equalsIgnoreCase(arg.getName())) {
                    size = (UnsignedInteger64) arg.getValue();
                } else if (CAN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL_INPOOL.equalsIgnoreCase(arg.getName())) {
                    inPool = (CIMObjectPath) arg.getValue();
                } else if (CAN_METHOD_THEELEMENT.equalsIgnoreCase(arg.getName())) {
                    theElement = (CIMObjectPath) arg.getValue();
                }
            }
            oRet = extrinsic_CreateOrModifyElementFromStoragePool(pOp, elementName, elementType, goal,
                    size, inPool, theElement, pOutArgs);
        } else if (CMN_DELETESTORAGEPOOL.equalsIgnoreCase(pMethodName)) {
            //deletes the pool if there are no elements
            oRet = extrinsic_DeleteStoragePool(pOp, pInArgs, pOutArgs);
        } else if (CMN_RETURNTOSTORAGEPOOL.equalsIgnoreCase(pMethodName)) {
            CIMObjectPath theElement = null;
            // Only TheElement is read for this method; other arguments are ignored.
            for (CIMArgument<?> arg : pInArgs) {
                if (CAN_METHOD_THEELEMENT.equalsIgnoreCase(arg.getName())) {
                    theElement = (CIMObjectPath) arg.getValue();
                }
            }
            oRet = extrinsic_ReturnToStoragePool(pOp, theElement, pOutArgs);
        } else if (CMN_CREATEORMODIFYVOLUMELABEL.equalsIgnoreCase(pMethodName)) {
            oRet = createVolumeLabel(pOp, pInArgs, pOutArgs);
        } else if (CMN_CREATEELEMENTSFROMSTORAGEPOOL.equalsIgnoreCase(pMethodName)) {
            oRet = extrinsic_createElementsFromStoragePool(pOp, pInArgs, pOutArgs);
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
                    "StorageConfigurationService doesn't know the method: " + pMethodName);
        }
        return oRet;
    }

    /**
     * Returns null when the volume can join a thin pool, or a message explaining why not: its
     * usage value must be 2, it must have no paths, and it must hold at least
     * MIN_VOLUME_SIZE_ALLOWED_TO_CREATE_THIN_POOL bytes, which is 8 × 1024³ = 8,589,934,592. A 4
     * GiB volume with usage 2 and no paths is rejected on size.
     */
    private String isDNValid4ThinElement(DeviceNumber dn) throws WBEMException {
        String msg = null;
        final UnsignedInteger16 usage = dn.getUsageValue();
        if (usage != null && usage.intValue() == 2) {
            if (dn.hasPaths()) {
                //can not be added to a pool cuz it has LUN maps
                msg = "LDEV: " + dn.getDNAsString()
                        + " can not be used it has paths assigned to it";
            } else if (dn.getNumOfBytes() < MIN_VOLUME_SIZE_ALLOWED_TO_CREATE_THIN_POOL) {
                msg = "LDEV: " + dn.getDNAsString()
                        + " can not be used it is " + dn.getNumOfBytes() + " bytes and the "
                        + "minimum allowed is " + MIN_VOLUME_SIZE_ALLOWED_TO_CREATE_THIN_POOL
                        + " bytes";
            } else {
                mLogger.info("LDEV: " + dn.getDNAsString() + " can be used it is " + dn.getNumOfBytes()
                        + " bytes, usage is " + usage + " and has no paths");
            }
        } else {
            msg = "LDEV: " + dn.getDNAsString()
                    + " can not be used for a Thin Element, usage is: "
                    + (usage == null ? "null" : usage.toString());
        }
        return msg;
    }

    /**
     * Checks Size for numberOfElements normal volumes in a chassis array group and returns the
     * emulation type on success, or -5, -4 or -4097. The emulation type and its maximum come from
     * the first contained DeviceNumber, or from fixed defaults for an empty group. Size must not
     * exceed that maximum and must reach the emulation's minimum, and Size × numberOfElements must
     * be positive and fit in the group's largest free area. On -4097, pOutArgs[0] carries a Size
     * hint.
     */
    @SuppressWarnings("unused")
    private int isSizeValid(ChassisArrayGroup cag, UnsignedInteger64 pSize,
            int numberOfElements, CIMArgument<?>[] pOutArgs) {
        int ret = 0;
        int emulationTypeVal = -1;
        long largestFreeSize = -1;
        long maxVolSize = 0;

        final ArrayList<BaseDeviceNumber> dns = cag.getContainedDNs();
        //Check that size is valid
        if (dns != null && dns.size() > 0) {
            // Only the first contained DeviceNumber is inspected, and its emulation stands for the
            // whole group.
            final BaseDeviceNumber bdn = dns.get(0);
            if (bdn.isOpenVolume()) {
                emulationTypeVal = bdn.getEmulationTypeVal();
                maxVolSize = BaseDeviceNumber.getMaxPoolSize(bdn.getEmulationType());
            } else {
                mLogger.log(Level.SEVERE, "LDEV(" + bdn + ") is not OPEN.");
                ret = -5;
            }
        } else { //empty pool, default to OPEN-V emulation
            emulationTypeVal = 625;
            maxVolSize = BaseDeviceNumber.getMaxPoolSize("OPEN-V");
        }
        // totalSize is the combined request: Size 1,073,741,824 for 4 elements gives
        // 4,294,967,296.
        final long size = pSize.longValue();
        final long totalSize = size * numberOfElements;

        if (size > maxVolSize) {
            final String msg = "Size(" + pSize + ") is too big, must be " + maxVolSize + " or smaller.";
            mLogger.log(Level.SEVERE, msg);
            SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                    StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL,
                    msg, null);
            // The hint returned here is the maximum allowed size.
            pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T,
                    new UnsignedInteger64(BigInteger.valueOf(maxVolSize)));
            ret = -4097;
        }

        if (ret == 0) {
            long minSize = -1;
            try {
                // The minimum is looked up by the emulation type's string form; a lookup failure
                // gives -4 and skips the free-space check.
                minSize = BaseDeviceNumber.getMinPoolSize(BaseDeviceNumber.getEmulationTypeStr(emulationTypeVal));
            } catch (Throwable e) {
                String msg = "Exception retrieving LDEV emulation type: ";
                if (e instanceof GetRmiException) {
                    msg = msg.concat(((GetRmiException) e).getErrMsgEn());
                } else {
                    msg = msg.concat(e.toString());
                }
                mLogger.log(Level.SEVERE, msg);
                SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                        StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL, msg, null);
                ret = -4;
            }
            // The requested size must be at least the emulation's minimum.
            if (ret == 0 && size >= minSize) {
                // The largest free area in bytes is its block count times block size; with
                // 6,291,456 blocks of 512 bytes it is 3,221,225,472, so the 4,294,967,296 total
                // above fails with -4097.
                largestFreeSize = cag.getLargestFreeSpace().longValue()
                        * cag.getBlockSize().longValue();
                // A total of zero, for instance from Size 0, also fails here even when the group
                // has free space.
                if (totalSize > 0 && totalSize <= largestFreeSize) {
                    ret = emulationTypeVal;
                } else {
                    final String msg = "Size (" + totalSize + ") is larger then largest available freespace: "
                            + largestFreeSize;
                    mLogger.log(Level.SEVERE, msg);
                    SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                            StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL,
                            msg, null);
                    // On a free-space failure the Size hint carries minSize, not the free size.
                    pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                            CIMDataType.UINT64_T,
                            new UnsignedInteger64(BigInteger.valueOf(minSize)));
                    ret = -4097;
                }
            } else {
                final String msg = "Size(" + pSize + ") is too small, must be " + minSize + " or larger.";
                mLogger.log(Level.SEVERE, msg);
                SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                        StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL,
                        msg, null);
                pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                        CIMDataType.UINT64_T,
                        new UnsignedInteger64(BigInteger.valueOf(minSize)));
                ret = -4097;
            }

        }

        return ret;
    }

    /**
     * Compares a requested thin pool Size with volSize, the byte total of its extents: 0 when Size
     * is null or not larger, otherwise -1 with volSize as a Size hint in pOutArgs[0]. Example:
     * extents of 100 GiB and a request of 150 GiB give a difference of -50 GiB, so -1 is returned
     * and the hint is 100 GiB.
     */
    private int isSizeValid(long volSize, UnsignedInteger64 size,
            CIMArgument<?>[] pOutArgs) {
        int ret = 0;
        if (size != null) {
            long requestedSize = size.longValue();
            mLogger.info("Checking size parameter is valid for extents, requested: " + requestedSize + ", extents size: " + volSize);
            if ((volSize - requestedSize) < 0) {
                pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                        CIMDataType.UINT64_T,
                        new UnsignedInteger64(BigInteger.valueOf(volSize)));
                ret = -1;
            }

        }

        return ret;
    }

    /**
     * Checks a thin volume Size against the minimum and maximum in ProviderConstants, returning
     * the fixed emulation type 625 inside that range and -4097 outside it. Both failures log,
     * audit and set pOutArgs[0] to the minimum allowed size.
     */
    private int isSizeValid(ThinPool tp, UnsignedInteger64 pSize, CIMArgument<?>[] pOutArgs) {
        int ret = 0;
        // compareTo on UnsignedInteger64 compares numeric values, so both bounds are inclusive; a
        // Size equal to the maximum is accepted.
        if (pSize.compareTo(ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE) >= 0) {
            if (pSize.compareTo(ProviderConstants.THIN_VOLUME_MAX_ALLOWED_SIZE) <= 0) {
                ret = 625;
            } else {
                final String msg = "Size (" + pSize + ") is larger then max allowed size: "
                        + ProviderConstants.THIN_VOLUME_MAX_ALLOWED_SIZE;
                mLogger.log(Level.SEVERE, msg);
                SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                        StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL,
                        msg, null);
                pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                        CIMDataType.UINT64_T,
                        ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE);
                ret = -4097;
            }

        } else {
            final String msg = "Size(" + pSize + ") is too small, must be " + ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE + " or larger.";
            mLogger.log(Level.SEVERE, msg);
            SMISSecurityLib.auditOperationFailure(HitachiAuthService.getUserName(), HitachiAuthService.getHost(),
                    StorageConfigurationServiceInstrumentation.CMN_CREATEORMODIFYELEMENTFROMSTORAGEPOOL,
                    msg, null);
            pOutArgs[0] = new CIMArgument<UnsignedInteger64>("Size",
                    CIMDataType.UINT64_T,
                    ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE);
            ret = -4097;
        }

        return ret;
    }
}
