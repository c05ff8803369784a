// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.provider.jobservice;

/**
 * The result of a job's method; the project uses it only as a return type.
 */
public class CIM_MethodResult
{
}
