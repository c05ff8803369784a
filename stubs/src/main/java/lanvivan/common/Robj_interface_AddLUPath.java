// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728880)}.
 */
public interface Robj_interface_AddLUPath extends Serializable
{
    void setSCU(short sCU);

    void setSHostGroup(short sHostGroup);

    void setSLDEV(short sLDEV);

    void setSLDKC(short sLDKC);

    void setSLUN(short sLUN);

    void setSPort(short sPort);
}
