// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728893)}.
 */
public interface Robj_interface_AddWWN extends Serializable
{
    void setObjWWN(Robj_interface_RJiWWN[] objWWN);

    void setSHostgroupID(short sHostgroupID);

    void setSPort(short sPort);
}
