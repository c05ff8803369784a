// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;
import java.util.BitSet;

public interface Robj_interface_RJiHostGroup extends Serializable
{
    BitSet getBtOption();

    byte getByHostMode();

    Robj_interface_RJiWWN[] getObjWWN();

    short getSHostgroupID();

    String getStrHostgroupNickName();
}
