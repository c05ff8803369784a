package com.elbelio.smi.paralleltasker;

/**
 * This class is used to stop a task processor. It contains the boolean
 * for stop and the methods to set and query it.
 */
public class TaskStop
{
    /**
     * Guarded by this object's lock, which the subclasses' synchronized overrides share.
     */
    private boolean stop = false;

    public synchronized void setStop(boolean stop)
    {
        this.stop = stop;
    }
    public synchronized boolean shouldStop()
    {
        return stop;
    }
}
