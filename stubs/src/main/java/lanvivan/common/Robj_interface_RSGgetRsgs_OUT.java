// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;
import java.util.ArrayList;

public interface Robj_interface_RSGgetRsgs_OUT extends Serializable
{
    ArrayList<Robj_interface_RSGgetRsg> getRsgs();
}
