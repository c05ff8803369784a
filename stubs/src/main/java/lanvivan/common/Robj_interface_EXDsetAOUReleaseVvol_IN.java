// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(83951626)}.
 */
public interface Robj_interface_EXDsetAOUReleaseVvol_IN extends Serializable
{
    void setRobjPG(Robj_interface_EXDPGOperation robjPG);
}
