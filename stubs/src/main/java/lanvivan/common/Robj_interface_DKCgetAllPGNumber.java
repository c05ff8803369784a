// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_DKCgetAllPGNumber extends Serializable
{
    int getICLPRNo();

    int getIFB4();

    int getIPG();

    Robj_interface_RJiPGIndex[] getObjPGIndex();
}
