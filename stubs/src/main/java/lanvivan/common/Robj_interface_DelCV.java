// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728914)}.
 */
public interface Robj_interface_DelCV extends Serializable
{
    void setIFB4(int iFB4);

    void setIPG(int iPG);

    void setIVDEV(int iVDEV);

    void setObjLDEVIndex(Robj_interface_RJiLDEVIndex[] objLDEVIndex);
}
