// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;
import java.util.Date;

public interface Robj_interface_LDEVStatisticInfo extends Serializable
{
    long getReadHitStatistic();

    long getReadIOStatistic();

    long getReadTransRateStatistic();

    Date getTargetTime();

    long getWriteHitStatistic();

    long getWriteIOStatistic();

    long getWriteTransRateStatistic();
}
