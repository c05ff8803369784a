// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728889)}.
 */
public interface Robj_interface_SetHostMode extends Serializable
{
    void setBtOption(BitSet btOption);

    void setByHostMode(byte byHostMode);

    void setSHostgroupID(short sHostgroupID);

    void setSPort(short sPort);
}
