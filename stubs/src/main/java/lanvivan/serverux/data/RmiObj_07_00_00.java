// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.serverux.data;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lanvivan.common.Robj_interface_ArgMonitoringInfoLDKC;
import lanvivan.common.Robj_interface_AuditUserInfo;
import lanvivan.common.Robj_interface_BASEgetSetStatusSx;
import lanvivan.common.Robj_interface_CREnvInfo;
import lanvivan.common.Robj_interface_CRgetURLInfo;
import lanvivan.common.Robj_interface_CVAEInfo;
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
import lanvivan.common.Robj_interface_DKCgetPDEVInfo;
import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;
import lanvivan.common.Robj_interface_DKCgetShreddingStatus;
import lanvivan.common.Robj_interface_DKCgetSystemOption;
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
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelation2;
import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx;
import lanvivan.common.Robj_interface_POOLgetAOUVolUsedPage;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo2;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo3;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfo4;
import lanvivan.common.Robj_interface_POOLgetPbTSMFrequencyDistributionInfo;
import lanvivan.common.Robj_interface_POOLgetPbTSMMonitorOperationInfo;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfo;
import lanvivan.common.Robj_interface_PPKgetKeyLicense;
import lanvivan.common.Robj_interface_PPKgetKeyLicensePartial;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseStatus;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.common.Robj_interface_PPKgetPPKey;
import lanvivan.common.Robj_interface_PPKgetPPKeyPartial;
import lanvivan.common.Robj_interface_PbTSMFrequencyDistributionPool;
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
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetailSUx;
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

/**
 * The array's device object, looked up under the bind name that
 * {@link RmiControlObj_06_01_00#checkLicenseSx} returns.
 */
public interface RmiObj_07_00_00 extends Remote
{
    void clearAuditInfo() throws RemoteException, SANRmiException;

    Object createObj(int objectId) throws RemoteException, SANRmiException;

    Robj_interface_RJiHPAVgetAliasLDEV[] getAliasLDEV(Robj_interface_RJiCUIndex[] cuIndexes) throws RemoteException, SANRmiException;

    Robj_interface_DCRgetAllDCRInfo[] getAllDCRInfo() throws RemoteException, SANRmiException;

    Robj_interface_DKCgetAllPGNumber[] getAllPGNumber() throws RemoteException, SANRmiException;

    Robj_interface_POOLgetAllPoolInfo getAllPoolInfo() throws SANRmiException, RemoteException;

    Robj_interface_POOLgetAllPoolInfo2 getAllPoolInfo2() throws SANRmiException, RemoteException;

    Robj_interface_POOLgetAllPoolInfo3 getAllPoolInfo3() throws SANRmiException, RemoteException;

    Robj_interface_POOLgetAllPoolInfo4 getAllPoolInfo4() throws SANRmiException, RemoteException;

    Robj_interface_LUNSgetWWNList[] getAllWWNList() throws RemoteException, SANRmiException;

