// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

public interface RCobj_interface_CheckRetEx extends RCobj_interface_CheckRet
{
    boolean supportsVOS3();
}
