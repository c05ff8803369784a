// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728856)}.
 */
public interface Robj_interface_RJiWWN extends Serializable
{
    byte[] getByWWN();

    String getStrWWNNickName();

    void setByWWN(byte[] byWWN);

    void setStrWWNNickName(String strWWNNickName);
}
