// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(134217735)}.
 */
public interface Robj_interface_AddPoolDataSx extends Serializable
{
    void setByMonitorEndPeriodHour(byte byMonitorEndPeriodHour);

    void setByMonitorEndPeriodMinute(byte byMonitorEndPeriodMinute);

    void setByMonitorStartPeriodHour(byte byMonitorStartPeriodHour);

    void setByMonitorStartPeriodMinute(byte byMonitorStartPeriodMinute);

    void setByPoolKind(byte byPoolKind);

    void setByRelocateEndPeriodHour(byte byRelocateEndPeriodHour);

    void setByRelocateEndPeriodMinute(byte byRelocateEndPeriodMinute);

    void setByRelocateStartPeriodHour(byte byRelocateStartPeriodHour);

    void setByRelocateStartPeriodMinute(byte byRelocateStartPeriodMinute);

    void setByRelocationSpeed(byte byRelocationSpeed);

    void setIMaxSubscription(int iMaxSubscription);

    void setITierRelocatePolicy(int iTierRelocatePolicy);

    void setObjPoolVolData(Robj_interface_PoolVolDataSx[] objPoolVolData);

    void setSExecutionCycle(short sExecutionCycle);

    void setSPoolDepletionThreshold(short sPoolDepletionThreshold);

    void setSPoolFixThreshold(short sPoolFixThreshold);

    void setSPoolGrainSize(short sPoolGrainSize);

    void setSPoolId(short sPoolId);

    void setSPoolThreshold(short sPoolThreshold);

    void setSPoolThresholdMode(short sPoolThresholdMode);

    void setSTierControlInfo(short sTierControlInfo);

    long getLErrorCode();
}
