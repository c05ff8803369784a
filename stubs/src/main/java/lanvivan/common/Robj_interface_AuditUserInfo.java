// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

/**
 * Created by {@code RmiObj_07_00_00.createObj(100728833)}.
 */
public interface Robj_interface_AuditUserInfo extends Serializable
{
    int getIConnectionID();

    String getStrGlblSessionID();

    String getStrIPaddress();

    String getStrTaskName();

    String getStrUserName();

    void setIConnectionID(int iConnectionID);

    void setStrGlblSessionID(String strGlblSessionID);

    void setStrIPaddress(String strIPaddress);

    void setStrTaskName(String strTaskName);

    void setStrUserName(String strUserName);
}
