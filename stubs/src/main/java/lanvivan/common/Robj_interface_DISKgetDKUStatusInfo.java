// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_DISKgetDKUStatusInfo extends Serializable
{
    int getNDKUHWFan();

    int getNDKUHWPS();
}
