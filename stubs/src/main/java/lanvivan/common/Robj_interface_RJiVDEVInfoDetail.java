// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_RJiVDEVInfoDetail extends Serializable
{
    int getIFB4();

    int getIPG();

    int getIVDEV();

    long getLVDEVLBASize();

    Robj_interface_RJiVDEVLDEVInfoDetail[] getObjVDEVLDEVInfo();

    boolean isAOUVvol();

    boolean isExternalVolume();

    boolean isNormalVolume();

    boolean isQSVvol();

    boolean isVvol();
}
