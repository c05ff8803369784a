// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_RJiPRMClass extends Serializable
{
    int getICacheAllocationUnit();

    int getICacheLowerLimit();

    int getICacheUpperLimit();

    int getIDCRAllocationUnit();

    int getIDCRExtentMax();

    int getIDCRUpperLimit();

    Robj_interface_RJiCLPRClass[] getObjCLPRClass(int index);

    short getSCLPRMax();
}
