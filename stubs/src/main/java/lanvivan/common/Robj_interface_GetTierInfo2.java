// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_GetTierInfo2 extends Serializable
{
    int getIDriveAttribute();

    int getIRAIDLevel();

    long getLTierRangeDelta();

    long getLTierRangeValue();

    long getLTotalTier();

    long getLUseTier();

    short getSTierAlocateCapa();

    short getSTierRelocateCapa();
}
