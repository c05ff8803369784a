// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_DKCgetPDEVInfoEntry2 extends Serializable
{
    byte getByDriveType();

    int getICDEV();

    int getIDriveKind();

    int getIHDDrpm();

    int getIRDEV();

    long getLHDDCapa();

    Robj_interface_RJiPGIndex getObjPGIndex();

    short getSCLPRNo();

    short getSSLPRNo();

    String getStrHDDKind();

    String getStrHDDLocation();

    String getStrHDDSerialNo();

    String getStrHDDver();
}
