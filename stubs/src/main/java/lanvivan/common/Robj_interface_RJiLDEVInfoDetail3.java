// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

public interface Robj_interface_RJiLDEVInfoDetail3 extends Robj_interface_RJiLDEVInfoDetail2
{
    byte getByCurrentMPBladeID();

    byte getByDriveType();

    byte getByEncryptKey();

    byte getByExtDriveType();

    byte[] getByExtWWN();

    byte getByLDEVGuardStatus();

    byte getByProtectionLevel();

    byte getByUserMPBladeID();

    byte getByVolumeFlag();

    int getIEmulationType();

    int getIFB4();

    int getIPG();

    int getIRaidLevel();

    int getIVDEV();

    long getLLDEVLBASize();

    long getLLDEVSize();

    short getSCLPR();

    short getSPoolID();

    short getSSLPR();

    boolean isAOUVvol();

    boolean isBCacheMode();

    boolean isBCmdDevAuth();

    boolean isBCvsVolume();

    boolean isBDevGrpDefine();

    boolean isBEncrypt();

    boolean isBHIHSMReserve();

    boolean isBLUPathCmdDevSec();

    boolean isBRmtCmdDev();

    boolean isBSystemLU();

    boolean isExtNormalDrive();

    boolean isExtSATADrive();

    boolean isExtSSDDrive();

    boolean isExternalVolume();

    boolean isInternalVolume();

    boolean isMFVolume();

    boolean isMiddleVolume();

    boolean isNormalDrive();

    boolean isSATADrive();

    boolean isSSDDrive();

    boolean isVvol();
}
