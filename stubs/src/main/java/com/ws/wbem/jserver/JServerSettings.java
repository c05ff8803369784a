// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

/**
 * The host's settings.
 */
public class JServerSettings
{
    /**
     * Returns the class name the host uses for a schema class: the system property
     * wbem.schema.&lt;name&gt; when set, else the name itself.
     */
    public static String replaceSchemaClassName(String className)
    {
        return System.getProperty("wbem.schema." + className, className);
    }
}
