// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100729041)}.
 */
public interface Robj_interface_RJiSetResourceName_IN extends Serializable
{
    void setResourceName(Robj_interface_RJiResourceName[] resourceName);
}
