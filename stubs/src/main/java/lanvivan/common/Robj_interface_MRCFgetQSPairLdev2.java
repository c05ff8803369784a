// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;
import java.util.Date;

public interface Robj_interface_MRCFgetQSPairLdev2 extends Serializable
{
    int getIPairStatus();

    long getLPVolUsedPool();

    long getLSVolUsedPool();

    Robj_interface_RJiLDEVIndex getRobjLDEVIndex();

    Robj_interface_RJiLDEVIndex getRobjPairLdevIndex();

    short getSCtgId();

    short getSMuNum();

    short getSPairKind();

    short getSPairRate();

    short getSPoolId();

    short getSPoolStatus();

    short getSSvolHide();

    short getSVolAtrb();

    short getSWriteHist();

    Date getSnapshotDate();
}
