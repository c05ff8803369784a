// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Builds the exceptions the host reports for common operation failures.
 */
public class GenericOperationErrors
{
    public static WBEMException getAccessDeniedException()
    {
        return new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, "Access denied");
    }

    public static WBEMException getInstanceNotFoundException(CIMObjectPath op, String operation, String operation2)
    {
        return new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, operation + ": instance not found: " + op);
    }

    public static WBEMException getOtherFailureException(CIMObjectPath op, String message, String operation, String operation2)
    {
        return new WBEMException(WBEMException.CIM_ERR_FAILED, operation + " " + op + ": " + message);
    }
}