    Robj_interface_POOLgetAOUVolRelation[] getAOUVolRelation(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, RemoteException;

    Robj_interface_POOLgetAOUVolRelation2[] getAOUVolRelation2(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, RemoteException;

    Robj_interface_POOLgetAOUVolRelationSx[] getAOUVolRelationSx(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws SANRmiException, RemoteException;

    Robj_interface_POOLgetAOUVolUsedPage[] getAOUVolUsedPage() throws RemoteException, SANRmiException;

    Robj_interface_RJiCacheInfo getCacheInfo() throws RemoteException, GetRmiException;

    Robj_interface_RJiCHAInfoDetail[] getCHAInfoDetail() throws RemoteException, SANRmiException;

    Robj_interface_RJiChaInfo[] getCHALocation() throws RemoteException, SANRmiException;

    Robj_interface_CREnvInfo getChangeReportEnv() throws SANRmiException, RemoteException;

    Robj_interface_CRgetURLInfo[] getChangeReportURLInfo() throws SANRmiException, RemoteException;

    Robj_interface_CloneMaker getCloneMaker() throws SANRmiException, RemoteException;

    Object getCmnData(Object data) throws SANRmiException, RemoteException;

    Robj_interface_ConfVerDetailList getConfVerDetail(int[] ids) throws RemoteException, SANRmiException;

    Robj_interface_ConfVerSummary getConfVerSummary() throws RemoteException, SANRmiException;

    Robj_interface_RJiPairStatus getCopyStatus(int pairId, short copyType) throws RemoteException, GetRmiException;

    Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex ldkcIndex) throws RemoteException, SANRmiException;

    Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes, Robj_interface_RJSetGettingParamVol paramVol) throws RemoteException, SANRmiException;

    Robj_interface_CVAEInfo[] getCVAEInfo() throws RemoteException, SANRmiException;

    Robj_interface_RJiCVDEVCountInfo getCVDEVCountInfo() throws RemoteException, SANRmiException;

    ArrayList<?> getDataChangeTable(ArrayList requests) throws RemoteException, GetRmiException;

    Robj_interface_DCRgetDCRCacheInfoPartial getDCRCacheInfoPartial() throws RemoteException, SANRmiException;

    Robj_interface_RJiDkaInfo[] getDKALocation() throws RemoteException, SANRmiException;

    Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() throws RemoteException, GetRmiException;

    Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() throws RemoteException, GetRmiException;

    Robj_interface_DISKgetErrorLogInfo[] getErrorLogInfo() throws RemoteException, GetRmiException;

    String getErrorStatus() throws RemoteException, GetRmiException;

    Robj_interface_EXDExternalVolume[] getExternalVolumeInfo(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

    Robj_interface_EXDExternalVolumeEx[] getExternalVolumeInfoEx(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiFcoePortInfo[] getFcoePortInfo() throws RemoteException, SANRmiException;

    Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte type, int[] ids) throws RemoteException, SANRmiException;

    Robj_interface_DKCgetHDDInfo[] getHDDInfo() throws SANRmiException, RemoteException;

    Robj_interface_RJiHostGroupInfoDetail[] getHostGroupInfoDetail(Robj_interface_RJiPortIndex[] portIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsEx(int ldkcNo, int cuNo) throws RemoteException, SANRmiException;

    Robj_interface_RJiHURgetAllJNLGrps getHurAllJNLGrpsSx(int ldkcNo, int cuNo) throws RemoteException, SANRmiException;

    Robj_interface_RJiHURgetSystemOptionEx getHurSystemOption(int ldkcNo) throws RemoteException, SANRmiException;

    Robj_interface_PPKgetKeyLicense getKeyLicense() throws RemoteException, SANRmiException;

    Robj_interface_PPKgetKeyLicensePartial[] getKeyLicensePartial() throws RemoteException, SANRmiException;

    Robj_interface_PPKgetKeyLicenseStatus[] getKeyLicenseStatus() throws RemoteException, SANRmiException;

    Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx() throws RemoteException, SANRmiException;

    Robj_interface_DISKgetLDEVCapacity getLDEVCapacity() throws RemoteException, SANRmiException;

    Robj_interface_DISKgetLDEVCapacity2 getLDEVCapacity2() throws RemoteException, SANRmiException;

    Robj_interface_CVSgetLDEVFormatProgInfo getLDEVFormatProgInfo() throws RemoteException, SANRmiException;

    Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo() throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex() throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex cuIndexArg) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cuIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex ldkcIndex) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiLDKCIndex[] ldkcIndexes, Robj_interface_RJSetGettingParamVol paramVol) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiVDEVIndex[] vdevIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDEVInfoDetailSUx[] getLDEVInfoDetailSUx(Robj_interface_RJiLDEVIndex[] ldevIndexes, Robj_interface_RJSetGettingParamLDEV paramLDEV) throws RemoteException, SANRmiException;

    Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

    Robj_interface_LUNMgetLDEVStatus[] getLDEVStatus(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiLDKCIndex[] getLDKCIndex() throws RemoteException, SANRmiException;

    Robj_interface_LogonUserInfo[] getLogonUserList() throws SANRmiException, RemoteException;

    Robj_interface_LogonUserInfo[] getLogonUserList(int flags) throws SANRmiException, RemoteException;

    Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex portIndex) throws RemoteException, SANRmiException;

