// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_POOLInfoDetailSx extends Serializable
{
    byte getByMonitorEndPeriodHour();

    byte getByMonitorEndPeriodMinute();

    byte getByMonitorStartPeriodHour();

    byte getByMonitorStartPeriodMinute();

    byte getByPoolKind();

    byte getByRelocateEndPeriodHour();

    byte getByRelocateEndPeriodMinute();

    byte getByRelocateStartPeriodHour();

    byte getByRelocateStartPeriodMinute();

    int getIEmulationType();

    int getIMaxSubscription();

    int getIPoolVolNum();

    int getITierRelocatePolicy();

    long getLAOUUsed();

    long getLPageSize();

    long getLPoolCapa();

    long getLPoolPages();

    long getLPoolStatus();

    long getLPoolUsed();

    long getLPoolUsedPages();

    Robj_interface_GetTierInfo2[] getObjGetTierInfo();

    short getSExecutionCycle();

    short getSExternalMixCompatible();

    short getSPoolDepletionThreshold();

    short getSPoolFixThreshold();

    short getSPoolGrainSize();

    short getSPoolId();

    short getSPoolThreshold();

    short getSPoolThresholdMode();

    short getSTierControlInfo();
}
