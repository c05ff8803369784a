// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.serverux.data;

import java.rmi.RemoteException;

/**
 * The control object of an array that reports its storage type.
 */
public interface RmiControlObj_07_00_00 extends RmiControlObj_06_01_00
{
    String getStorageType() throws RemoteException, GetRmiException;
}