    Robj_interface_RJiLUPathIndex[] getLUPathIndex(Robj_interface_RJiPortIndex[] portIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail() throws RemoteException, SANRmiException;

    Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, SANRmiException;

    Robj_interface_MonMonitoringInfoLDKC getMonitorInfo(Robj_interface_ArgMonitoringInfoLDKC argInfo) throws RemoteException, SANRmiException;

    Robj_interface_HIHsmCHACHPCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHACHPCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

    Robj_interface_HIHsmCHASMCompositionInfo getMonitorInfo(Robj_interface_HIHsmCHASMCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

    Robj_interface_HIHsmDKADKPCompositionInfo getMonitorInfo(Robj_interface_HIHsmDKADKPCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

    Robj_interface_HIHsmLdevInfo getMonitorInfo(Robj_interface_HIHsmLdevArgInfo argInfo) throws RemoteException, SANRmiException;

    Robj_interface_HIHsmManualPlanProgressEx getMonitorInfo(Robj_interface_HIHsmManualPlanProgressArgInfoEx argInfo) throws RemoteException, SANRmiException;

    Robj_interface_HIHsmMPPCBMPCompositionInfo getMonitorInfo(Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo argInfo) throws RemoteException, SANRmiException;

    Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws RemoteException, SANRmiException;

    Robj_interface_POOLgetPbTSMFrequencyDistributionInfo[] getPbTSMFrequencyDistribution(Robj_interface_PbTSMFrequencyDistributionPool[] pools) throws SANRmiException, RemoteException;

    Robj_interface_POOLgetPbTSMMonitorOperationInfo[] getPbTSMMonitorOperationInfo(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, RemoteException;

    Robj_interface_DKCgetPDEVInfo getPDEVInfo() throws RemoteException, SANRmiException;

    Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2() throws RemoteException, SANRmiException;

    Robj_interface_CVSgetPGEncryptionInfo[] getPGEncryptionInfo(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws RemoteException, SANRmiException;

    Robj_interface_CVSgetPGEncryptionInfoEx[] getPGEncryptionInfoEx(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws RemoteException, SANRmiException;

    Robj_interface_RJiPGIndex[] getPGIndex() throws RemoteException, SANRmiException;

    Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDevice paramDevice) throws RemoteException, SANRmiException;

    Robj_interface_RJiPGIndex[] getPGIndex(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws RemoteException, SANRmiException;

    Robj_interface_RJiPGInfoDetail[] getPGInfoDetail(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiPGInfoDetail2[] getPGInfoDetail2(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiPGInfoDetailEx[] getPGInfoDetailEx(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

    Robj_interface_RJiPGLDEVIndex[] getPGLDEVIndex(Robj_interface_RJiPGIndex[] pgIndexes) throws RemoteException, SANRmiException;

    Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, RemoteException;

    Robj_interface_POOLgetPoolVolInfo[] getPoolVolInfo2(Robj_interface_POOLIndex[] poolIndexes) throws SANRmiException, RemoteException;

    Robj_interface_RJiPortAttributeInfoDetail[] getPortAttributeInfoDetail() throws RemoteException, SANRmiException;

    Robj_interface_RJiPortIndex[] getPortIndex() throws RemoteException, SANRmiException;

    Robj_interface_RJiPortInfoDetail[] getPortInfoDetail() throws RemoteException, SANRmiException;

    Robj_interface_PortStatisticInfo[] getPortStatisticInfo(Robj_interface_RJiPortIndex[] portIndexes) throws RemoteException, SANRmiException;

    Robj_interface_PPKgetPPKey[] getPPKey() throws RemoteException, SANRmiException;

    Robj_interface_PPKgetPPKeyPartial[] getPPKeyPartial() throws RemoteException, SANRmiException;

    Robj_interface_CVSgetPreQuickFormatProgInfo getPreQuickFormatProgInfo() throws RemoteException, SANRmiException;

    Robj_interface_RJiPRMClass getPRMClass() throws RemoteException, SANRmiException;

    Robj_interface_RJiPRMName getPRMName() throws RemoteException, SANRmiException;

    Robj_interface_RJiPRMUsableID[] getPRMUsableID() throws RemoteException, SANRmiException;

    int getProgInfo() throws RemoteException, SANRmiException;

    Robj_interface_CVSgetQuickFormatProgInfo getQuickFormatProgInfo() throws RemoteException, SANRmiException;

    Robj_interface_RJiResourceName[] getResourceName(int resourceType, int[] ids) throws RemoteException, SANRmiException;

    Robj_interface_RJiRMCPget1CTGDetail getRmcp1CTGDetail(short ldkcNo, int ctgNo) throws RemoteException, GetRmiException;

    Robj_interface_RJiRMCPgetCTG getRmcpCTG(short ldkcNo) throws RemoteException, GetRmiException;

    Robj_interface_RJiRMCPCUOption getRmcpCUOption(short ldkcNo) throws RemoteException, SANRmiException;

    Robj_interface_RJiRMCPgetMRCU getRmcpMRCU(short ldkcNo, int mrcuNo) throws RemoteException, GetRmiException;

    Robj_interface_RJiRMCPgetPair getRmcpPair(int pairGroupId, Robj_interface_RJiLDEVIndex[] ldevIndexes) throws RemoteException, GetRmiException;

    RmiTimeoutValue[] getRmiTimeoutValue() throws SANRmiException, RemoteException;

    RmiTimeoutValue getRmiTimeoutValue(String name) throws SANRmiException, RemoteException;

    Date getServerTime() throws SANRmiException, RemoteException;

    int getSetStatus() throws RemoteException, GetRmiException;

    String getSetStatusEx() throws SANRmiException, RemoteException;

    Robj_interface_BASEgetSetStatusSx getSetStatusSx() throws RemoteException, SANRmiException;

    Robj_interface_DKCgetShreddingStatus[] getShreddingStatus(int ldkcNo) throws RemoteException, SANRmiException;

    Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm pairParm) throws RemoteException, SANRmiException;

    Robj_interface_RJiSSIDInfoDetail getSSIDInfoDetail() throws RemoteException, SANRmiException;

    int getStatusInfo() throws RemoteException, GetRmiException;

    Object getStatusInfoEx() throws RemoteException, SANRmiException;

    Robj_interface_DISKgetSubsystemInfo getSubsystemInfo() throws RemoteException, GetRmiException;

    Robj_interface_DISKgetSubsystemInfoEx getSubsystemInfoEx() throws RemoteException, GetRmiException;

    Robj_interface_DKCgetSystemOption[] getSystemOption() throws RemoteException, SANRmiException;

    Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice paramDevice) throws RemoteException, SANRmiException;

    Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDeviceEx paramDevice) throws RemoteException, SANRmiException;

    Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] vdevIndexes) throws RemoteException, SANRmiException;

    Robj_interface_DISKgetVersionInfoEx getVersionInfoEx() throws RemoteException, SANRmiException;

    void healthCheck() throws RemoteException, GetRmiException;

    int lock() throws RemoteException, GetRmiException;

    void logOff() throws RemoteException;

    int refreshEx(int first, int second, int third, int fourth) throws RemoteException, SANRmiException;

    int refreshSx(int first, int second, int third, int fourth, int fifth) throws RemoteException, SANRmiException;

    int refreshUx(int ldkcNo) throws RemoteException, SANRmiException;

    int remotePowerSwitchStatus() throws RemoteException, SANRmiException;

    void setAllCansel() throws RemoteException, SetRmiException;

    int setAllMethods(List methods) throws RemoteException, SetRmiException;

    void setCommit() throws RemoteException, SetRmiException;

    int setMethods(List methods) throws RemoteException, SetRmiException;

    void setTransactionStart() throws RemoteException, SetRmiException;

    void setUserTimeoutValue(String userName, int timeout) throws RemoteException, SANRmiException;

    int unlock() throws RemoteException, GetRmiException;

    void updateAuditInfo(Robj_interface_AuditUserInfo auditUserInfo) throws RemoteException, SANRmiException;

    int useMonitor(boolean enable) throws SANRmiException, RemoteException;

    void useRMI(boolean enable) throws RemoteException, SANRmiException;
}
