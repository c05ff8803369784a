// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

/**
 * The host server, handed to a JServerService; the project uses it only as a type.
 */
public class WBEMServer
{
}
