// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.serverux.data;

import java.rmi.Remote;
import java.rmi.RemoteException;

import lanvivan.common.RCobj_interface_CheckRet;

/**
 * The array's control object, bound as "RMIControl".
 */
public interface RmiControlObj_06_01_00 extends Remote
{
    /**
     * Logs on to the array.
     *
     * @return the result of the logon; its bind name names the device object
     */
    RCobj_interface_CheckRet checkLicenseSx(String user, String password, int installCode, String deviceName, String option)
        throws RemoteException, SANRmiException, GetRmiException;
}
