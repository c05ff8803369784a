// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728967)}.
 */
public interface Robj_interface_POOLsetDeletePool_IN extends Serializable
{
    void setObjPoolData(Robj_interface_PoolData[] objPoolData);
}
