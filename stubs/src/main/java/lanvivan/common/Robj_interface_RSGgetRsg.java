// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;
import java.util.ArrayList;

public interface Robj_interface_RSGgetRsg extends Serializable
{
    ArrayList<Robj_interface_RSGHostGroupIndex> getHostGrps();

    ArrayList<Robj_interface_RJiLDEVIndex> getLdevs();

    ArrayList<Robj_interface_RJiPortIndex> getPorts();

    Robj_interface_RSGInfo getRsg();

    ArrayList<Robj_interface_RJiPGIndex> getVdevs();
}
