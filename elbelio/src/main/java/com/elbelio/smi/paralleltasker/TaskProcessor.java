package com.elbelio.smi.paralleltasker;

import com.elbelio.smi.common.ProviderConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * This class is used to process a list of Tasks.
 * Other classes can create a Task and submit it to this Processor and the Task will be run in another
 * thread concurrently. More than one TaskProcessor can be active at the same time.
 */
public class TaskProcessor extends TaskStop
{
    private ExecutorService exec; // will contain a thread per processor
    /**
     * Static, so thread-name sequence numbers rise across all TaskProcessor instances, not per
     * instance.
     */
    private static AtomicLong mSeqNum = new AtomicLong(0l);
    private String mName;
    /**
     * Number of items still expected. taskDone() stops the processor once this drops below 1.
     */
    private AtomicInteger mNumberOfItemsToProcess;

    public TaskProcessor(String threadName, int numItems)
    {
        mName = threadName;
        mNumberOfItemsToProcess = new AtomicInteger(numItems);
        int numThreads = Runtime.getRuntime().availableProcessors() < 2 ? 2 : Runtime.getRuntime().availableProcessors(); // Get at least 2
        exec = Executors.newFixedThreadPool(numThreads);
        Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
        mLogger.fine("Created thread pool for " + mName);
    }
    /**
     * Stopping zeroes the remaining count and shuts the pool. New tasks are refused, but tasks
     * already queued still run.
     */
    public synchronized void setStop(boolean stop)
    {
        if (stop)
        {
            mNumberOfItemsToProcess.set(0);
            exec.shutdown();
        }
        super.setStop(stop);
    }
    /**
     * Call this once per finished item. With numItems 3, the third call returns 0 and stops. With
     * numItems 0, the first call returns -1 and stops. Later calls go further negative and repeat
     * the shutdown, which has no further effect.
     */
    public int taskDone()
    {
        int ret = -1;
        ret = mNumberOfItemsToProcess.decrementAndGet();
        if (ret < 1)
        {
            setStop(true);
        }
        return ret;
    }

    /**
     * Adds/submits a Task to the Executor queue.
     * 
     * @param theTask
     */
    public void addTask(final Task theTask)
    {
        if (!exec.isShutdown())
        {
            Runnable worker = new Runnable()
            {
                public void run()
                {
                    Thread thread = Thread.currentThread();
                    String tgName = thread.getThreadGroup().getName();
                    // Renames the pool thread on every run, giving names such as "main:loader -
                    // 4".
                    thread.setName(tgName + ":" + mName + " - " + mSeqNum.getAndAdd(1l));
                    theTask.doTask();
                }
            };
            try
            {
                // A stop between the isShutdown check and this call makes execute() throw, and the
                // task is then dropped.
                exec.execute(worker); // Submit to the executor
            }
            catch (RejectedExecutionException ree)
            {
                // It is ok to drop this because we are shutting down
            }
        }
    }
}
