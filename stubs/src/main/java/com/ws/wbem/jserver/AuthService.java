// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A service the host asks to authenticate clients and authorize their requests.
 */
public interface AuthService
{
    String authenticate(Subject subject, String clientIP) throws WBEMException;

    void authorizeRequest(Subject subject, String operationName, String sessionID, CIMObjectPath target)
            throws WBEMException;

    void close();

    AuthServiceType getType();

    void initialize(ProviderHandle handle);

    void sessionCompleted(String sessionID);
}
