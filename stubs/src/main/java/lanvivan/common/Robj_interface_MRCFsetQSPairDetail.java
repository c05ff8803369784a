// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_MRCFsetQSPairDetail extends Serializable
{
    void setRobjLDEVIndex(Robj_interface_RJiLDEVIndex index);

    void setRobjPairLdevIndex(Robj_interface_RJiLDEVIndex index);

    void setSMuNum(short muNum);

    void setSPoolId(short poolId);
}
