// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_RJiPGInfoDetail2 extends Serializable
{
    byte getByDriveType();

    byte getByProtectionLevel();

    int getIBaseEmulationType();

    int getIFB4();

    int getIPG();

    int getIRaidLevel();

    long getLPDEVSize();

    long getLPGLBASize();

    int getNHDDrpm();

    short getSCLPR();

    short getSPDEVCount();

    short getSSLPR();

    String getStrHDDType();

    boolean isAOUVvol();

    boolean isExternalVolume();

    boolean isNormalVolume();

    boolean isQSVvol();

    boolean isVvol();
}
