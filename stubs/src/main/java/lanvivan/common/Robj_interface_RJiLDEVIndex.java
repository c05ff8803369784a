// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728849)}.
 */
public interface Robj_interface_RJiLDEVIndex extends Serializable
{
    short getSCU();

    short getSLDEV();

    short getSLDKC();

    void setLDEVIndex(short sLDKC, short sCU, short sLDEV);

    void setSCU(short sCU);

    void setSLDEV(short sLDEV);

    void setSLDKC(short sLDKC);
}
