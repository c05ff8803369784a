// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_LUNMTargetInfoFCSPClass extends Serializable
{
    byte[] getByTargetUserName();

    int getNDHGroup();

    int getNGroupAuthSwitch();

    int getNHashType();

    int getNHostGroupID();

    String getStrHostGroupName();

    String getStrTargetSecret();

    Robj_interface_LUNMUserInfoFCSPClass[] getUserInfo();
}
