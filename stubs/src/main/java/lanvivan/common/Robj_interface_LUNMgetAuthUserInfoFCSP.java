// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_LUNMgetAuthUserInfoFCSP extends Serializable
{
    byte[] getBySwitchUserName();

    byte[] getByUserName();

    int getNAuthTOVTime();

    int getNDHGroup();

    int getNFabricSwitch();

    int getNHashType();

    int getNInteractive();

    int getNPortID();

    int getNRejectCount();

    int getNRejectTime();

    String getStrSecret();

    String getStrSwitchSecret();

    Robj_interface_LUNMTargetInfoFCSPClass[] getTargetInfo();
}
