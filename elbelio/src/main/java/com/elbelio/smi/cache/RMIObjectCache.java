package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.net.MalformedURLException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.RCobj_interface_CheckRet;
import lanvivan.common.RCobj_interface_CheckRetEx;
import lanvivan.common.Robj_interface_AddCV;
import lanvivan.common.Robj_interface_AddHostgroup;
import lanvivan.common.Robj_interface_AddLUPath;
import lanvivan.common.Robj_interface_AddWWN;
import lanvivan.common.Robj_interface_ArgMonitoringInfoLDKC;
import lanvivan.common.Robj_interface_AuditUserInfo;
import lanvivan.common.Robj_interface_BASEgetSetStatusSx;
import lanvivan.common.Robj_interface_CREnvInfo;
import lanvivan.common.Robj_interface_CRgetURLInfo;
import lanvivan.common.Robj_interface_CVAEInfo;
import lanvivan.common.Robj_interface_CVSAddCV;
import lanvivan.common.Robj_interface_CVSgetLDEVFormatProgInfo;
import lanvivan.common.Robj_interface_CVSgetLDEVIDInfo;
import lanvivan.common.Robj_interface_CVSgetPGEncryptionInfo;
import lanvivan.common.Robj_interface_CVSgetPGEncryptionInfoEx;
import lanvivan.common.Robj_interface_CVSgetPreQuickFormatProgInfo;
import lanvivan.common.Robj_interface_CVSgetQuickFormatProgInfo;
import lanvivan.common.Robj_interface_CloneMaker;
import lanvivan.common.Robj_interface_ConfVerDetailList;
import lanvivan.common.Robj_interface_ConfVerSummary;
import lanvivan.common.Robj_interface_DCRgetAllDCRInfo;
import lanvivan.common.Robj_interface_DCRgetDCRCacheInfoPartial;
import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_DISKgetDKUStatusInfo;
import lanvivan.common.Robj_interface_DISKgetErrorLogInfo;
import lanvivan.common.Robj_interface_DISKgetLDEVCapacity;
import lanvivan.common.Robj_interface_DISKgetLDEVCapacity2;
import lanvivan.common.Robj_interface_DISKgetSubsystemInfo;
import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx;
import lanvivan.common.Robj_interface_DISKgetVersionInfoEx;
import lanvivan.common.Robj_interface_DKCgetAllPGNumber;
import lanvivan.common.Robj_interface_DKCgetHDDInfo;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_IN;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_OUT;
import lanvivan.common.Robj_interface_DKCgetPDEVInfo;
import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;
import lanvivan.common.Robj_interface_DKCgetShreddingStatus;
import lanvivan.common.Robj_interface_DKCgetSystemOption;
import lanvivan.common.Robj_interface_DelCV;
import lanvivan.common.Robj_interface_DelHostgroup;
import lanvivan.common.Robj_interface_DelLUPath;
import lanvivan.common.Robj_interface_DelWWN;
import lanvivan.common.Robj_interface_EXDExternalVolume;
import lanvivan.common.Robj_interface_EXDExternalVolumeEx;
import lanvivan.common.Robj_interface_HIHsmCHACHPCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmCHACHPCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmCHASMCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmCHASMCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmDKADKPCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmDKADKPCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmLdevArgInfo;
import lanvivan.common.Robj_interface_HIHsmLdevInfo;
import lanvivan.common.Robj_interface_HIHsmMPPCBMPCompositionInfo;
import lanvivan.common.Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo;
import lanvivan.common.Robj_interface_HIHsmManualPlanProgressArgInfoEx;
import lanvivan.common.Robj_interface_HIHsmManualPlanProgressEx;
import lanvivan.common.Robj_interface_LDEVStatisticInfo;
import lanvivan.common.Robj_interface_LUNMgetLDEVStatus;
import lanvivan.common.Robj_interface_LUNSgetWWNList;
import lanvivan.common.Robj_interface_LogonUserInfo;
import lanvivan.common.Robj_interface_MonMonitoringInfoLDKC;
import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_POOLIndex;
import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation2;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx;
import lanvivan.common.Robj_interface_POOLgetAOUVolUsedPage;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo2;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo3;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo4;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_OUT;
import lanvivan.common.Robj_interface_POOLgetPbTSMFrequencyDistributionInfo;
import lanvivan.common.Robj_interface_POOLgetPbTSMMonitorOperationInfo;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfo;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_OUT;
import lanvivan.common.Robj_interface_PPKgetKeyLicense;
import lanvivan.common.Robj_interface_PPKgetKeyLicensePartial;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseStatus;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.common.Robj_interface_PPKgetPPKey;
import lanvivan.common.Robj_interface_PPKgetPPKeyPartial;
import lanvivan.common.Robj_interface_PbTSMFrequencyDistributionPool;
import lanvivan.common.Robj_interface_PoolVolDataSx;
import lanvivan.common.Robj_interface_PortStatisticInfo;
import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJSetGettingParamDeviceEx;
import lanvivan.common.Robj_interface_RJSetGettingParamLDEV;
import lanvivan.common.Robj_interface_RJSetGettingParamVol;
import lanvivan.common.Robj_interface_RJiCHAInfoDetail;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiCVDEVCountInfo;
import lanvivan.common.Robj_interface_RJiCacheInfo;
import lanvivan.common.Robj_interface_RJiChaInfo;
import lanvivan.common.Robj_interface_RJiDkaInfo;
import lanvivan.common.Robj_interface_RJiFcoePortInfo;
import lanvivan.common.Robj_interface_RJiHPAVgetAliasLDEV;
import lanvivan.common.Robj_interface_RJiHURgetAllJNLGrps;
import lanvivan.common.Robj_interface_RJiHURgetSystemOptionEx;
import lanvivan.common.Robj_interface_RJiHostGroupInfoDetail;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail3;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailEUx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailEx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailSUx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailSx;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailUx;
import lanvivan.common.Robj_interface_RJiLDKCIndex;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiLUSEInfoDetail;
import lanvivan.common.Robj_interface_RJiMpbladeInfo;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_RJiPGInfoDetail;
import lanvivan.common.Robj_interface_RJiPGInfoDetail2;
import lanvivan.common.Robj_interface_RJiPGInfoDetailEx;
import lanvivan.common.Robj_interface_RJiPGLDEVIndex;
import lanvivan.common.Robj_interface_RJiPRMClass;
import lanvivan.common.Robj_interface_RJiPRMName;
import lanvivan.common.Robj_interface_RJiPRMUsableID;
import lanvivan.common.Robj_interface_RJiPairStatus;
import lanvivan.common.Robj_interface_RJiPortAttributeInfoDetail;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.common.Robj_interface_RJiPortInfoDetail;
import lanvivan.common.Robj_interface_RJiRMCPCUOption;
import lanvivan.common.Robj_interface_RJiRMCPget1CTGDetail;
import lanvivan.common.Robj_interface_RJiRMCPgetCTG;
import lanvivan.common.Robj_interface_RJiRMCPgetMRCU;
import lanvivan.common.Robj_interface_RJiRMCPgetPair;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSIPairParm;
import lanvivan.common.Robj_interface_RJiSIgetPairStatus;
import lanvivan.common.Robj_interface_RJiSSIDInfoDetail;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.common.Robj_interface_RJiVDEVInfoDetail;
import lanvivan.common.Robj_interface_RJiWWN;
import lanvivan.common.Robj_interface_SetSSID;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.RmiControlObj_06_01_00;
import lanvivan.serverux.data.RmiControlObj_07_00_00;
import lanvivan.serverux.data.RmiObj_07_00_00;
import lanvivan.serverux.data.RmiTimeoutValue;
import lanvivan.serverux.data.SANRmiException;
import lanvivan.serverux.data.SetRmiException;

/**
 * Implements the same remote interface that it forwards to, so code written against
 * RmiObj_07_00_00 can take this instance in place of a raw stub. On top of the forwarding it adds
 * reconnection, logging, template caching and the smis helper methods. Apart from the connection,
 * it holds only the flags read at connect time and the cached templates.
 */
public final class RMIObjectCache implements RmiObj_07_00_00 {

    /**
     * Suffix that smisGetUnderlyingRMIObject appends to the toString text of any
     * non-RemoteException raised while getting the connection. A wrapped failure therefore reads
     * as the cause's text followed by this phrase.
     */
    private static final String EXCEPTION_STRING = " occurred while getting remote object";

    /**
     * Creation enumeration for each object type
     */
    public enum creationObjects {
        // RMI objects
        ADDCV, ADDHOSTGROUP, ADDLUPATH, ADDWWN, CVSAddCV, DELCV, DELHOSTGROUP, DELLUPATH, DELWWN, MAKELUSE, RJILDKCINDEX, RJISIPAIRPARM, RJISIGETPAIRFILTER, RELEASELUSE,
        // RMI Parameter objects
        RJILDEVINDEX, RJIPGINDEX, RJIPORTINDEX, RJIVDEVINDEX, RJIWWN, SetGettingLDEV, SetGettingParam, SETSSID,
        /**
         * Both guard-retention constants map to their own createObj id in smisCreateHitachiRMIObj
         * and are built fresh on every request; neither has a cached template.
         */
        ODGDSETGUARDRETENTION, ODGDSETGUARDRETENTION_IN,
        /**
         * SETQUICKFORMAT is created fresh on each request, while RJICUINDEX is one of the types
         * kept as a template and cloned, backed by the cuIndex field.
         */
        SETQUICKFORMAT, RJICUINDEX,
        // Pool specific
        POOLINDEX, POOLSETADDPOOL_IN, ADDPOOLDATA, POOLSETDELETEPOOL_IN, POOLDATA, SETAOUADDVVOL_IN, AOUADDVVOL, EXDSETAOURELEASEVVOL_IN, EXDPGOPERATION,POOLVOLDATA,
        // Audit Specific
        AUDITLOG,
        // Resource Name Specific
        SETRESOURCENAME_IN, RESOURCENAME,
        /**
         * Every constant from here to the end of the enum is built by a fresh createObj call on
         * each request; none of them has a cached template.
         */
        GETDATABASEVALIDATOR_IN,
        RSGGETRSGS_IN,
        EXDGETEXTERNALMAPPEDVOLUME_IN,
        EXDGETSTATUS_IN,
        LUNMGETAUTHUSERINFOFCSP_IN,
        MRCFGETQSPAIRPARAM,
        MRCFGETQSPAIRINFO_IN,
        MRCFSETQSPAIRDETAIL,
        MRCFSETQSPAIRDETAIL2,
        MRCFSETQSPAIRMAIN,
        MRCFSETQSPAIRINFO_IN,
        /**
         * smisGetPoolDetails creates this request type and sends it through getCmnData without
         * setting any field on it.
         */
        POOLgetAllPoolInfo5_IN,
        /**
         * smisGetLDEVInfoDetail3 creates this request type and fills it with the LDEV indexes and
         * a getting parameter before it calls getCmnData.
         */
        DKCLDEVINFODETAIL,
        /**
         * smisGetPoolVolInfoSx creates this request type, sets the pool indexes on it and passes
         * it to getCmnData.
         */
        POOLGETPOOLINFOSX_IN,
        /**
         * Every constant needs a matching case in smisCreateHitachiRMIObj. A constant without one
         * reaches the switch's default, which logs an error and hands the caller null.
         */
        PGINFODETAIL_IN
    }

    /**
     * smisSetVendor picks the value from the license check result each time a connection is made.
     * UNKNOWN is the fallback when neither vendor flag in that result is set.
     */
    public enum vendorType {HITACHI, HP, UNKNOWN}

    /**
     * Logger for connection setup, retries, storage-type detection and unknown creation types. Its
     * name comes from ProviderConstants.
     */
    private static final Logger mCacheLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

    /**
     * Logger for the before and after lines around each forwarded remote call.
     * smisCreateHitachiRMIObj fetches the same logger again by name.
     */
    private static final Logger mProviderLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    /**
     * Upper bound and default for connection attempts in smisSetUnderlyingRMIObject; a request
     * outside 1 to this value is replaced by it. smisValidateHitachiRMIObject always asks for this
     * many attempts.
     */
    private static final short NUMBER_RETRIES = 3;
    /**
     * The current device connection. It is null before the first successful connect and while a
     * broken one is being replaced. It is read only through the synchronized smisGetRmiobj and
     * written only through the synchronized smisSetRmiobj.
     */
    private RmiObj_07_00_00 rmiobj = null;
    /**
     * Pause in milliseconds between connection attempts. It is logged as 45 seconds, so three
     * failed attempts spend 90 seconds asleep, because no pause follows the last attempt.
     */
    private static final long TIMEOUT = 45000;
    /**
     * Vendor from the most recent license check. isHitachiVender is tested before isHPVender.
     */
    private vendorType mVendor;
    /**
     * Set to true when a license check reports a non-external device. Nothing in this class ever
     * sets it back to false.
     */
    private boolean mDomestic;
    /**
     * Set to true when a license check reports an external device. Like mDomestic, nothing in this
     * class clears it again.
     */
    private boolean mOverSeas;
    /**
     * Copied from the extended license result only when that result is external. Otherwise it
     * keeps its previous value, which is false for a new instance.
     */
    private boolean mSupportsVOS3;

    /**
     * Storage type read from a version 07 control object, or "UNKNOWN" when the control object is
     * older. smisSetStorageType rewrites it on every connect.
     */
    private String StorageType;

    /**
     * Number of lock attempts, read from ProviderProperties only after the first connection
     * succeeds. A value below 1 makes lock return 2 without calling the device.
     */
    private final int lockRetries;
    /**
     * Seconds to wait between lock attempts; lock multiplies it by 1000 before passing it to
     * Thread.sleep.
     */
    private final int lockWaitTime;
    /**
     * Source of the server name, user, password and the restricted pool and VVol strings. The
     * server name becomes part of the RMI lookup URL.
     */
    private final DeviceData deviceData;
    /**
     * Mapping for this device. It supplies the vendor-and-type test in getAliasLDEV and the serial
     * number that smisGetHitachiCacheIF uses to find the shared cache.
     */
    private final RMIObjectMapping container;

