// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(117572866)}.
 */
public interface Robj_interface_MRCFgetQSPairParam extends Serializable
{
    void setRobjLDEVIndex(Robj_interface_RJiLDEVIndex[] robjLDEVIndex);

    void setSVolEnable();
}
