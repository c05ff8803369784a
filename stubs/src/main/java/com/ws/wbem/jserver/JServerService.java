// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * A service the host starts with initialize() and stops with close().
 */
public interface JServerService
{
    void close();

    void initialize(WBEMServer server, ProviderHandle handle, Logger logger);

    void reset() throws WBEMException;
}
