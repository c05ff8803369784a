// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_EXDExternalVolumeEx extends Serializable
{
    byte getAltpathbmp();

    String getDeviceId();

    int getExG();

    Robj_interface_EXDExternalLogicalPath[] getExtPathList();

    String getExtProductId();

    int getOptionFlag();

    int getPG();

    int getPathGroupNo();

    String getProduct();

    String getSerialNumber();

    String getVendor();

    int getPathMode();
}