    // RMI Objects
    /**
     * Guards creation of the clone maker and the cached templates.
     */
    private final Object templateLock = new Object();
    /**
     * Remote clone maker, fetched once by getCloneMaker and then used to copy most of the
     * templates below. It is volatile so that the unlocked null check in the double-checked
     * locking sees a fully published reference.
     */
    private volatile Robj_interface_CloneMaker globalCloneMaker;
    /**
     * smisCreateHitachiRMIObj creates each template field at most once per instance, under
     * templateLock. None is replaced or cleared afterwards, even when the connection is rebuilt,
     * and callers receive a copy rather than the field itself.
     */
    private volatile Robj_interface_DelCV delCV;
    private volatile Robj_interface_AddCV addCV;
    private volatile Robj_interface_AddHostgroup addHostGrp;
    private volatile Robj_interface_DelHostgroup delHostGrp;
    private volatile Robj_interface_AddLUPath addLUPath;
    private volatile Robj_interface_AddWWN addWWN;
    private volatile Robj_interface_DelLUPath dellLUPath;
    private volatile Robj_interface_DelWWN delWWN;
    private volatile Robj_interface_CVSAddCV cvsAddCV;
    private volatile Robj_interface_SetSSID setSSID;
    // Index Objects
    private volatile Robj_interface_RJiCUIndex cuIndex;
    /**
     * Index templates follow the same pattern as the command templates above: they are created
     * once and copied through the clone maker for each request.
     */
    private volatile Robj_interface_RJiVDEVIndex vdevIndex;
    private volatile Robj_interface_RJiWWN rjiWWN;
    // Pool Specific
    private volatile Robj_interface_POOLIndex poolIndex;
    // Resource Name Specific
    private volatile Robj_interface_RJiResourceName resourceName;
    /**
     * This template and resourceName are copied with their own clone method rather than through
     * the clone maker.
     */
    private volatile Robj_interface_PoolVolDataSx poolVolDataSx;


    /**
     * Creates a new RMIObjectCache and connects to the back end device
     *
     * @param dd               DeviceData
     * @param mappingContainer mapping container of the device
     * @throws WBEMException if the connection cannot be created
     */
    public RMIObjectCache(DeviceData dd, RMIObjectMapping mappingContainer) throws WBEMException {
        // The connection attempt runs inside the try, so any failure reaches the caller as a
        // single WBEMException with CIM_ERR_FAILED whose message carries the cause's text. This
        // includes the WBEMException thrown when no connection could be made.
        try {
            deviceData = dd;
            container = mappingContainer;
            mCacheLogger.info("Creating RMIObjectCache for " + dd.getServer());
            // Only one attempt is made here, so a failed construction returns quickly without the
            // 45 second wait. Later reconnects through smisValidateHitachiRMIObject make three
            // attempts.
            smisSetUnderlyingRMIObject((short) 1);
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to create connection to back end device: " + e.toString(), null, e);
        }
        // These properties are read only once a connection exists; when the constructor throws,
        // they are never read.
        lockRetries = ProviderProperties.getLockRetries();
        lockWaitTime = ProviderProperties.getLockWaitTime();
    }

