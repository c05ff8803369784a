package com.elbelio.smi.paralleltasker;

import java.util.concurrent.CountDownLatch;

/**
 * This class is used to wait for a task to complete processing.
 * The parent thread ( the one that needs the results ) needs to create an instance of this object and
 * pass it to the Task Object so that when the Task has Processed the work, it should call this object 
 * to decrement the counter. When there are no more items to process, the waiting thread is released.
 */
public class Wait4ProcessTasks extends TaskStop
{
    private CountDownLatch counter;

    // Initialize the count down latch
    public Wait4ProcessTasks(int numItems2Process)
    {
        counter = new CountDownLatch(numItems2Process);
    }

    /**
     * Task done
     */
    public void taskProcessed()
    {
        counter.countDown();
        // Calls super.setStop so the draining loop in this class's override is not entered again.
        if (counter.getCount() < 1)
        {
            super.setStop(true);
        }
    }

    @Override
    public synchronized void setStop(boolean stop)
    {
        // Counting the latch down to zero releases any thread blocked in processingDone().
        while (stop && counter.getCount() > 0)
        {
            taskProcessed();
        }
        super.setStop(stop);
    }
    /**
     * Returns at once if already stopped. An interrupt also ends the wait, even while items
     * remain.
     */
    public void processingDone()
    {
        // This method is only ran by the calling thread
        if (!super.shouldStop())
        {
        try
        {
            // The latch never goes below zero, so extra taskProcessed() calls cannot make this
            // wait again.
            counter.await(); // This will cause the calling thread to stop until the internal count down counter reaches 0.
        }
        catch (InterruptedException e)
        {
            // Interrupted - stop waiting
            Thread.currentThread().interrupt();
        }
        }
    }
}
