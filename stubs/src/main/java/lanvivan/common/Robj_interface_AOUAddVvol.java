// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728995)}.
 */
public interface Robj_interface_AOUAddVvol extends Serializable
{
    long getResult();

    short getSCU();

    short getSLDEV();

    short getSLDKC();

    void setEmulationType(int emulationType);

    void setLDEVIndex(short sLDKC, short sCU, short sLDEV);

    void setLLDEVLBASize(long lLDEVLBASize);

    void setPoolID(short poolID);

    void setRelocateTier(boolean relocateTier);

    void setSCLPR(short sCLPR);

    void setSSID(int sSID);

    void setThreshold(int threshold);
}
