// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

/**
 * The host's properties, read from system properties that the host sets at start:
 * wbem.server.host, wbem.install.date, wbem.properties.dir and wbem.interop.namespace.
 */
public class JServerProperties
{
    public static String getInstallDate()
    {
        return System.getProperty("wbem.install.date");
    }

    public static String getInteropNamespace()
    {
        return System.getProperty("wbem.interop.namespace", "interop");
    }

    public static String getPropertiesDirectory()
    {
        return System.getProperty("wbem.properties.dir", System.getProperty("user.dir"));
    }

    public static String getServerHost()
    {
        return System.getProperty("wbem.server.host", "localhost");
    }

    public static void setInstallDate(String installDate)
    {
        System.setProperty("wbem.install.date", installDate);
    }
}
