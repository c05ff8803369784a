// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

public interface Robj_interface_ChangeDataString extends Robj_interface_ChangeDataObject
{
    int getNMibData();

    String getStrChangeData1();
}
