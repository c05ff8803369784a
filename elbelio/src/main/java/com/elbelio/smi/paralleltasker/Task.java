package com.elbelio.smi.paralleltasker;

/**
 * An Interface for a Task.
 * A unit of work is wrapped in an implementation of this interface and handed to
 * ProcessTask.addTask() or TaskProcessor.addTask(), which run doTask() on a pool thread.
 */
public interface Task
{
    /**
     * Runs on a pool thread, so anything it touches must be usable from several threads at once.
     */
    public void doTask();
}
