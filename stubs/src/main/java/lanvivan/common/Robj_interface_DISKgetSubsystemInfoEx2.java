// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

public interface Robj_interface_DISKgetSubsystemInfoEx2 extends Robj_interface_DISKgetSubsystemInfoEx
{
    String getStrDKCFullSerialNumber();

    String getStrLocalNetworkAddress();

    String getStrLocalNetworkSubnetMask();
}
