// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.jserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads.
 */
public class DaemonThreadFactory implements ThreadFactory
{
    private final ThreadFactory mFactory = Executors.defaultThreadFactory();

    public Thread newThread(Runnable r)
    {
        Thread t = mFactory.newThread(r);
        t.setDaemon(true);
        return t;
    }
}
