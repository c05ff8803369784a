// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728913)}.
 */
public interface Robj_interface_CVSAddCV extends Serializable
{
    void setBySizeUnit(byte bySizeUnit);

    void setIEmulationType(int iEmulationType);

    void setLPosition(long lPosition);

    void setLUserSize(long lUserSize);

    void setOption(int option, boolean on);

    void setSCU(short sCU);

    void setSLDEV(short sLDEV);

    void setSLDKC(short sLDKC);
}