    /**
     * Clears audit information on the device. A failure while getting the connection arrives as
     * RemoteException, so a SANRmiException here can only come from the remote call itself.
     */
    @Override
    public void clearAuditInfo() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to  clearAuditInfo");
        smisGetUnderlyingRMIObject().clearAuditInfo();
        mProviderLogger.info("clearAuditInfo returned");
    }

    /**
     * Raw pass-through of createObj. Unlike smisCreateHitachiRMIObj, it never caches or clones;
     * every call goes to the device with the given id.
     */
    @Override
    public Object createObj(int objectId) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to  createObj");
        Object ret = smisGetUnderlyingRMIObject().createObj(objectId);
        mProviderLogger.info("createObj returned");
        return ret;
    }

    /**
     * Returns null without any remote call when the container reports the VendorAndType constant
     * compared below. A WBEMException raised inside the try is logged and also ends in null, so
     * callers must handle null.
     */
    @Override
    public Robj_interface_RJiHPAVgetAliasLDEV[] getAliasLDEV(Robj_interface_RJiCUIndex[] cuIndexes) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiHPAVgetAliasLDEV[] ret = null;
        try {
            if (RMIObjectMapping.VendorAndType.HITACHI_HM700 != container.getVendorAndType()) {
                mProviderLogger.info("making RMI call to  getAliasLDEV");
                ret = smisGetUnderlyingRMIObject().getAliasLDEV(cuIndexes);
                mProviderLogger.info("getAliasLDEV returned");
            }
        } catch (WBEMException we) {
            mProviderLogger.severe("getAliasLDEV is not supported on HM700");
        }
        return ret;
    }

    /**
     * Fetches all DCR records in one call. The array from the remote call is handed to the caller
     * as it is, null included.
     */
    @Override
    public Robj_interface_DCRgetAllDCRInfo[] getAllDCRInfo() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_DCRgetAllDCRInfo[] ret = null;
        mProviderLogger.info("making RMI call to  getAllDCRinfo");
        ret = smisGetUnderlyingRMIObject().getAllDCRInfo();
        mProviderLogger.info("getAllDCRinfo returned");
        return ret;
    }

    /**
     * Forwards with no arguments. When a connection already exists, this and every other wrapper
     * costs two round trips, because smisValidateHitachiRMIObject probes the connection with
     * getSetStatusSx first.
     */
    @Override
    public Robj_interface_DKCgetAllPGNumber[] getAllPGNumber() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_DKCgetAllPGNumber[] ret = null;
        mProviderLogger.info("making RMI call to  getAllPGNumber");
        ret = smisGetUnderlyingRMIObject().getAllPGNumber();
        mProviderLogger.info("getAllPGNumber returned");
        return ret;
    }

    /**
     * First of four numbered pool-info variants. Each goes to its own remote method, and none
     * falls back to another when the device rejects it.
     */
    @Override
    public Robj_interface_POOLgetAllPoolInfo getAllPoolInfo() throws SANRmiException, java.rmi.RemoteException {
        Robj_interface_POOLgetAllPoolInfo ret = null;
        mProviderLogger.info("making RMI call to  getAllPoolInfo");
        ret = smisGetUnderlyingRMIObject().getAllPoolInfo();
        mProviderLogger.info("getAllPoolInfo returned");
        return ret;
    }

    /**
     * Version 2 of the all-pool query. The caller chooses which variant to call; this class never
     * picks one by vendor or storage type.
     */
    @Override
    public Robj_interface_POOLgetAllPoolInfo2 getAllPoolInfo2() throws SANRmiException, java.rmi.RemoteException {
        Robj_interface_POOLgetAllPoolInfo2 ret = null;
        mProviderLogger.info("making RMI call to getAllPoolInfo2");
        ret = smisGetUnderlyingRMIObject().getAllPoolInfo2();
        mProviderLogger.info("getAllPoolInfo2 returned");
        return ret;
    }

    /**
     * Version 3 of the all-pool query; it is forwarded the same way and returns its own result
     * type.
     */
    @Override
    public Robj_interface_POOLgetAllPoolInfo3 getAllPoolInfo3() throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getAllPoolInfo3");
        Robj_interface_POOLgetAllPoolInfo3 ret = smisGetUnderlyingRMIObject().getAllPoolInfo3();
        mProviderLogger.info("getAllPoolInfo3 returned");
        return ret;
    }

    /**
     * Version 4 of the all-pool query. For the request-object form of this query, see
     * smisGetPoolDetails, which goes through getCmnData instead.
     */
    @Override
    public Robj_interface_POOLgetAllPoolInfo4 getAllPoolInfo4() throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getAllPoolInfo4");
        Robj_interface_POOLgetAllPoolInfo4 ret = smisGetUnderlyingRMIObject().getAllPoolInfo4();
        mProviderLogger.info("getAllPoolInfo4 returned");
        return ret;
    }

    /**
     * Returns the WWN lists for the whole device. It takes no filter, whereas getLUPathIndex can
     * narrow its result by port or LDEV.
     */
    @Override
    public Robj_interface_LUNSgetWWNList[] getAllWWNList() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getAllWWNList");
        Robj_interface_LUNSgetWWNList[] ret = smisGetUnderlyingRMIObject().getAllWWNList();
        mProviderLogger.info("getAllWWNList returned");
        return ret;
    }

    /**
     * The LDEV index array goes to the device unchanged. This class does not split a large list
     * into several calls, and a null array is passed on as null.
     */
    @Override
    public Robj_interface_POOLgetAOUVolRelation[] getAOUVolRelation(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getAOUVolRelation");
        Robj_interface_POOLgetAOUVolRelation[] ret = smisGetUnderlyingRMIObject().getAOUVolRelation(ldevIndexes);
        mProviderLogger.info("getAOUVolRelation returned");
        return ret;
    }

    /**
     * Version 2 of the AOU relation query over the same index array; only the remote method and
     * the result type differ at this level.
     */
    @Override
    public Robj_interface_POOLgetAOUVolRelation2[] getAOUVolRelation2(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getAOUVolRelation2");
        Robj_interface_POOLgetAOUVolRelation2[] ret = smisGetUnderlyingRMIObject().getAOUVolRelation2(ldevIndexes);
        mProviderLogger.info("getAOUVolRelation2 returned");
        return ret;
    }

    /**
     * Sx variant of the AOU relation query. Like the other two, it passes ldevIndexes straight
     * through.
     */
    @Override
    public Robj_interface_POOLgetAOUVolRelationSx[] getAOUVolRelationSx(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, java.rmi.RemoteException {
        Robj_interface_POOLgetAOUVolRelationSx[] ret = null;
        mProviderLogger.info("making RMI call to getAOUVolRelationSx");
        ret = smisGetUnderlyingRMIObject().getAOUVolRelationSx(ldevIndexes);
        mProviderLogger.info("getAOUVolRelationSx returned");
        return ret;
    }

    /**
     * Takes no arguments and returns the used-page records that the device reports for AOU
     * volumes.
     */
    @Override
    public Robj_interface_POOLgetAOUVolUsedPage[] getAOUVolUsedPage() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getAOUVolUsedPage");
        Robj_interface_POOLgetAOUVolUsedPage[] ret = smisGetUnderlyingRMIObject().getAOUVolUsedPage();
        mProviderLogger.info("getAOUVolUsedPage returned");
        return ret;
    }

    /**
     * Declares GetRmiException rather than SANRmiException. As an override, its throws clause can
     * be no wider than the interface method's.
     */
    @Override
    public Robj_interface_RJiCacheInfo getCacheInfo() throws java.rmi.RemoteException, GetRmiException {
        Robj_interface_RJiCacheInfo ret = null;
        mProviderLogger.info("making RMI call to getCacheInfo");
        ret = smisGetUnderlyingRMIObject().getCacheInfo();
        mProviderLogger.info("getCacheInfo returned");
        return ret;
    }

    /**
     * Returns the CHA detail records for the whole device, without index arguments.
     */
    @Override
    public Robj_interface_RJiCHAInfoDetail[] getCHAInfoDetail() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiCHAInfoDetail[] ret = null;
        mProviderLogger.info("making RMI call to getCHAInfoDetail");
        ret = smisGetUnderlyingRMIObject().getCHAInfoDetail();
        mProviderLogger.info("getCHAInfoDetail returned");
        return ret;
    }

    /**
     * Location data for CHA boards. It pairs with getDKALocation and getMPBladeLocation, which
     * follow the same no-argument pattern.
     */
    @Override
    public Robj_interface_RJiChaInfo[] getCHALocation() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getCHALocation");
        Robj_interface_RJiChaInfo[] ret = smisGetUnderlyingRMIObject().getCHALocation();
        mProviderLogger.info("getCHALocation returned");
        return ret;
    }

    /**
     * Returns the change-report environment as one object, not an array.
     */
    @Override
    public Robj_interface_CREnvInfo getChangeReportEnv() throws SANRmiException, java.rmi.RemoteException {
        Robj_interface_CREnvInfo ret = null;
        mProviderLogger.info("making RMI call to getChangeReportEnv");
        ret = smisGetUnderlyingRMIObject().getChangeReportEnv();
        mProviderLogger.info("getChangeReportEnv returned");
        return ret;
    }

    /**
     * Returns the change-report URL entries as an array taken straight from the device.
     */
    @Override
    public Robj_interface_CRgetURLInfo[] getChangeReportURLInfo() throws SANRmiException, java.rmi.RemoteException {
        Robj_interface_CRgetURLInfo[] ret = null;
        mProviderLogger.info("making RMI call to getChangeReportURLInfo");
        ret = smisGetUnderlyingRMIObject().getChangeReportURLInfo();
        mProviderLogger.info("getChangeReportURLInfo returned");
        return ret;
    }

    /**
     * Unlike the plain forwards, this keeps its result. The first caller fetches the maker under
     * templateLock, and later callers get the stored reference without a remote call. If the fetch
     * throws, the field stays null and the next call tries again. The stored maker survives
     * connection rebuilds.
     */
    @Override
    public Robj_interface_CloneMaker getCloneMaker() throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getCloneMaker");
        Robj_interface_CloneMaker ret;
        // Double-checked locking so the clone maker is fetched only once
        if (null == globalCloneMaker) {
            // The second null check inside the lock stops two threads that both saw null from
            // fetching the maker twice.
            synchronized (templateLock) {
                if (null == globalCloneMaker) {
                    globalCloneMaker = smisGetUnderlyingRMIObject().getCloneMaker();
                    ret = globalCloneMaker;
                } else {
                    ret = globalCloneMaker;
                }
            }
        } else {
            // Fast path: once the maker is stored there is no lock and no remote call. The
            // volatile read makes the fully built reference visible here.
            ret = globalCloneMaker;
        }
        mProviderLogger.info("getCloneMaker returned");
        return ret;
    }

    /**
     * Generic request and response call: the caller sends a request object and casts the returned
     * Object to the expected output type. smisGetLDEVInfoDetail3, smisGetPoolDetails and
     * smisGetPoolVolInfoSx all use it this way, so a response of another type shows up there as a
     * ClassCastException.
     */
    @Override
    public Object getCmnData(Object data) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getCmnData");
        Object ret = smisGetUnderlyingRMIObject().getCmnData(data);
        mProviderLogger.info("getCmnData returned");
        return ret;
    }

    /**
     * Configuration version details for the given ids. The int array is forwarded without checks
     * on length or values.
     */
    @Override
    public Robj_interface_ConfVerDetailList getConfVerDetail(int[] ids) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getConfVerDetail");
        Robj_interface_ConfVerDetailList ret = smisGetUnderlyingRMIObject().getConfVerDetail(ids);
        mProviderLogger.info("getConfVerDetail returned");
        return ret;
    }

    /**
     * Configuration version summary. It takes no arguments; the ids that getConfVerDetail expects
     * are chosen by the caller.
     */
    @Override
    public Robj_interface_ConfVerSummary getConfVerSummary() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_ConfVerSummary ret = null;
        mProviderLogger.info("making RMI call to getConfVerSummary");
        ret = smisGetUnderlyingRMIObject().getConfVerSummary();
        mProviderLogger.info("getConfVerSummary returned");
        return ret;
    }

    /**
     * Reads pair status; pairId and copyType are forwarded as they are, with no range check in
     * this class.
     */
    @Override
    public Robj_interface_RJiPairStatus getCopyStatus(int pairId, short copyType) throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getCopyStatus");
        Robj_interface_RJiPairStatus ret = smisGetUnderlyingRMIObject().getCopyStatus(pairId, copyType);
        mProviderLogger.info("getCopyStatus returned");
        return ret;
    }

    /**
     * Overload for a single LDKC index. Each getCUIndex overload writes its own parameter list to
     * the log, so log lines show which of the three ran.
     */
    @Override
    public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex ldkcIndex) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getCUIndex(Robj_interface_RJiLDKCIndex)");
        Robj_interface_RJiCUIndex[] ret = smisGetUnderlyingRMIObject().getCUIndex(ldkcIndex);
        mProviderLogger.info("getCUIndex returned");
        return ret;
    }

    /**
     * Overload for an LDKC index array, so one remote call covers several LDKCs.
     */
    @Override
    public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getCUIndex(Robj_interface_RJiLDKCIndex[])");
        Robj_interface_RJiCUIndex[] ret = smisGetUnderlyingRMIObject().getCUIndex(ldkcIndexes);
        mProviderLogger.info("getCUIndex returned");
        return ret;
    }

    /**
     * Overload for an LDKC index array plus a volume getting parameter; both objects go to the
     * device unchanged.
     */
    @Override
    public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes, Robj_interface_RJSetGettingParamVol paramVol) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getCUIndex(Robj_interface_RJiLDKCIndex[], Robj_interface_RJSetGettingParamVol)");
        Robj_interface_RJiCUIndex[] ret = smisGetUnderlyingRMIObject().getCUIndex(ldkcIndexes, paramVol);
        mProviderLogger.info("getCUIndex returned");
        return ret;
    }

    /**
     * Returns the CVAE records; this class adds only logging around the call.
     */
    @Override
    public Robj_interface_CVAEInfo[] getCVAEInfo() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_CVAEInfo[] ret = null;
        mProviderLogger.info("making RMI call to getCVAEInfo");
        ret = smisGetUnderlyingRMIObject().getCVAEInfo();
        mProviderLogger.info("getCVAEInfo returned");
        return ret;
    }

    /**
     * Returns the CVDEV count information as a single object.
     */
    @Override
    public Robj_interface_RJiCVDEVCountInfo getCVDEVCountInfo() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiCVDEVCountInfo ret = null;
        mProviderLogger.info("making RMI call to getCVDEVCountInfo");
        ret = smisGetUnderlyingRMIObject().getCVDEVCountInfo();
        mProviderLogger.info("getCVDEVCountInfo returned");
        return ret;
    }

    /**
     * Takes a raw ArrayList, which is why the parameter suppresses the warning. Element and result
     * types are not checked here, so callers cast the entries they read from the returned list.
     */
    @Override
    public ArrayList<?> getDataChangeTable(@SuppressWarnings("rawtypes") ArrayList requests) throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getDataChangeTable");
        ArrayList<?> ret = smisGetUnderlyingRMIObject().getDataChangeTable(requests);
        mProviderLogger.info("getDataChangeTable returned");
        return ret;
    }

    /**
     * Partial DCR cache information; compare getAllDCRInfo above, which returns the full DCR
     * records.
     */
    @Override
    public Robj_interface_DCRgetDCRCacheInfoPartial getDCRCacheInfoPartial() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_DCRgetDCRCacheInfoPartial ret = null;
        mProviderLogger.info("making RMI call to getDCRCacheInfoPartial");
        ret = smisGetUnderlyingRMIObject().getDCRCacheInfoPartial();
        mProviderLogger.info("getDCRCacheInfoPartial returned");
        return ret;
    }

    /**
     * Location data for DKA boards, returned as an array with no filter.
     */
    @Override
    public Robj_interface_RJiDkaInfo[] getDKALocation() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getDKALocation");
        Robj_interface_RJiDkaInfo[] ret = smisGetUnderlyingRMIObject().getDKALocation();
        mProviderLogger.info("getDKALocation returned");
        return ret;
    }

    /**
     * Declares GetRmiException like the other DISK status calls. The result is a single status
     * object.
     */
    @Override
    public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() throws java.rmi.RemoteException, GetRmiException {
        Robj_interface_DISKgetDKCStatusInfo ret = null;
        mProviderLogger.info("making RMI call to getDKCStatusInfo");
        ret = smisGetUnderlyingRMIObject().getDKCStatusInfo();
        mProviderLogger.info("getDKCStatusInfo returned");
        return ret;
    }

    /**
     * DKU status counterpart of getDKCStatusInfo, with the same exception contract.
     */
    @Override
    public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() throws java.rmi.RemoteException, GetRmiException {
        Robj_interface_DISKgetDKUStatusInfo ret = null;
        mProviderLogger.info("making RMI call to getDKUStatusInfo");
        ret = smisGetUnderlyingRMIObject().getDKUStatusInfo();
        mProviderLogger.info("getDKCStatusInfo returned");
        return ret;
    }

    /**
     * Returns the error log entries in one call; no paging happens here.
     */
    @Override
    public Robj_interface_DISKgetErrorLogInfo[] getErrorLogInfo() throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getErrorlogInfo");
        Robj_interface_DISKgetErrorLogInfo[] ret = smisGetUnderlyingRMIObject().getErrorLogInfo();
        mProviderLogger.info("getDKUStatusInfo retruned");
        return ret;
    }

    /**
     * Returns the device's error status as a String, unchanged.
     */
    @Override
    public String getErrorStatus() throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getErrorStatus");
        String ret = smisGetUnderlyingRMIObject().getErrorStatus();
        mProviderLogger.info("getErrorStatus returned");
        return ret;
    }

    /**
     * Takes parity group indexes, such as those returned by getPGIndex, and returns external
     * volume records.
     */
    @Override
    public Robj_interface_EXDExternalVolume[] getExternalVolumeInfo(Robj_interface_RJiPGIndex[] pgIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getExternalVolumeInfo");
        Robj_interface_EXDExternalVolume[] ret = smisGetUnderlyingRMIObject().getExternalVolumeInfo(pgIndexes);
        mProviderLogger.info("getExternalVolumeInfo returned");
        return ret;
    }

    /**
     * Extended variant of getExternalVolumeInfo over the same parity group index array.
     */
    @Override
    public Robj_interface_EXDExternalVolumeEx[] getExternalVolumeInfoEx(Robj_interface_RJiPGIndex[] pgIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getExternalVolumeInfoEx");
        Robj_interface_EXDExternalVolumeEx[] ret = smisGetUnderlyingRMIObject().getExternalVolumeInfoEx(pgIndexes);
        mProviderLogger.info("getExternalVolumeInfoEx returned");
        return ret;
    }

    /**
     * Returns FCoE port data for the whole device; it takes no port indexes.
     */
    @Override
    public Robj_interface_RJiFcoePortInfo[] getFcoePortInfo() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getFcoePortInfo");
        Robj_interface_RJiFcoePortInfo[] ret = smisGetUnderlyingRMIObject().getFcoePortInfo();
        mProviderLogger.info("getFcoePortInfo returned");
        return ret;
    }

    /**
     * The byte type and the id array are passed through together without validation.
     */
    @Override
    public Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte type, int[] ids) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getGuardRetention");
        Robj_interface_ODGDgetGuardRetention[] ret = smisGetUnderlyingRMIObject().getGuardRetention(type, ids);
        mProviderLogger.info("getGuardRetention returned");
        return ret;
    }

    /**
     * Returns the HDD records; there is no filter or caching in this class.
     */
    @Override
    public Robj_interface_DKCgetHDDInfo[] getHDDInfo() throws SANRmiException, java.rmi.RemoteException {
        Robj_interface_DKCgetHDDInfo[] ret = null;
        mProviderLogger.info("making RMI call to getHDDInfo");
        ret = smisGetUnderlyingRMIObject().getHDDInfo();
        mProviderLogger.info("getGuardRetention returned");
        return ret;
    }

    /**
     * Takes port indexes, such as those from getPortIndex, and returns host group detail for those
     * ports.
     */
    @Override
    public Robj_interface_RJiHostGroupInfoDetail[] getHostGroupInfoDetail(Robj_interface_RJiPortIndex[] portIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getHostGroupInfoDetail");
        Robj_interface_RJiHostGroupInfoDetail[] ret = smisGetUnderlyingRMIObject().getHostGroupInfoDetail(portIndexes);
        mProviderLogger.info("getHostGroupInfoDetail returned");
        return ret;
    }

    /**
     * Ex variant of the journal group query for one LDKC and CU number pair.
     */
    @Override
    public Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsEx(int ldkcNo, int cuNo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getHurAllJNLGrpsEx(arg0, arg1)");
        Robj_interface_RJiHURgetAllJNLGrps ret = smisGetUnderlyingRMIObject().getHurAllJNLGrpsEx(ldkcNo, cuNo);
        mProviderLogger.info("getHurAllJNLGrpsEx returned");
        return ret;
    }

    /**
     * Sx variant with the same two int arguments and result type as getHurAllJNLGrpsEx; only the
     * remote method differs.
     */
    @Override
    public Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsSx(int ldkcNo, int cuNo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getHurAllJNLGrpsSx(arg0, arg1)");
        Robj_interface_RJiHURgetAllJNLGrps ret = smisGetUnderlyingRMIObject().getHurAllJNLGrpsSx(ldkcNo, cuNo);
        mProviderLogger.info("getHurAllJNLGrpsSx returned");
        return ret;
    }

    /**
     * System option query for one LDKC number.
     */
    @Override
    public Robj_interface_RJiHURgetSystemOptionEx getHurSystemOption(int ldkcNo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getHurSystemOption");
        Robj_interface_RJiHURgetSystemOptionEx ret = smisGetUnderlyingRMIObject().getHurSystemOption(ldkcNo);
        mProviderLogger.info("getHurSystemOption returned");
        return ret;
    }

    /**
     * Full key license object; the Partial, Status and Ux variants below are separate remote
     * calls.
     */
    @Override
    public Robj_interface_PPKgetKeyLicense getKeyLicense() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getKeyLicense");
        Robj_interface_PPKgetKeyLicense ret = smisGetUnderlyingRMIObject().getKeyLicense();
        mProviderLogger.info("getKeyLicense returned");
        return ret;
    }

    /**
     * Partial key license records as an array.
     */
    @Override
    public Robj_interface_PPKgetKeyLicensePartial[] getKeyLicensePartial() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getKeyLicensePartial");
        Robj_interface_PPKgetKeyLicensePartial[] ret = smisGetUnderlyingRMIObject().getKeyLicensePartial();
        mProviderLogger.info("getKeyLicensePartial returned");
        return ret;
    }

    /**
     * Key license status records as an array.
     */
    @Override
    public Robj_interface_PPKgetKeyLicenseStatus[] getKeyLicenseStatus() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getKeyLicenseStatus");
        Robj_interface_PPKgetKeyLicenseStatus[] ret = smisGetUnderlyingRMIObject().getKeyLicenseStatus();
        mProviderLogger.info("getKeyLicenseStatus returned");
        return ret;
    }

    /**
     * Ux variant of the key license query, returning a single object.
     */
    @Override
    public Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getKeyLicenseUx");
        Robj_interface_PPKgetKeyLicenseUx ret = smisGetUnderlyingRMIObject().getKeyLicenseUx();
        mProviderLogger.info("getKeyLicenseUx returned");
        return ret;
    }

    /**
     * LDEV capacity summary; it takes no arguments.
     */
    @Override
    public Robj_interface_DISKgetLDEVCapacity getLDEVCapacity() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLDEVCapacity");
        Robj_interface_DISKgetLDEVCapacity ret = smisGetUnderlyingRMIObject().getLDEVCapacity();
        mProviderLogger.info("getLDEVCapacity returned");
        return ret;
    }

    /**
     * Version 2 of the capacity query, forwarded the same way with its own result type.
     */
    @Override
    public Robj_interface_DISKgetLDEVCapacity2 getLDEVCapacity2() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLDEVCapacity2");
        Robj_interface_DISKgetLDEVCapacity2 ret = smisGetUnderlyingRMIObject().getLDEVCapacity2();
        mProviderLogger.info("getLDEVCapacity2 returned");
        return ret;
    }

    /**
     * LDEV format progress; callers poll it through repeated calls, since this wrapper stores
     * nothing.
     */
    @Override
    public Robj_interface_CVSgetLDEVFormatProgInfo getLDEVFormatProgInfo() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_CVSgetLDEVFormatProgInfo ret = null;
        mProviderLogger.info("making RMI call to getLDEVFormatProgInfo");
        ret = smisGetUnderlyingRMIObject().getLDEVFormatProgInfo();
        mProviderLogger.info("getLDEVFormatProgInfo returned");
        return ret;
    }

    /**
     * LDEV id information for the whole device.
     */
    @Override
    public Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLDEVIDInfo");
        Robj_interface_CVSgetLDEVIDInfo[] ret = smisGetUnderlyingRMIObject().getLDEVIDInfo();
        mProviderLogger.info("getLDEVIDInfo returned");
        return ret;
    }

    /**
     * No-argument overload of getLDEVIndex. The overloads below narrow the query by CU, LDKC,
     * parity group or VDEV, and Java picks among them from the static argument type.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex();
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Overload for a single CU index; CU index objects can come from
     * smisCreateHitachiRMIObj(RJICUINDEX) or from getCUIndex.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex cuIndexArg) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex(Robj_interface_RJiCUIndex)");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex(cuIndexArg);
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Overload for a CU index array, so one call covers several CUs.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cuIndexes) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex(Robj_interface_RJiCUIndex[])");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex(cuIndexes);
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Overload for a single LDKC index from getLDKCIndex.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex ldkcIndex) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex(Robj_interface_RJiLDKCIndex)");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex(ldkcIndex);
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Overload for an LDKC index array.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex(Robj_interface_RJiLDKCIndex[])");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex(ldkcIndexes);
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Overload for an LDKC index array plus a volume getting parameter, matching the
     * three-argument form of getCUIndex.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes, Robj_interface_RJSetGettingParamVol paramVol) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex(Robj_interface_RJiLDKCIndex[], Robj_interface_RJSetGettingParamVol");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex(ldkcIndexes, paramVol);
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Overload keyed by parity group indexes.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex(Robj_interface_RJiPGIndex[])");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex(pgIndexes);
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Overload keyed by VDEV indexes; the VDEV index template in smisCreateHitachiRMIObj produces
     * objects of this type.
     */
    @Override
    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiVDEVIndex[] vdevIndexes) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVIndex(Robj_interface_RJiVDEVIndex[])");
        ret = smisGetUnderlyingRMIObject().getLDEVIndex(vdevIndexes);
        mProviderLogger.info("getLDEVIndex returned");
        return ret;
    }

    /**
     * Calls getLDEVInfoDetailEUx and casts the results to RJiLDEVInfoDetail
     */
    public Robj_interface_RJiLDEVInfoDetail[] getLDEVInfoDetail(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws java.rmi.RemoteException, SANRmiException {
        // The chain runs getLDEVInfoDetailEUx and then getLDEVInfoDetailSUx, so a single remote
        // call serves it, and the SUx log lines appear between this method's two.
        mProviderLogger.info("making RMI call to getLDEVInfoDetail(Robj_interface_RJiLDEVIndex[], Robj_interface_RJSetGettingParamLDEV)");
        Robj_interface_RJiLDEVInfoDetailEUx[] ret = this.getLDEVInfoDetailEUx(ldevIndexes, paramLDEV);
        mProviderLogger.info("getLDEVInfoDetailreturned");
        // An array cast checks the runtime component type of the array that the remote call built.
        // If that type is not assignable to RJiLDEVInfoDetail, this line throws
        // ClassCastException, whatever the elements are.
        return (Robj_interface_RJiLDEVInfoDetail[]) ret;
    }

    /**
     * Unlike the other detail variants, this one has its own remote method instead of casting the
     * SUx result.
     */
    @Override
    public Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVInfoDetail2[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVInfoDetail2(Robj_interface_RJiVDEVIndex[], Robj_interface_RJSetGettingParamLDEV)");
        ret = smisGetUnderlyingRMIObject().getLDEVInfoDetail2(ldevIndexes, paramLDEV);
        mProviderLogger.info("getLDEVInfoDetail2 returned");
        return ret;
    }

    /**
     * Calls getLDEVInfoDetailSUx and casts the results to EUx
     */
    public Robj_interface_RJiLDEVInfoDetailEUx[] getLDEVInfoDetailEUx(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws java.rmi.RemoteException, SANRmiException {
        // Same remote call as getLDEVInfoDetailSUx. The cast succeeds only when the returned
        // array's runtime type is an EUx array or an array of a subtype.
        return (Robj_interface_RJiLDEVInfoDetailEUx[]) getLDEVInfoDetailSUx(ldevIndexes, paramLDEV);
    }

    /**
     * Calls getLDEVInfoDetailSUx and casts the results to Ex
     */
    public Robj_interface_RJiLDEVInfoDetailEx[] getLDEVInfoDetailEx(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws java.rmi.RemoteException, SANRmiException {
        // The cast to an Ex array follows the same rule: it depends on the runtime array type from
        // the device, not on the declared SUx type.
        return (Robj_interface_RJiLDEVInfoDetailEx[]) getLDEVInfoDetailSUx(ldevIndexes, paramLDEV);
    }

    /**
     * The one remote call behind getLDEVInfoDetail and the EUx, Ex, Sx and Ux methods. Changing
     * what it returns changes all five of them.
     */
    @Override
    public Robj_interface_RJiLDEVInfoDetailSUx[] getLDEVInfoDetailSUx(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDEVInfoDetailSUx[] ret = null;
        mProviderLogger.info("making RMI call to getLDEVInfoDetailEUx(Robj_interface_RJiLDEVIndex[], Robj_interface_RJSetGettingParamLDEV)");
        ret = smisGetUnderlyingRMIObject().getLDEVInfoDetailSUx(ldevIndexes, paramLDEV);
        mProviderLogger.info("getLDEVInfoDetailSUx returned");
        return ret;
    }

    /**
     * Calls getLDEVInfoDetailSUx and casts the results to Sx
     */
    public Robj_interface_RJiLDEVInfoDetailSx[] getLDEVInfoDetailSx(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws java.rmi.RemoteException, SANRmiException {
        // Sx view of the SUx result; it makes no extra remote call and adds no logging of its own.
        return (Robj_interface_RJiLDEVInfoDetailSx[]) getLDEVInfoDetailSUx(ldevIndexes, paramLDEV);
    }

    /**
     * Calls getLDEVInfoDetailSUx and casts the results to Ux
     */
    public Robj_interface_RJiLDEVInfoDetailUx[] getLDEVInfoDetailUx(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws java.rmi.RemoteException, SANRmiException {
        // Ux view of the SUx result; it throws ClassCastException when the runtime array type does
        // not fit.
        return (Robj_interface_RJiLDEVInfoDetailUx[]) getLDEVInfoDetailSUx(ldevIndexes, paramLDEV);
    }

    /**
     * Statistics for the given LDEV indexes; the array goes to the device without checks.
     */
    @Override
    public Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLDEVStatisticInfo");
        Robj_interface_LDEVStatisticInfo[] ret = smisGetUnderlyingRMIObject().getLDEVStatisticInfo(ldevIndexes);
        mProviderLogger.info("getLDEVStatisticInfo returned");
        return ret;
    }

    /**
     * LDEV status records for the given indexes.
     */
    @Override
    public Robj_interface_LUNMgetLDEVStatus[] getLDEVStatus(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLDEVStatus");
        Robj_interface_LUNMgetLDEVStatus[] ret = smisGetUnderlyingRMIObject().getLDEVStatus(ldevIndexes);
        mProviderLogger.info("getLDEVStatus returned");
        return ret;
    }

    /**
     * The LDKC indexes returned here are inputs for the getCUIndex and getLDEVIndex overloads that
     * take RJiLDKCIndex.
     */
    @Override
    public Robj_interface_RJiLDKCIndex[] getLDKCIndex() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLDKCIndex[] ret = null;
        mProviderLogger.info("making RMI call to getLDKCIndex");
        ret = smisGetUnderlyingRMIObject().getLDKCIndex();
        mProviderLogger.info("getLDKCIndex returned");
        return ret;
    }

    /**
     * No-argument overload of the logged-on user query.
     */
    @Override
    public Robj_interface_LogonUserInfo[] getLogonUserList() throws SANRmiException, java.rmi.RemoteException {
        Robj_interface_LogonUserInfo[] ret = null;
        mProviderLogger.info("making RMI call to getLogonUserList()");
        ret = smisGetUnderlyingRMIObject().getLogonUserList();
        mProviderLogger.info("getLogonUserList returned");
        return ret;
    }

    /**
     * Overload with an int flags value that is forwarded unchanged; this class does not interpret
     * its bits.
     */
    @Override
    public Robj_interface_LogonUserInfo[] getLogonUserList(int flags) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getLogonUserList(int)");
        Robj_interface_LogonUserInfo[] ret = smisGetUnderlyingRMIObject().getLogonUserList(flags);
        mProviderLogger.info("getLogonUserList returned");
        return ret;
    }

    /**
     * LU path indexes for the given LDEVs.
     */
    @Override
    public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLUPathIndex(Robj_interface_RJiLDEVIndex[])");
        Robj_interface_RJiLUPathIndex[] ret = smisGetUnderlyingRMIObject().getLUPathIndex(ldevIndexes);
        mProviderLogger.info("getLUPathIndex returned");
        return ret;
    }

    /**
     * Overload for a single port index.
     */
    @Override
    public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex portIndex) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLUPathIndex(Robj_interface_RJiPortIndex)");
        Robj_interface_RJiLUPathIndex[] ret = smisGetUnderlyingRMIObject().getLUPathIndex(portIndex);
        mProviderLogger.info("getLUPathIndex returned");
        return ret;
    }

    /**
     * Overload for a port index array, so one call covers several ports.
     */
    @Override
    public Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex[] portIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLUPathIndex(Robj_interface_RJiPortIndex[])");
        Robj_interface_RJiLUPathIndex[] ret = smisGetUnderlyingRMIObject().getLUPathIndex(portIndexes);
        mProviderLogger.info("getLUPathIndex returned");
        return ret;
    }

    /**
     * No-argument overload that returns LUSE detail for the whole device.
     */
    @Override
    public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiLUSEInfoDetail[] ret = null;
        mProviderLogger.info("making RMI call to getLUSEInfoDetail()");
        ret = smisGetUnderlyingRMIObject().getLUSEInfoDetail();
        mProviderLogger.info("getLUSEInfoDetail returned");
        return ret;
    }

    /**
     * Overload limited to the given LDEV indexes.
     */
    @Override
    public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[])");
        Robj_interface_RJiLUSEInfoDetail[] ret = smisGetUnderlyingRMIObject().getLUSEInfoDetail(ldevIndexes);
        mProviderLogger.info("getLUSEInfoDetail returned");
        return ret;
    }

    /**
     * First of seven getMonitorInfo overloads. Java picks one at compile time from the static type
     * of argInfo, so each argument type reaches its own remote method and result type.
     */
    @Override
    public Robj_interface_MonMonitoringInfoLDKC getMonitorInfo(Robj_interface_ArgMonitoringInfoLDKC argInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMonitorInfo(Robj_interface_ArgMonitoringInfoLDKC)");
        Robj_interface_MonMonitoringInfoLDKC ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
        mProviderLogger.info("getMonitorInfo returned");
        return ret;
    }

    /**
     * Overload for the CHACHP composition argument; the log text names the argument type so that
     * the overloads can be told apart in logs.
     */
    @Override
    public Robj_interface_HIHsmCHACHPCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHACHPCompositionInfoArgInfo argInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMonitorInfo(Robj_interface_HIHsmCHACHPCompositionInfoArgInfo)");
        Robj_interface_HIHsmCHACHPCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
        mProviderLogger.info("getMonitorInfo returned");
        return ret;
    }

    /**
     * Overload for the CHASM composition argument, forwarded without inspection.
     */
    @Override
    public Robj_interface_HIHsmCHASMCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHASMCompositionInfoArgInfo argInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMonitorInfo(Robj_interface_HIHsmCHASMCompositionInfoArgInfo)");
        Robj_interface_HIHsmCHASMCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
        mProviderLogger.info("getMonitorInfo returned");
        return ret;
    }

    /**
     * Overload for the DKADKP composition argument.
     */
    @Override
    public Robj_interface_HIHsmDKADKPCompositionInfo getMonitorInfo(Robj_interface_HIHsmDKADKPCompositionInfoArgInfo argInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMonitorInfo(Robj_interface_HIHsmDKADKPCompositionInfoArgInfo)");
        Robj_interface_HIHsmDKADKPCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
        mProviderLogger.info("getMonitorInfo returned");
        return ret;
    }

    /**
     * Overload for the LDEV monitoring argument.
     */
    @Override
    public Robj_interface_HIHsmLdevInfo getMonitorInfo(Robj_interface_HIHsmLdevArgInfo argInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMonitorInfo(Robj_interface_HIHsmLdevArgInfo)");
        Robj_interface_HIHsmLdevInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
        mProviderLogger.info("getMonitorInfo returned");
        return ret;
    }

    /**
     * Overload for the manual plan progress argument, whose Ex types differ from the composition
     * overloads.
     */
    @Override
    public Robj_interface_HIHsmManualPlanProgressEx getMonitorInfo(Robj_interface_HIHsmManualPlanProgressArgInfoEx argInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMonitorInfo(Robj_interface_HIHsmManualPlanProgressArgInfoEx)");
        Robj_interface_HIHsmManualPlanProgressEx ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
        mProviderLogger.info("getMonitorInfo returned");
        return ret;
    }

    /**
     * Overload for the MPPCBMP composition argument.
     */
    @Override
    public Robj_interface_HIHsmMPPCBMPCompositionInfo getMonitorInfo(Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo argInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMonitorInfo(Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo)");
        Robj_interface_HIHsmMPPCBMPCompositionInfo ret = smisGetUnderlyingRMIObject().getMonitorInfo(argInfo);
        mProviderLogger.info("getMonitorInfo returned");
        return ret;
    }

    /**
     * Location data for MP blades, with no arguments.
     */
    @Override
    public Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getMPBladeLocation");
        Robj_interface_RJiMpbladeInfo[] ret = smisGetUnderlyingRMIObject().getMPBladeLocation();
        mProviderLogger.info("getMPBladeLocation returned");
        return ret;
    }

    /**
     * Frequency distribution for the given pools; the pool array is forwarded as it is.
     */
    @Override
    public Robj_interface_POOLgetPbTSMFrequencyDistributionInfo[] getPbTSMFrequencyDistribution(Robj_interface_PbTSMFrequencyDistributionPool[] pools) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getPbTSMFrequencyDistribution");
        Robj_interface_POOLgetPbTSMFrequencyDistributionInfo[] ret = smisGetUnderlyingRMIObject().getPbTSMFrequencyDistribution(pools);
        mProviderLogger.info("getPbTSMFrequencyDistribution returned");
        return ret;
    }

    /**
     * Monitor operation info keyed by pool indexes, such as the POOLINDEX clones from
     * smisCreateHitachiRMIObj.
     */
    @Override
    public Robj_interface_POOLgetPbTSMMonitorOperationInfo[] getPbTSMMonitorOperationInfo(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getPbTSMMonitorOperationInfo");
        Robj_interface_POOLgetPbTSMMonitorOperationInfo[] ret = smisGetUnderlyingRMIObject().getPbTSMMonitorOperationInfo(poolIndexes);
        mProviderLogger.info("getPbTSMMonitorOperationInfo returned");
        return ret;
    }

    /**
     * PDEV information as a single object.
     */
    @Override
    public Robj_interface_DKCgetPDEVInfo getPDEVInfo() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_DKCgetPDEVInfo ret = null;
        mProviderLogger.info("making RMI call to getPDEVInfo");
        ret = smisGetUnderlyingRMIObject().getPDEVInfo();
        mProviderLogger.info("getPDEVInfo returned");
        return ret;
    }

    /**
     * Version 2 of the PDEV query with its own result type.
     */
    @Override
    public Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_DKCgetPDEVInfo2 ret = null;
        mProviderLogger.info("making RMI call to getPDEVInfo2");
        ret = smisGetUnderlyingRMIObject().getPDEVInfo2();
        mProviderLogger.info("getPDEVInfo2 returned");
        return ret;
    }

    /**
     * Parity group encryption info, selected by an Ex device getting parameter.
     */
    @Override
    public Robj_interface_CVSgetPGEncryptionInfo[] getPGEncryptionInfo(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPGEncryptionInfo");
        Robj_interface_CVSgetPGEncryptionInfo[] ret = smisGetUnderlyingRMIObject().getPGEncryptionInfo(paramDevice);
        mProviderLogger.info("getPGEncryptionInfo returned");
        return ret;
    }

    /**
     * Ex variant of the encryption query over the same parameter type.
     */
    @Override
    public Robj_interface_CVSgetPGEncryptionInfoEx[] getPGEncryptionInfoEx(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPGEncryptionInfoEx");
        Robj_interface_CVSgetPGEncryptionInfoEx[] ret = smisGetUnderlyingRMIObject().getPGEncryptionInfoEx(paramDevice);
        mProviderLogger.info("getPGEncryptionInfoEx returned");
        return ret;
    }

    /**
     * No-argument overload of getPGIndex. The other two overloads differ only in the static type
     * of paramDevice.
     */
    @Override
    public Robj_interface_RJiPGIndex[] getPGIndex() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPGIndex[] ret = null;
        mProviderLogger.info("making RMI call to getPGIndex()");
        ret = smisGetUnderlyingRMIObject().getPGIndex();
        mProviderLogger.info("getPGIndex returned");
        return ret;
    }

    /**
     * Overload taking the plain device getting parameter.
     */
    @Override
    public Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDevice paramDevice) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPGIndex[] ret = null;
        mProviderLogger.info("making RMI call to getPGIndex(Robj_interface_RJSetGettingParamDevice)");
        ret = smisGetUnderlyingRMIObject().getPGIndex(paramDevice);
        mProviderLogger.info("getPGIndex returned");
        return ret;
    }

    /**
     * Overload taking the Ex device getting parameter.
     */
    @Override
    public Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPGIndex(Robj_interface_RJSetGettingParamDeviceEx)");
        Robj_interface_RJiPGIndex[] ret = smisGetUnderlyingRMIObject().getPGIndex(paramDevice);
        mProviderLogger.info("getPGIndex returned");
        return ret;
    }

    /**
     * Detail records for the given parity group indexes.
     */
    @Override
    public Robj_interface_RJiPGInfoDetail[] getPGInfoDetail(Robj_interface_RJiPGIndex[] pgIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPGInfoDetail(Robj_interface_RJiPGIndex)");
        Robj_interface_RJiPGInfoDetail[] ret = smisGetUnderlyingRMIObject().getPGInfoDetail(pgIndexes);
        mProviderLogger.info("getPGInfoDetailEx returned");
        return ret;
    }

    /**
     * Version 2 of the parity group detail query over the same index array.
     */
    @Override
    public Robj_interface_RJiPGInfoDetail2[] getPGInfoDetail2(Robj_interface_RJiPGIndex[] pgIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPGInfoDetail2(Robj_interface_RJiPGIndex)");
        Robj_interface_RJiPGInfoDetail2[] ret = smisGetUnderlyingRMIObject().getPGInfoDetail2(pgIndexes);
        mProviderLogger.info("getPGInfoDetail2 returned");
        return ret;
    }

    /**
     * Ex variant of the parity group detail query.
     */
    @Override
    public Robj_interface_RJiPGInfoDetailEx[] getPGInfoDetailEx(Robj_interface_RJiPGIndex[] pgIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPGInfoDetailEx(Robj_interface_RJiPGIndex)");
        Robj_interface_RJiPGInfoDetailEx[] ret = smisGetUnderlyingRMIObject().getPGInfoDetailEx(pgIndexes);
        mProviderLogger.info("getPGInfoDetailEx returned");
        return ret;
    }

    /**
     * Maps parity group indexes to their LDEV indexes in one call.
     */
    @Override
    public Robj_interface_RJiPGLDEVIndex[] getPGLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPGLDEVIndex");
        Robj_interface_RJiPGLDEVIndex[] ret = smisGetUnderlyingRMIObject().getPGLDEVIndex(pgIndexes);
        mProviderLogger.info("getPGLDEVIndex returned");
        return ret;
    }

    /**
     * Pool volume info for the given pool indexes; see smisGetPoolVolInfoSx for the request-object
     * form.
     */
    @Override
    public Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getPoolVolInfo");
        Robj_interface_POOLgetPoolVolInfo[] ret = smisGetUnderlyingRMIObject().getPoolVolInfo(poolIndexes);
        mProviderLogger.info("getPoolVolInfo returned");
        return ret;
    }

    /**
     * Version 2 of the pool volume query. It returns the same element type as getPoolVolInfo, so
     * callers cannot tell from the type which one produced a result.
     */
    @Override
    public Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo2(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getPoolVolInfo2");
        Robj_interface_POOLgetPoolVolInfo[] ret = smisGetUnderlyingRMIObject().getPoolVolInfo2(poolIndexes);
        mProviderLogger.info("getPoolVolInfo2 returned");
        return ret;
    }

    /**
     * Port attribute details for every port, with no index argument.
     */
    @Override
    public Robj_interface_RJiPortAttributeInfoDetail[] getPortAttributeInfoDetail() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPortAttributeInfoDetail[] ret = null;
        mProviderLogger.info("making RMI call to getPortAttributeInfoDetail");
        ret = smisGetUnderlyingRMIObject().getPortAttributeInfoDetail();
        mProviderLogger.info("getPortAttributeInfoDetail returned");
        return ret;
    }

    /**
     * The port indexes returned here are inputs for getHostGroupInfoDetail, getLUPathIndex and
     * getPortStatisticInfo.
     */
    @Override
    public Robj_interface_RJiPortIndex[] getPortIndex() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPortIndex[] ret = null;
        mProviderLogger.info("making RMI call to getPortIndex");
        ret = smisGetUnderlyingRMIObject().getPortIndex();
        mProviderLogger.info("getPortIndex returned");
        return ret;
    }

    /**
     * Port details for every port.
     */
    @Override
    public Robj_interface_RJiPortInfoDetail[] getPortInfoDetail() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPortInfoDetail[] ret = null;
        mProviderLogger.info("making RMI call to getPortInfoDetail");
        ret = smisGetUnderlyingRMIObject().getPortInfoDetail();
        mProviderLogger.info("getPortInfoDetail returned");
        return ret;
    }

    /**
     * Statistics for the given port indexes.
     */
    @Override
    public Robj_interface_PortStatisticInfo[] getPortStatisticInfo(Robj_interface_RJiPortIndex[] portIndexes) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPortStatisticInfo");
        Robj_interface_PortStatisticInfo[] ret = smisGetUnderlyingRMIObject().getPortStatisticInfo(portIndexes);
        mProviderLogger.info("getPortStatisticInfo returned");
        return ret;
    }

    /**
     * Program product keys for the whole device.
     */
    @Override
    public Robj_interface_PPKgetPPKey[] getPPKey() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_PPKgetPPKey[] ret = null;
        mProviderLogger.info("making RMI call to getPPKey");
        ret = smisGetUnderlyingRMIObject().getPPKey();
        mProviderLogger.info("getPPKey returned");
        return ret;
    }

    /**
     * Partial variant of the program product key query.
     */
    @Override
    public Robj_interface_PPKgetPPKeyPartial[] getPPKeyPartial() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_PPKgetPPKeyPartial[] ret = null;
        mProviderLogger.info("making RMI call to getPPKeyPartial");
        ret = smisGetUnderlyingRMIObject().getPPKeyPartial();
        mProviderLogger.info("getPPKeyPartial returned");
        return ret;
    }

    /**
     * Progress of the pre quick format, as a single object.
     */
    @Override
    public Robj_interface_CVSgetPreQuickFormatProgInfo getPreQuickFormatProgInfo() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getPreQuickFormatProgInfo");
        Robj_interface_CVSgetPreQuickFormatProgInfo ret = smisGetUnderlyingRMIObject().getPreQuickFormatProgInfo();
        mProviderLogger.info("getPreQuickFormatProgInfo returned");
        return ret;
    }

    /**
     * PRM class information.
     */
    @Override
    public Robj_interface_RJiPRMClass getPRMClass() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPRMClass ret = null;
        mProviderLogger.info("making RMI call to getPRMClass");
        ret = smisGetUnderlyingRMIObject().getPRMClass();
        mProviderLogger.info("getPRMClass returned");
        return ret;
    }

    /**
     * PRM name information.
     */
    @Override
    public Robj_interface_RJiPRMName getPRMName() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPRMName ret = null;
        mProviderLogger.info("making RMI call to getPPRMName");
        ret = smisGetUnderlyingRMIObject().getPRMName();
        mProviderLogger.info("getPPRMName returned");
        return ret;
    }

    /**
     * Usable PRM ids as an array.
     */
    @Override
    public Robj_interface_RJiPRMUsableID[] getPRMUsableID() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiPRMUsableID[] ret = null;
        mProviderLogger.info("making RMI call to getPRMUsableID");
        ret = smisGetUnderlyingRMIObject().getPRMUsableID();
        mProviderLogger.info("getPRMUsableID returned");
        return ret;
    }

    /**
     * Returns a plain int progress value; no exception is wrapped here beyond what obtaining the
     * connection raises.
     */
    @Override
    public int getProgInfo() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getProgInfo");
        int ret = smisGetUnderlyingRMIObject().getProgInfo();
        mProviderLogger.info("getProgInfo returned");
        return ret;
    }

    /**
     * Quick format progress.
     */
    @Override
    public Robj_interface_CVSgetQuickFormatProgInfo getQuickFormatProgInfo() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getQuickFormatProgInfo");
        Robj_interface_CVSgetQuickFormatProgInfo ret = smisGetUnderlyingRMIObject().getQuickFormatProgInfo();
        mProviderLogger.info("getQuickFormatProgInfo returned");
        return ret;
    }

    /**
     * Resource names for the given type and ids, both forwarded unchanged.
     */
    @Override
    public Robj_interface_RJiResourceName[] getResourceName(int resourceType, int[] ids) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getResourceName");
        Robj_interface_RJiResourceName[] ret = smisGetUnderlyingRMIObject().getResourceName(resourceType, ids);
        mProviderLogger.info("getResourceName returned");
        return ret;
    }

    /**
     * Detail of one CTG on one LDKC; the short and int arguments go through as they are.
     */
    @Override
    public Robj_interface_RJiRMCPget1CTGDetail getRmcp1CTGDetail(short ldkcNo, int ctgNo) throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getRmcp1CTGDetail");
        Robj_interface_RJiRMCPget1CTGDetail ret = smisGetUnderlyingRMIObject().getRmcp1CTGDetail(ldkcNo, ctgNo);
        mProviderLogger.info("getRmcp1CTGDetail returned");
        return ret;
    }

    /**
     * CTG list for one LDKC.
     */
    @Override
    public Robj_interface_RJiRMCPgetCTG getRmcpCTG(short ldkcNo) throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getRmcpCTG");
        Robj_interface_RJiRMCPgetCTG ret = smisGetUnderlyingRMIObject().getRmcpCTG(ldkcNo);
        mProviderLogger.info("getRmcpCTG returned");
        return ret;
    }

    /**
     * CU option settings for one LDKC. Unlike its neighbours, it declares SANRmiException.
     */
    @Override
    public Robj_interface_RJiRMCPCUOption getRmcpCUOption(short ldkcNo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getRmcpCUOption");
        Robj_interface_RJiRMCPCUOption ret = smisGetUnderlyingRMIObject().getRmcpCUOption(ldkcNo);
        mProviderLogger.info("getRmcpCUOption returned");
        return ret;
    }

    /**
     * MRCU information for one LDKC and MRCU number.
     */
    @Override
    public Robj_interface_RJiRMCPgetMRCU getRmcpMRCU(short ldkcNo, int mrcuNo) throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getRmcpMRCU");
        Robj_interface_RJiRMCPgetMRCU ret = smisGetUnderlyingRMIObject().getRmcpMRCU(ldkcNo, mrcuNo);
        mProviderLogger.info("getRmcpMRCU returned");
        return ret;
    }

    /**
     * The log line reads ldevIndexes.length before any remote work, so a null array fails here
     * with NullPointerException and never reaches the device.
     */
    @Override
    public Robj_interface_RJiRMCPgetPair getRmcpPair(int pairGroupId, Robj_interface_RJiLDEVIndex[] ldevIndexes) throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getRmcpPair with " + ldevIndexes.length + " elements");
        Robj_interface_RJiRMCPgetPair ret = smisGetUnderlyingRMIObject().getRmcpPair(pairGroupId, ldevIndexes);
        mProviderLogger.info("getRmcpPair returned");
        return ret;
    }

    /**
     * No-argument overload that returns every timeout value.
     */
    @Override
    public RmiTimeoutValue[] getRmiTimeoutValue() throws SANRmiException, java.rmi.RemoteException {
        RmiTimeoutValue[] ret = null;
        mProviderLogger.info("making RMI call to getRmiTimeoutValue()");
        ret = smisGetUnderlyingRMIObject().getRmiTimeoutValue();
        mProviderLogger.info("getRmiTimeoutValue returned");
        return ret;
    }

    /**
     * Overload that returns the timeout value for one name; the String goes to the device
     * unchanged.
     */
    @Override
    public RmiTimeoutValue getRmiTimeoutValue(String name) throws SANRmiException, java.rmi.RemoteException {
        RmiTimeoutValue ret = null;
        mProviderLogger.info("making RMI call to getRmiTimeoutValue(String)");
        ret = smisGetUnderlyingRMIObject().getRmiTimeoutValue(name);
        mProviderLogger.info("getRmiTimeoutValue returned");
        return ret;
    }

    /**
     * Returns the Date that the device reports; no conversion to local time happens here.
     */
    @Override
    public Date getServerTime() throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getServerTime");
        Date ret = smisGetUnderlyingRMIObject().getServerTime();
        mProviderLogger.info("getServerTime returned");
        return ret;
    }

    /**
     * Set status as a plain int.
     */
    @Override
    public int getSetStatus() throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getSetStatus");
        int ret = smisGetUnderlyingRMIObject().getSetStatus();
        mProviderLogger.info("getSetStatus returned");
        return ret;
    }

    /**
     * Set status as a String; the log after the call reuses the getSetStatus wording.
     */
    @Override
    public String getSetStatusEx() throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to getSetStatusEx");
        String ret = smisGetUnderlyingRMIObject().getSetStatusEx();
        mProviderLogger.info("getSetStatus returned");
        return ret;
    }

    /**
     * smisValidateHitachiRMIObject uses the same remote method as its liveness probe, so calling
     * this wrapper on a live connection runs it twice.
     */
    @Override
    public Robj_interface_BASEgetSetStatusSx getSetStatusSx() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getSetStatusSx");
        Robj_interface_BASEgetSetStatusSx ret = smisGetUnderlyingRMIObject().getSetStatusSx();
        mProviderLogger.info("getSetStatusSx returned");
        return ret;
    }

    /**
     * Shredding status for one LDKC.
     */
    @Override
    public Robj_interface_DKCgetShreddingStatus[] getShreddingStatus(int ldkcNo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getShreddingStatus");
        Robj_interface_DKCgetShreddingStatus[] ret = smisGetUnderlyingRMIObject().getShreddingStatus(ldkcNo);
        mProviderLogger.info("getShreddingStatus returned");
        return ret;
    }

    /**
     * ShadowImage pair volume info selected by the pair parameter object.
     */
    @Override
    public Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm pairParm) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getSIPairVolInf");
        Robj_interface_RJiSIgetPairStatus ret = smisGetUnderlyingRMIObject().getSIPairVolInf(pairParm);
        mProviderLogger.info("getSIPairVolInf returned");
        return ret;
    }

    /**
     * Server name used in the RMI URL, as the host argument of checkLicenseSx, and in most
     * connection log lines.
     */
    private String getSMISDeviceName() {
        return deviceData.getServer();
    }

    /**
     * Read only when the license check runs; no log line in this class includes it.
     */
    private String getSMISDevicePwd() {
        return deviceData.getPwd();
    }

    /**
     * Passed through from DeviceData for other code; this class never reads it itself.
     */
    public String getSMISDeviceRestrictedPoolString() {
        return deviceData.getRestrictedPoolString();
    }

    /**
     * Also passed through from DeviceData without use in this class.
     */
    public String getSMISDeviceRestrictedVVolForSnapshot() {
        return deviceData.getRestrictedVVolForSnapshot();
    }

    /**
     * User name sent to checkLicenseSx together with the password.
     */
    private String getSMISDeviceUser() {
        return deviceData.getUser();
    }

    /**
     * Returns the mapping given to the constructor; the field is final, so the value never
     * changes.
     */
    public RMIObjectMapping getSMISMappingContainer() {
        return container;
    }

    /**
     * SSID detail for the whole device.
     */
    @Override
    public Robj_interface_RJiSSIDInfoDetail getSSIDInfoDetail() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getSSIDInfoDetail");
        Robj_interface_RJiSSIDInfoDetail ret = smisGetUnderlyingRMIObject().getSSIDInfoDetail();
        mProviderLogger.info("getSSIDInfoDetail returned");
        return ret;
    }

    /**
     * The int result is also written to the provider log.
     */
    @Override
    public int getStatusInfo() throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to getStatusInfo");
        int ret = smisGetUnderlyingRMIObject().getStatusInfo();
        mProviderLogger.info("getStatusInfo returned: " + ret);
        return ret;
    }

    /**
     * String concatenation in the log calls toString on the result, or writes "null" when the
     * result is null.
     */
    @Override
    public Object getStatusInfoEx() throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to getStatusInfoEx");
        Object ret = smisGetUnderlyingRMIObject().getStatusInfoEx();
        mProviderLogger.info("getStatusInfoEx returned: " + ret);
        return ret;
    }

    /**
     * Subsystem information, with a GetRmiException contract.
     */
    @Override
    public Robj_interface_DISKgetSubsystemInfo getSubsystemInfo() throws java.rmi.RemoteException, GetRmiException {
        Robj_interface_DISKgetSubsystemInfo ret = null;
        mProviderLogger.info("making RMI call to getSubsystemInfo");
        ret = smisGetUnderlyingRMIObject().getSubsystemInfo();
        mProviderLogger.info("getSubsystemInfo returned");
        return ret;
    }

    /**
     * Ex variant of the subsystem query.
     */
    @Override
    public Robj_interface_DISKgetSubsystemInfoEx getSubsystemInfoEx() throws java.rmi.RemoteException, GetRmiException {
        Robj_interface_DISKgetSubsystemInfoEx ret = null;
        mProviderLogger.info("making RMI call to getSubsystemInfoEx");
        ret = smisGetUnderlyingRMIObject().getSubsystemInfoEx();
        mProviderLogger.info("getSubsystemInfoEx returned");
        return ret;
    }

    /**
     * System options as an array.
     */
    @Override
    public Robj_interface_DKCgetSystemOption[] getSystemOption() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_DKCgetSystemOption[] ret = null;
        mProviderLogger.info("making RMI call to getSystemOption");
        ret = smisGetUnderlyingRMIObject().getSystemOption();
        mProviderLogger.info("getSystemOption returned");
        return ret;
    }

    /**
     * VDEV indexes selected by the plain device getting parameter.
     */
    @Override
    public Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice paramDevice) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiVDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getVDEVIndex(Robj_interface_RJSetGettingParamDevice)");
        ret = smisGetUnderlyingRMIObject().getVDEVIndex(paramDevice);
        mProviderLogger.info("getVDEVIndex returned");
        return ret;
    }

    /**
     * VDEV indexes selected by the Ex device getting parameter.
     */
    @Override
    public Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiVDEVIndex[] ret = null;
        mProviderLogger.info("making RMI call to getVDEVIndex(Robj_interface_RJSetGettingParamDeviceEx)");
        ret = smisGetUnderlyingRMIObject().getVDEVIndex(paramDevice);
        mProviderLogger.info("getVDEVIndex returned");
        return ret;
    }

    /**
     * Detail for the given VDEV indexes, for example those returned by getVDEVIndex.
     */
    @Override
    public Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] vdevIndexes) throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_RJiVDEVInfoDetail[] ret = null;
        mProviderLogger.info("making RMI call to getVDEVInfoDetail");
        ret = smisGetUnderlyingRMIObject().getVDEVInfoDetail(vdevIndexes);
        mProviderLogger.info("getVDEVInfoDetail returned");
        return ret;
    }

    /**
     * Version information in Ex form.
     */
    @Override
    public Robj_interface_DISKgetVersionInfoEx getVersionInfoEx() throws java.rmi.RemoteException, SANRmiException {
        Robj_interface_DISKgetVersionInfoEx ret = null;
        mProviderLogger.info("making RMI call to getVersionInfoEx");
        ret = smisGetUnderlyingRMIObject().getVersionInfoEx();
        mProviderLogger.info("getVersionInfoEx returned");
        return ret;
    }

    /**
     * Forwards the device health check. It runs after the getSetStatusSx probe, so a dead
     * connection is rebuilt before this call is tried.
     */
    @Override
    public void healthCheck() throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to healthCheck");
        smisGetUnderlyingRMIObject().healthCheck();
        mProviderLogger.info("healthCheck returned");
    }

    /**
     * Is this a Domestic Device
     * @return the domestic
     */
    public boolean isDomestic() {
        // Reflects every license check this instance has made, because the flag is only ever set
        // to true.
        return mDomestic;
    }

    /**
     * Is this an Overseas Device
     * @return the overSeas
     */
    public boolean isOverSeas() {
        // Like isDomestic, it stays true once any connection has reported an external device.
        return mOverSeas;
    }

    /**
     * Tries to take the device lock up to lockRetries times and retries only on the busy error.
     * Other exceptions are rethrown at once, as is the busy error on the last attempt. The return
     * value is the last device result.
     */
    @Override
    public int lock() throws java.rmi.RemoteException, GetRmiException {
        // 2 is both the starting value and the result that keeps the loop going. A plain return of
        // 2 from the device therefore starts another attempt, without the sleep that the exception
        // path takes.
        int ret = 2;
        for (int x = 1; x <= lockRetries && ret == 2; x++) {
            try {
                mProviderLogger.info("making RMI call to lock");
                ret = smisGetUnderlyingRMIObject().lock();
                mProviderLogger.info("lock returned");
            } catch (GetRmiException gre) {
                // Error code 2 with error data 9000 is the only case that is retried; the log
                // wording treats it as another user holding the lock. Example with lockRetries 3
                // and lockWaitTime 10: attempts 1 and 2 fail this way and each sleeps 10000 ms,
                // then attempt 3 fails and the exception is rethrown, about 20 seconds after the
                // first call.
                if (2 == gre.getErrCode() && 9000 == gre.getErrData()) {
                    if (x >= lockRetries) {
                        mProviderLogger.log(Level.SEVERE, "Lock failed {0} times, failing request", lockRetries);
                        throw gre;
                    }
                    mProviderLogger.log(Level.WARNING, "Another user has lock, retry in {0} seconds", lockWaitTime);
                    try {
                        // An interrupt only cuts the wait short; the loop still goes on to the
                        // next attempt.
                        Thread.sleep(lockWaitTime * 1000);
                    } catch (InterruptedException ie) {
                        mProviderLogger.log(Level.INFO, "Sleep interrupted");
                    }
                } else {
                    throw gre;
                }
            }
        }
        // When every attempt returned 2 without an exception, the caller receives 2.
        return ret;
    }

    /**
     * Uses the stored connection directly instead of smisGetUnderlyingRMIObject, so it does no
     * probe, no reconnect and no shutdown check. With no connection stored it only logs.
     */
    @Override
    public void logOff() throws java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to logOff");
        RmiObj_07_00_00 rmiObj = smisGetRmiobj();
        if (null != rmiObj) {
            rmiObj.logOff();
            mProviderLogger.info("logOff returned");
        } else {
            mProviderLogger.info("Invalud RMI object, unable to logoff");
        }
    }

    /**
     * Forwards four int arguments unchanged to the remote refreshEx and returns its int result.
     */
    @Override
    public int refreshEx(int first, int second, int third, int fourth) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to refreshEx");
        int ret = smisGetUnderlyingRMIObject().refreshEx(first, second, third, fourth);
        mProviderLogger.info("refreshEx returned");
        return ret;
    }

    /**
     * Five-argument refresh variant, forwarded the same way.
     */
    @Override
    public int refreshSx(int first, int second, int third, int fourth, int fifth) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to refreshSx");
        int ret = smisGetUnderlyingRMIObject().refreshSx(first, second, third, fourth, fifth);
        mProviderLogger.info("refreshSx returned");
        return ret;
    }

    /**
     * Refresh for one LDKC number.
     */
    @Override
    public int refreshUx(int ldkcNo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to refreshUx");
        int ret = smisGetUnderlyingRMIObject().refreshUx(ldkcNo);
        mProviderLogger.info("refreshUx returned");
        return ret;
    }

    /**
     * Remote power switch status as an int.
     */
    @Override
    public int remotePowerSwitchStatus() throws java.rmi.RemoteException, SANRmiException {
        int ret = 0;
        mProviderLogger.info("making RMI call to remotePowerSwitchStatus()");
        ret = smisGetUnderlyingRMIObject().remotePowerSwitchStatus();
        mProviderLogger.info("remotePowerSwitchStatus returned");
        return ret;
    }

    /**
     * Cancels pending set operations on the device, under a SetRmiException contract.
     */
    @Override
    public void setAllCansel() throws java.rmi.RemoteException, SetRmiException {
        mProviderLogger.info("making RMI call to setAllCansel");
        smisGetUnderlyingRMIObject().setAllCansel();
        mProviderLogger.info("setAllCansel returned");
    }

    /**
     * Sends the raw method list in one call; elements are not checked here.
     */
    @Override
    public int setAllMethods(List methods) throws java.rmi.RemoteException, SetRmiException {
        mProviderLogger.info("making RMI call to setAllMethods");
        int ret = smisGetUnderlyingRMIObject().setAllMethods(methods);
        mProviderLogger.info("setAllMethods returned");
        return ret;
    }

    /**
     * Commits the current transaction. Like every step of the sequence it gets the connection
     * again, possibly a rebuilt one.
     */
    @Override
    public void setCommit() throws java.rmi.RemoteException, SetRmiException {
        mProviderLogger.info("making RMI call to setCommit");
        smisGetUnderlyingRMIObject().setCommit();
        mProviderLogger.info("setCommit returned");
    }

    /**
     * Sends a raw method list as part of a transaction.
     */
    @Override
    public int setMethods(List methods) throws java.rmi.RemoteException, SetRmiException {
        mProviderLogger.info("making RMI call to setMethods");
        int ret = smisGetUnderlyingRMIObject().setMethods(methods);
        mProviderLogger.info("setMethods returned");
        return ret;
    }

    /**
     * Each call in a start, methods and commit sequence obtains the connection anew. If the
     * connection is rebuilt between two of them, the later steps go to the new remote object.
     */
    @Override
    public void setTransactionStart() throws java.rmi.RemoteException, SetRmiException {
        mProviderLogger.info("making RMI call to setTransactionStart");
        smisGetUnderlyingRMIObject().setTransactionStart();
        mProviderLogger.info("setTransactionStart returned");
    }

    /**
     * Sets the timeout for one user; both arguments go through unchanged.
     */
    @Override
    public void setUserTimeoutValue(String userName, int timeout) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to setUserTimeoutValue");
        smisGetUnderlyingRMIObject().setUserTimeoutValue(userName, timeout);
        mProviderLogger.info("setUserTimeoutValue returned");
    }

    /**
     * This method is the central object creator. Some object types are created once, kept in this instance and
     * cloned for every call; the other types are created on every call.
     * @param <E> A RMI Object Type
     * @param type The creation type
     * @return <E> Instance of the RMI object
     * @throws RemoteException General connection based exception
     * @throws SANRmiException Exception if there is some kind of problem
     */
    @SuppressWarnings("unchecked")
    public <E> E smisCreateHitachiRMIObj(creationObjects type) throws RemoteException, SANRmiException {
        // The unchecked cast to E is erased at compile time, so a type mismatch shows up only
        // where the caller assigns the result, as a ClassCastException there. The null from the
        // default branch passes through without error.
        E ret = null;
        // Logger.getLogger returns the same logger for the same name, so this is the provider
        // logger held in mProviderLogger.
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        logger.info("Calling createObj for " + type.toString());
        // Three ways to build the result: templates kept in a volatile field and copied with the
        // clone maker, two templates copied with their own clone method, and everything else
        // fetched by a fresh createObj call. A null type makes the switch throw
        // NullPointerException.
        switch (type) {
            case DELCV:
                // Double-checked locking: the unlocked test skips the lock once the template
                // exists, and the test inside templateLock stops two threads from both creating
                // it. getCloneMaker runs after the lock is released.
                if (null == delCV) {
                    synchronized (templateLock) {
                        if (null == delCV) {
                            delCV = (Robj_interface_DelCV) smisGetUnderlyingRMIObject().createObj(100728914);
                        }
                    }
                }
                // Each call returns what createClone produces from the stored template, never the
                // template itself.
                ret = (E) this.getCloneMaker().createClone(delCV);
                break;
            // Same template pattern as DELCV, applied to the add-CV template.
            case ADDCV:
                if (null == addCV) {
                    synchronized (templateLock) {
                        if (null == addCV) {
                            addCV = (Robj_interface_AddCV) smisGetUnderlyingRMIObject().createObj(100728912);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(addCV);
                break;
            // Host group templates for add and delete are cached separately, each in its own
            // field.
            case ADDHOSTGROUP:
                if (null == addHostGrp) {
                    synchronized (templateLock) {
                        if (null == addHostGrp) {
                            addHostGrp = (Robj_interface_AddHostgroup) smisGetUnderlyingRMIObject().createObj(100728892);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(addHostGrp);
                break;
            case ADDLUPATH:
                if (null == addLUPath) {
                    synchronized (templateLock) {
                        if (null == addLUPath) {
                            addLUPath = (Robj_interface_AddLUPath) smisGetUnderlyingRMIObject().createObj(100728880);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(addLUPath);
                break;
            case ADDWWN:
                if (null == addWWN) {
                    synchronized (templateLock) {
                        if (null == addWWN) {
                            addWWN = (Robj_interface_AddWWN) smisGetUnderlyingRMIObject().createObj(100728893);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(addWWN);
                break;
            case DELHOSTGROUP:
                if (null == delHostGrp) {
                    synchronized (templateLock) {
                        if (null == delHostGrp) {
                            delHostGrp = (Robj_interface_DelHostgroup) smisGetUnderlyingRMIObject().createObj(100728896);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(delHostGrp);
                break;
            // The delete-LU-path template is kept in the field named dellLUPath.
            case DELLUPATH:
                if (null == dellLUPath) {
                    synchronized (templateLock) {
                        if (null == dellLUPath) {
                            dellLUPath = (Robj_interface_DelLUPath) smisGetUnderlyingRMIObject().createObj(100728881);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(dellLUPath);
                break;
            case DELWWN:
                if (null == delWWN) {
                    synchronized (templateLock) {
                        if (null == delWWN) {
                            delWWN = (Robj_interface_DelWWN) smisGetUnderlyingRMIObject().createObj(100728897);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(delWWN);
                break;
            // Getting-parameter objects are never cached; every request gets a new one from
            // createObj.
            case SetGettingParam:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728857);
                break;
            // smisGetLDEVInfoDetail3 takes this branch and then sets the all-LDEV flag on the new
            // object.
            case SetGettingLDEV:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728859);
                break;
            case RJISIPAIRPARM:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100729030);
                break;
            case RJISIGETPAIRFILTER:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100729031);
                break;
            // CVSAddCV is cached separately from the plain ADDCV template.
            case CVSAddCV:
                if (null == cvsAddCV) {
                    synchronized (templateLock) {
                        if (null == cvsAddCV) {
                            cvsAddCV = (Robj_interface_CVSAddCV) smisGetUnderlyingRMIObject().createObj(100728913);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(cvsAddCV);
                break;
            case SETSSID:
                if (null == setSSID) {
                    synchronized (templateLock) {
                        if (null == setSSID) {
                            setSSID = (Robj_interface_SetSSID) smisGetUnderlyingRMIObject().createObj(100728919);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(setSSID);
                break;
            // LDKC and LDEV index objects are fetched fresh each time, while the CU and VDEV index
            // objects below are cloned from templates.
            case RJILDKCINDEX:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728850);
                break;
            case RJILDEVINDEX:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728849);
                break;
            // The CU index template is the field typed as RJiCUIndex, so objects from this branch
            // fit the getLDEVIndex overloads that take CU indexes.
            case RJICUINDEX:
                if (null == cuIndex) {
                    synchronized (templateLock) {
                        if (null == cuIndex) {
                            cuIndex = (Robj_interface_RJiCUIndex) smisGetUnderlyingRMIObject().createObj(100728848);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(cuIndex);
                break;
            // The VDEV index template feeds getLDEVIndex and getVDEVInfoDetail callers.
            case RJIVDEVINDEX:
                if (null == vdevIndex) {
                    synchronized (templateLock) {
                        if (null == vdevIndex) {
                            vdevIndex = (Robj_interface_RJiVDEVIndex) smisGetUnderlyingRMIObject().createObj(100728855);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(vdevIndex);
                break;
            case RJIPGINDEX:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728852);
                break;
            case RJIPORTINDEX:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728854);
                break;
            case RELEASELUSE:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728883);
                break;
            case MAKELUSE:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728882);
                break;
            // The WWN index object is kept as a template, unlike the add and delete WWN commands'
            // parameters, which have their own templates above.
            case RJIWWN:
                if (null == rjiWWN) {
                    synchronized (templateLock) {
                        if (null == rjiWWN) {
                            rjiWWN = (Robj_interface_RJiWWN) smisGetUnderlyingRMIObject().createObj(100728856);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(rjiWWN);
                break;
            case ODGDSETGUARDRETENTION_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100729009);
                break;
            case ODGDSETGUARDRETENTION:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100729008);
                break;
            case SETQUICKFORMAT:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728918);
                break;
            // The pool index template produces the objects that getPoolVolInfo,
            // getPbTSMMonitorOperationInfo and smisGetPoolVolInfoSx take.
            case POOLINDEX:
                if (null == poolIndex) {
                    synchronized (templateLock) {
                        if (null == poolIndex) {
                            poolIndex = (Robj_interface_POOLIndex) smisGetUnderlyingRMIObject().createObj(100728944);
                        }
                    }
                }
                ret = (E) this.getCloneMaker().createClone(poolIndex);
                break;
            case POOLSETADDPOOL_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(134217734);
                break;
            case ADDPOOLDATA:
                ret = (E) smisGetUnderlyingRMIObject().createObj(134217735);
                break;
            case POOLSETDELETEPOOL_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728967);
                break;
            case POOLDATA:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728963);
                break;
            // The template is created under the lock as usual, but the copy comes from its own
            // clone method, not from the clone maker.
            case POOLVOLDATA:
                if (null == poolVolDataSx) {
                    synchronized (templateLock) {
                        if (null == poolVolDataSx) {
                            poolVolDataSx = (Robj_interface_PoolVolDataSx) smisGetUnderlyingRMIObject().createObj(134217736);
                        }
                    }
                }
                ret = (E) poolVolDataSx.clone();
                break;
            case SETAOUADDVVOL_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728994);
                break;
            case AOUADDVVOL:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728995);
                break;
            case EXDSETAOURELEASEVVOL_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(83951626);
                break;
            case EXDPGOPERATION:
                ret = (E) smisGetUnderlyingRMIObject().createObj(83951625);
                break;
            case AUDITLOG:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100728833);
                break;
            case SETRESOURCENAME_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100729041);
                break;
            // Like POOLVOLDATA, this template is copied with its own clone method.
            case RESOURCENAME:
                if (null == resourceName) {
                    synchronized (templateLock) {
                        if (null == resourceName) {
                            resourceName = (Robj_interface_RJiResourceName) smisGetUnderlyingRMIObject().createObj(100729040);
                        }
                    }
                }
                ret = (E) resourceName.clone();
                break;
            case GETDATABASEVALIDATOR_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117440513);
                break;
            case RSGGETRSGS_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100794368);
                break;
            case EXDGETEXTERNALMAPPEDVOLUME_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(134217767);
                break;
            case LUNMGETAUTHUSERINFOFCSP_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117440514);
                break;
            case EXDGETSTATUS_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117440512);
                break;
            case MRCFGETQSPAIRPARAM:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117572866);
                break;
            case MRCFGETQSPAIRINFO_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117572864);
                break;
            case MRCFSETQSPAIRDETAIL:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117572872);
                break;
            case MRCFSETQSPAIRDETAIL2:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117768195);
                break;
            case MRCFSETQSPAIRMAIN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117768196);
                break;
            case MRCFSETQSPAIRINFO_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117768194);
                break;
            // smisGetPoolDetails uses this request type and assigns the result to the Sx IN
            // interface.
            case POOLgetAllPoolInfo5_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(134217729);
                break;
            // smisGetLDEVInfoDetail3 uses this request type and assigns the result to the
            // LDEVInfoDetail IN interface.
            case DKCLDEVINFODETAIL:
                ret = (E) smisGetUnderlyingRMIObject().createObj(100794631);
                break;
            case POOLGETPOOLINFOSX_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(134217749);
                break;
            case PGINFODETAIL_IN:
                ret = (E) smisGetUnderlyingRMIObject().createObj(117571584);
                break;
            // Reached only by an enum constant without a case, and every current constant has one.
            // The caller then receives null.
            default:
                mCacheLogger.log(Level.SEVERE, "createObj doesn't know type: " + type);
                break;
        }
        // Logged even when the default branch ran, so a "returned" line does not prove that an
        // object was made.
        logger.info("CreateObj for " + type.toString() + " returned");
        return ret;
    }

    /**
     * Gets the HitachiCacheInterface object for the serial number of the mapping container
     * @return HitachiCacheInterface instance
     */
    public HitachiCacheInterface smisGetHitachiCacheIF() throws WBEMException {
        // Looks up the shared cache by the container's serial number on every call; nothing is
        // stored in this instance.
        return HitachiCache.getHitachiCache(container.getSerialNumber());
    }

    /**
     * Looks up the RMI control object of the device, checks the license and looks up the device RMI object
     * @return RmiObj_07_00_00 a reference to the device
     * @throws MalformedURLException MalformedURLException
     * @throws RemoteException RemoteException
     * @throws NotBoundException NotBoundException
     * @throws GetRmiException GetRmiException
     * @throws SANRmiException SANRmiException
     * @throws WBEMException WBEMException
     */
    private RmiObj_07_00_00 smisGetHitachiRMIObject() throws MalformedURLException, RemoteException, NotBoundException, SANRmiException, GetRmiException, WBEMException {
        // ret is always null when the block starts, so the body runs on every call. The class-wide
        // lock lets only one thread in the JVM perform a lookup and license check at a time,
        // across all device instances.
        RmiObj_07_00_00 ret = null;
        synchronized (RMIObjectCache.class) {
            if (ret == null) {
                String url = new String("rmi://" + getSMISDeviceName() + "/RMIControl");
                // The cast expects the registry binding to implement the 06_01_00 control
                // interface. Any other type ends this attempt with ClassCastException, which the
                // retry loop logs as unexpected.
                RmiControlObj_06_01_00 rmicontrol = (RmiControlObj_06_01_00) Naming.lookup(url);
                mCacheLogger.log(Level.INFO, "Obtained RMI Control object for {0} in thread {1} ", new Object[]{getSMISDeviceName(), Thread.currentThread().getId()});
                // license install code 97 is used for embedded configurations, 0 otherwise
                RCobj_interface_CheckRet checkretobj = rmicontrol.checkLicenseSx(getSMISDeviceUser(), getSMISDevicePwd(), (ProviderProperties.isEmbedded() ? 97 : 0), getSMISDeviceName(), "");
                // Storage type and vendor are recorded before the device object lookup, so a
                // failed lookup still leaves them as this attempt set them.
                mCacheLogger.log(Level.INFO, "RMI Control Object for {0} is valid in thread {1} ", new Object[]{getSMISDeviceName(), Thread.currentThread().getId()});
                smisSetStorageType(rmicontrol);
                smisSetVendor(checkretobj);
                // The license result supplies the name under which the device object is bound.
                // Looking up that name gives the connection that smisSetUnderlyingRMIObject
                // stores.
                ret = (RmiObj_07_00_00) Naming.lookup(checkretobj.getStrRegBindName());
                mCacheLogger.log(Level.INFO, "Obtained RMI Object to device {0} in thread {1} ", new Object[]{getSMISDeviceName(), Thread.currentThread().getId()});
            }
        }
        return ret;
    }

    /**
     * Get a collection of LDEVInfoDetail3 objects from a LinkedList of Robj_interface_RJiLDEVIndex objects
     * @param addedLDEV a LinkedList of Robj_interface_RJiLDEVIndex
     * @return An array of Robj_interface_RJiLDEVInfoDetail3
     * @throws RemoteException General connection exception
     * @throws SANRmiException Exception if there is some kind of problem
     */
    public Robj_interface_RJiLDEVInfoDetail3[] smisGetLDEVInfoDetail3(LinkedList<Robj_interface_RJiLDEVIndex> addedLDEV) throws RemoteException, SANRmiException {
        // Copies the list into an array of exactly its size and delegates. An empty list sends a
        // zero-length array to the device.
        return smisGetLDEVInfoDetail3(addedLDEV.toArray(new Robj_interface_RJiLDEVIndex[addedLDEV.size()]));
    }

    /**
     * Get a collection of LDEVInfoDetail3 objects from an array of Robj_interface_RJiLDEVIndex objects
     * @param indexes A collection of Robj_interface_RJiLDEVIndex objects
     * @return An array of Robj_interface_RJiLDEVInfoDetail3
     * @throws RemoteException General connection exception
     * @throws SANRmiException Exception if there is some kind of problem
     */
    public Robj_interface_RJiLDEVInfoDetail3[] smisGetLDEVInfoDetail3(Robj_interface_RJiLDEVIndex[] indexes) throws RemoteException, SANRmiException {
        // Fetches the cache logger by name each time; Logger.getLogger returns the same instance
        // that mCacheLogger holds.
        Logger logger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        // SetGettingLDEV is never cached, so createObj builds this parameter object for this call
        // only.
        Robj_interface_RJSetGettingParamLDEV paramLDEV = smisCreateHitachiRMIObj(creationObjects.SetGettingLDEV);
        // setBAll(true) is the only option set on the getting parameter.
        paramLDEV.setBAll(true);
        // indexes.length is read here, so a null array fails with NullPointerException before the
        // request object is built.
        logger.log(Level.INFO, "Calling RJiLDEVInfoDetails3 with {0} RJiLDEVIndexes on {1}", new Object[]{indexes.length, this.getSMISMappingContainer()});
        Robj_interface_DKCgetLDEVInfoDetail_IN inObj = smisCreateHitachiRMIObj(creationObjects.DKCLDEVINFODETAIL);
        inObj.setRJiLDEVIndex(indexes);
        inObj.setGettingParamLDEV(paramLDEV);
        // The response is cast to the LDEVInfoDetail OUT type; any other response type throws
        // ClassCastException.
        Robj_interface_DKCgetLDEVInfoDetail_OUT outObj = (Robj_interface_DKCgetLDEVInfoDetail_OUT) this.getCmnData(inObj);
        Robj_interface_RJiLDEVInfoDetail3[] infoDetails = outObj.getLDEVInfoDetail();
        // Reading infoDetails.length for the log means that a null detail array from the device
        // fails here rather than reaching the caller.
        logger.log(Level.INFO, "RJiLDEVInfoDetails3 returned from {0} with {1} elements", new Object[]{this.getSMISMappingContainer(), infoDetails.length});
        return infoDetails;
    }

    /**
     * Call RMI getAllPoolInfoSx to return an array of pool information
     * @return An array of Robj_interface_POOLInfoDetailSx objects
     * @throws WBEMException Exceptions such as permissions, get or remote if problems occur
     */
    public Robj_interface_POOLInfoDetailSx[] smisGetPoolDetails() throws WBEMException {
        Robj_interface_POOLgetAllPoolInfoSx_OUT retObj;
        Robj_interface_POOLgetAllPoolInfoSx poolInfos;
        Robj_interface_POOLInfoDetailSx[] ret;
        try {
            // The request is created fresh and sent without setting any field on it, so it carries
            // only what createObj put there.
            Robj_interface_POOLgetAllPoolInfoSx_IN inputIf = smisCreateHitachiRMIObj(creationObjects.POOLgetAllPoolInfo5_IN);
            retObj = (Robj_interface_POOLgetAllPoolInfoSx_OUT) this.getCmnData(inputIf);
            // The output object wraps a data object that holds the pool array; both steps fail
            // with NullPointerException if the device returns null at either level.
            poolInfos = retObj.getDataObject();
            ret = poolInfos.getObjPoolInfo();
        } catch (RemoteException re) {
            // Both checked failures become CIM_ERR_FAILED WBEMExceptions that keep the cause.
            // Runtime exceptions, such as a failed cast, pass through unwrapped.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RemoteException from backend" + re.getMessage(), null, re);
        } catch (SANRmiException se) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "SANRmiException from backend: " + se.getErrMsgEn(), null, se);
        }
        return ret;
    }

    /**
     * Get the pool volume info for an array of Robj_interface_POOLIndex objects
     * @param objPoolInfos An array of Robj_interface_POOLIndex objects
     * @return An array of Robj_interface_POOLgetPoolVolInfoSx retrieved from the back end device
     * @throws RemoteException General connection exception
     * @throws SANRmiException Exception if there is some kind of problem
     */
    public Robj_interface_POOLgetPoolVolInfoSx[] smisGetPoolVolInfoSx(Robj_interface_POOLIndex[] objPoolInfos) throws RemoteException, SANRmiException {
        // Unlike smisGetPoolDetails, this helper lets RemoteException and SANRmiException reach
        // the caller unwrapped.
        mProviderLogger.info("making RMI call to getPoolVolInfoSx");
        // The request comes from the POOLGETPOOLINFOSX_IN constant, created fresh for this call.
        Robj_interface_POOLgetPoolVolInfoSx_IN poolVolInfo = smisCreateHitachiRMIObj(creationObjects.POOLGETPOOLINFOSX_IN);
        poolVolInfo.setPoolInfo(objPoolInfos);
        Robj_interface_POOLgetPoolVolInfoSx_OUT result = (Robj_interface_POOLgetPoolVolInfoSx_OUT) this.getCmnData(poolVolInfo);
        // The array is taken from the Sx data of the output object; a response of another type
        // fails at the cast on the line before.
        Robj_interface_POOLgetPoolVolInfoSx[] ret = result.getDataObjectSx();
        mProviderLogger.info("getPoolVolInfoSx returned");
        return ret;
    }

    /**
     * Gets the RMIObject
     * @return the current RMI connection
     */
    private synchronized RmiObj_07_00_00 smisGetRmiobj() {
        // Synchronized on the instance so that a reader sees the latest value written by
        // smisSetRmiobj.
        return this.rmiobj;
    }

    /**
     * Get the back end device storage type
     * @return the StorageType
     */
    public String smisGetStorageType() {
        // Returns "UNKNOWN" when the control object was older than version 07, and null before any
        // connection attempt reached smisSetStorageType.
        return StorageType;
    }

    /**
     * Shortcut to get a validated RMI connection
     * @return RmiObj_07_00_00 instance
     * @throws RemoteException RemoteException if problem getting RMI connection
     */
    private RmiObj_07_00_00 smisGetUnderlyingRMIObject() throws RemoteException {
        // Passes RemoteException and its subclasses through unchanged and wraps every other
        // exception in a new RemoteException. The wrapped cases include shutdown, license and
        // naming failures and the WBEMException raised after all connection attempts fail.
        RmiObj_07_00_00 ret = null;
        try {
            ret = smisValidateHitachiRMIObject();
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Example: if the cache is shutting down, the WBEMException's toString text plus
            // EXCEPTION_STRING becomes this message, and the original exception is kept as the
            // cause.
            RemoteException re = new RemoteException(e.toString() + EXCEPTION_STRING, e);
            throw re;
        }
        return ret;
    }

    /**
     * Vendor from the most recent license check; it stays null only if no license check has
     * completed.
     */
    public vendorType smisGetVendor() {
        return mVendor;
    }

    /**
     * Sets the RMIObject
     * @param rmiobj
     */
    private synchronized void smisSetRmiobj(RmiObj_07_00_00 rmiobj) {
        // Synchronized on the instance, pairing with smisGetRmiobj.
        this.rmiobj = rmiobj;
    }

    /**
     * Sets the storage type of the device from the RMI control object
     * @param rmiR6Ctrl RMI control object
     * @throws RemoteException RemoteException
     */
    private void smisSetStorageType(RmiControlObj_06_01_00 rmiR6Ctrl) throws RemoteException, GetRmiException {
        // "UNKNOWN" is written first so that a failed cast, or an exception from getStorageType,
        // leaves that value instead of one from an earlier connection.
        StorageType = "UNKNOWN";
        try {
            // A ClassCastException here means the control object is an older version; it is logged
            // and the default stays.
            RmiControlObj_07_00_00 rmiR7Ctrl = (RmiControlObj_07_00_00) rmiR6Ctrl;
            StorageType = rmiR7Ctrl.getStorageType();
        } catch (ClassCastException cce) {
            mCacheLogger.info("Unable to determine StorageType as RMI object is not the correct version (this is ok)");
        }
    }

    /**
     * Creates the RMIObject
     * @param numRetries number of connection attempts (1 to 3)
     * @return RmiObj_07_00_00 the current connection
     * @throws WBEMException if no connection could be made
     */
    private synchronized RmiObj_07_00_00 smisSetUnderlyingRMIObject(short numRetries) throws WBEMException {
        // Synchronized on the instance, so two reconnects on the same instance cannot overlap. The
        // lookup inside also takes the class lock, so reconnects of different instances run one at
        // a time.
        RmiObj_07_00_00 ret;
        short tempRetries = numRetries;

        // Example: numRetries 0 or 5 becomes 3 and is logged as severe; 1, 2 or 3 is used as
        // given.
        if (1 > tempRetries || tempRetries > NUMBER_RETRIES) {
            tempRetries = NUMBER_RETRIES;
            mCacheLogger.log(Level.SEVERE, "{0} is an invalid number of retries, must be 1, 2 or 3 - defaulting to {1}", new Object[]{numRetries, tempRetries});
        }
        for (short x = 0; x < tempRetries; x++) {
            mCacheLogger.log(Level.INFO, "Getting RMI Object for {0}, try # {1} of {2} attempts, in thread: {3}", new Object[]{getSMISDeviceName(), x + 1, tempRetries, Thread.currentThread().getId()});
            try {
                // A successful lookup is stored at once and ends the loop; nothing after this line
                // in the try runs on failure.
                smisSetRmiobj(smisGetHitachiRMIObject());
                mCacheLogger.log(Level.INFO, "Obtained RMI Object in thread {0}", Thread.currentThread().getId());
                break;
            } catch (SANRmiException se) {
                // Error code 1 is logged as a warning that the device object is already in use;
                // every other SVP error is logged as severe. All failure types fall through to the
                // same wait and retry.
                if (se.getErrCode() == 1) {
                    mCacheLogger.log(Level.WARNING, "SVP object already in use: {0}", se.getErrMsgEn());
                } else {
                    mCacheLogger.log(Level.SEVERE, "Unexpected SVP error: " + se.getErrMsgEn(), se);
                }
            } catch (GetRmiException se) {
                mCacheLogger.log(Level.SEVERE, "Unexpected SVP error: " + se.getErrMsgEn(), se);
            } catch (ConnectException ce) {
                mCacheLogger.log(Level.SEVERE, "Unable to connect to: " + getSMISDeviceName() + " error: " + ce.toString(), ce);
            } catch (Exception e) {
                mCacheLogger.log(Level.SEVERE, "Unexpected exception connecting to " + getSMISDeviceName() + " error: " + e.toString(), e);
            }
            // if there are more tries to be made
            if (x + 1 < tempRetries) {
                // There is no sleep after the last attempt. Example with 3 attempts that all fail:
                // the waits follow attempts 1 and 2, for 90 seconds in total.
                try {
                    mCacheLogger.log(Level.INFO, "Will try to connect to {0}  again in {1} seconds", new Object[]{getSMISDeviceName(), TIMEOUT / 1000});
                    // wait for the default timeout
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException e) {
                    mCacheLogger.log(Level.INFO, getSMISDeviceName() + " wait interupted: " + e.toString(), e);
                }
            }
        }
        // Success is judged by the stored field, not by a flag. When every attempt failed and the
        // field was null on entry, the caller gets a WBEMException.
        ret = smisGetRmiobj();
        if (ret == null) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to connect to back end device - TIMED OUT");
        }
        return ret;
    }

    /**
     * Set some basic information based on the response from the Device
     * @param checkretobj RCobj_interface_CheckRet response
     */
    private void smisSetVendor(RCobj_interface_CheckRet checkretobj) {
        // set the vendor
        if (checkretobj.isHitachiVender()) {
            // isHitachiVender is tested before isHPVender, so a result that reports both flags is
            // recorded with the first.
            mVendor = vendorType.HITACHI;
        } else if (checkretobj.isHPVender()) {
            mVendor = vendorType.HP;
        } else {
            mCacheLogger.log(Level.SEVERE, "Unable to determine vendor!");
            mVendor = vendorType.UNKNOWN;
        }
        // set whether this is domestic or overseas
        if (!checkretobj.isExternal()) {
            // External and non-external results set separate flags. Since neither flag is cleared,
            // together they reflect every connection this instance has made, not just the latest.
            mDomestic = true;
        }
        if (checkretobj.isExternal()) {
            mOverSeas = true;
            // The cast requires the license check result to implement RCobj_interface_CheckRetEx.
            // Otherwise a ClassCastException ends this attempt after the vendor has already been
            // set, and the retry loop tries again.
            mSupportsVOS3 = ((RCobj_interface_CheckRetEx) checkretobj).supportsVOS3();
        }
    }

    /**
     * Test the connection object to see if there was a problem using it and if so re-create it
     * @return RmiObj_07_00_00
     * @throws RemoteException Exception if problem occurs
     */
    private RmiObj_07_00_00 smisValidateHitachiRMIObject() throws MalformedURLException, RemoteException, SANRmiException, GetRmiException, NotBoundException, WBEMException {
        // Checked before any connection work, so during shutdown no new connection is attempted;
        // the WBEMException reaches callers wrapped as a RemoteException.
        if (HitachiCacheMangerService.isShuttingDown()) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cache is shutting down.");
        }
        // Fast path: a non-null connection is probed without taking the class lock.
        RmiObj_07_00_00 ret = smisGetRmiobj();
        if (ret == null) {
            // The second read under the class lock stops two threads that both saw null from each
            // building a connection.
            synchronized (RMIObjectCache.class) {
                ret = smisGetRmiobj();
                if (ret == null) {
                    mCacheLogger.warning("RMI object is NULL, creating new one, " + Thread.currentThread().getId());
                    ret = smisSetUnderlyingRMIObject(NUMBER_RETRIES);
                }
            }
        } else {
            // The probe is an extra remote call to getSetStatusSx on every use. Any exception from
            // it, not only RemoteException, counts as a broken connection.
            try {
                // test the connection object for validation
                ret.getSetStatusSx();
            } catch (Exception e) {
                // object is no longer valid
                synchronized (RMIObjectCache.class) {
                    // Identity check: if another thread has already replaced the broken
                    // connection, this thread uses the replacement instead of rebuilding again.
                    if (smisGetRmiobj() == ret) {
                        mCacheLogger.info("RMI connection is no longer valid, re-creating, " + Thread.currentThread().getId());
                        // Clearing first means that a failed rebuild leaves the field null, so the
                        // next caller starts a fresh connection rather than probing the dead one.
                        smisSetRmiobj(null);
                        mCacheLogger.info("Attempting to re-established connection, " + Thread.currentThread().getId());
                        ret = smisSetUnderlyingRMIObject(NUMBER_RETRIES);
                    } else {
                        mCacheLogger.info("It appears another thread re-created connection");
                        // Returns the connection that the other thread stored; it is not probed
                        // again before use.
                        ret = smisGetRmiobj();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Does the device support VOS3
     * @return the mSupportsVOS3
     */
    public boolean supportedVOS3() {
        // Reflects the last external license result that reported it; a non-external result leaves
        // it unchanged.
        return mSupportsVOS3;
    }

    /**
     * A single attempt with no retry, unlike lock; the int result goes back unchanged.
     */
    @Override
    public int unlock() throws java.rmi.RemoteException, GetRmiException {
        mProviderLogger.info("making RMI call to unlock");
        int ret = smisGetUnderlyingRMIObject().unlock();
        mProviderLogger.info("unlock returned");
        return ret;
    }

    /**
     * Sends the audit user info object to the device as it is.
     */
    @Override
    public void updateAuditInfo(Robj_interface_AuditUserInfo auditUserInfo) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to updateAuditInfo");
        smisGetUnderlyingRMIObject().updateAuditInfo(auditUserInfo);
        mProviderLogger.info("updateAuditInfo returned");
    }

    /**
     * Turns monitoring on or off and returns the device's int result.
     */
    @Override
    public int useMonitor(boolean enable) throws SANRmiException, java.rmi.RemoteException {
        mProviderLogger.info("making RMI call to useMonitor");
        int ret = smisGetUnderlyingRMIObject().useMonitor(enable);
        mProviderLogger.info("useMonitor returned");
        return ret;
    }

    /**
     * Forwards the enable flag; the call itself goes through a connection obtained and probed like
     * any other.
     */
    @Override
    public void useRMI(boolean enable) throws java.rmi.RemoteException, SANRmiException {
        mProviderLogger.info("making RMI call to useRMI");
        smisGetUnderlyingRMIObject().useRMI(enable);
        mProviderLogger.info("useRMI returned");
    }
}
