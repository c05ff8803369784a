// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_CVAEInfo extends Serializable
{
    String getID();

    String getIPAddress();

    String getLastAccessDate();

    long getLastAccessTimeStamp();

    String[] getLicenseInfo();

    String getMemoRandom();

    String getProductName();

    String getRegistryDate();

    long getRegistryTimeStamp();

    String getVersionInfo();
}
