// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;
import java.util.Date;

public interface Robj_interface_PortStatisticInfo extends Serializable
{
    Date getTargetTime();

    long getTotalIO();

    long getTotalTransRate();
}
