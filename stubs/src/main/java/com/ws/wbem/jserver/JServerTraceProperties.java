// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

import java.util.logging.Level;

/**
 * The host's trace settings, read from system properties that the host sets at start:
 * wbem.log.dir (default java.io.tmpdir), wbem.log.count, wbem.log.size and wbem.log.level (null when unset).
 */
public class JServerTraceProperties
{
    public static String getLogFileDirectory()
    {
        return System.getProperty("wbem.log.dir", System.getProperty("java.io.tmpdir"));
    }

    public static Level getLogLevel()
    {
        String level = System.getProperty("wbem.log.level");
        return null == level ? null : Level.parse(level);
    }

    public static String getMaxLogFileSize()
    {
        return System.getProperty("wbem.log.size");
    }

    public static String getNumberOfLogs()
    {
        return System.getProperty("wbem.log.count");
    }
}
