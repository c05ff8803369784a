// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_RJiPortInfoDetail extends Serializable
{
    byte getByDKCChannelSpeed();

    byte getByPortFibreTopology();

    byte getByPortKindNo();

    byte[] getByPortWWN();

    byte getByUserChannelSpeed();

    short getSPort();

    short getSPortFibreAddress();

    short getSSLPR();

    String getStrPortDisplayName();

    String getStrPortKindName();

    boolean isBPortSecuritySwitch();
}
