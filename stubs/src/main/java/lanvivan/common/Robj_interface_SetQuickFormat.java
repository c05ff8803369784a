// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728918)}.
 */
public interface Robj_interface_SetQuickFormat extends Serializable
{
    void setIInstruct(int iInstruct);

    void setObjLDEVIndex(Robj_interface_RJiLDEVIndex[] objLDEVIndex);
}
