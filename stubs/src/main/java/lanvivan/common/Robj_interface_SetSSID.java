// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728919)}.
 */
public interface Robj_interface_SetSSID extends Serializable
{
    int getISetSubsystemID();

    short getSCU();

    short getSLDEV();

    void setISetSubsystemID(int iSetSubsystemID);

    void setSCU(short sCU);

    void setSLDEV(short sLDEV);

    void setSLDKC(short sLDKC);
}
