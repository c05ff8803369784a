// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_RJiLDEVInfoDetail2 extends Serializable
{
    byte getByVolumeType();

    int getILUPathNumber();

    short getSCU();

    short getSLDEV();

    short getSLDKC();

    short getSLUSEElmCount();

    boolean isBJNLVolume();

    boolean isBLUPathCmdDev();

    boolean isBLockVolume();

    boolean isBPoolVol();

    boolean isBSystemDisk();

    boolean isExternalMFVolume();

    boolean isOpenVolume();

    boolean isQSVvol();
}
