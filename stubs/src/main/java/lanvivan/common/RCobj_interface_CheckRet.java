// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface RCobj_interface_CheckRet extends Serializable
{
    String getStrRegBindName();

    boolean isExternal();

    boolean isHPVender();

    boolean isHitachiVender();
}
