// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(134217767)}.
 */
public interface Robj_interface_EXDgetMappedExternalVolume_Fb4Pg_IN extends Serializable
{
    void setRJiPGIndex(Robj_interface_RJiPGIndex rJiPGIndex);
}
