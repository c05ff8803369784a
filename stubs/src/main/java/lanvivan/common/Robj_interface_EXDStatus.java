// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_EXDStatus extends Serializable
{
    byte getDestageProgress();

    int getId();

    Robj_interface_EXDLogicalPathStatus[] getRobjPathStatusList();

    int getStatus();

    boolean isNormal();
}
