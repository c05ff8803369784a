// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728855)}.
 */
public interface Robj_interface_RJiVDEVIndex extends Serializable
{
    int getIFB4();

    int getIPG();

    int getIVDEV();
}
