package com.elbelio.smi.paralleltasker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to process a list of Tasks.
 * Other classes can create a Task and submit it to this Processor and the Task will be run in another
 * thread concurrently.
 */
public class ProcessTask
{
    /**
     * Shared by every caller in the JVM. It is created once in the static block and never shut
     * down here.
     */
    private static ExecutorService exec; // will contain a thread per processor
    static
    {
        // Use at least two threads, even on a single-processor machine. For example, 8 processors
        // give 8 threads.
        int numThreads = Runtime.getRuntime().availableProcessors() < 2 ? 2 : Runtime.getRuntime().availableProcessors(); // Get at least 2
        // Core and maximum size are equal and the queue is unbounded, so extra tasks wait in the
        // queue and never add threads.
        ThreadPoolExecutor tp = new ThreadPoolExecutor(numThreads, numThreads, 600, TimeUnit.SECONDS, new LinkedBlockingQueue());
        exec = tp;
    }

    /**
     * Adds/submits a Task to the Executor queue.
     * 
     * @param theTask
     */
    public static void addTask(final Task theTask)
    {
        Runnable worker = new Runnable()
        {
            public void run()
            {
                theTask.doTask();
            }
        };
        exec.execute(worker);   // Submit to the executor
    }
}
