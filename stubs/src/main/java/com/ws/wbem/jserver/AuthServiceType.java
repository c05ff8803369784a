// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

/**
 * The kind of an AuthService.
 */
public enum AuthServiceType
{
    OTHER
}
