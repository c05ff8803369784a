/*
 * Passes CIM results from a producer to a consumer through an unbounded blocking queue. Producers
 * call add and then done, or setException on failure. hasNext polls every 100 ms until an item, an
 * exception or the done flag appears. Queued items are reported before a stored exception, which
 * hasNext rethrows wrapped in a RuntimeException.
 */
package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public class CustomCloseableIterator<E extends Serializable> implements CloseableIterator<E> {
    private WBEMException exception = null;
    private final LinkedBlockingQueue<E> mQueue = new LinkedBlockingQueue<E>();
    private volatile boolean mDone;
    private boolean mClose; 

    public void add(final CIMInstance retOP) {
        // The cast to E is unchecked, so the element type is not verified at this point.
        add((E)retOP);
    }

    public void add(final CIMObjectPath retOP) {
        add((E)retOP);
    }

    public void add(final E o) {
        mQueue.add(o);
    }

    public void close() {
        mQueue.clear();
        done();
    }

    public void done() {
        mDone = true;
    }

    public WBEMException getWBEMException() {
        return exception;
    }

    @Override
    public boolean hasNext() {
        // The loop polls rather than blocking on the queue, so a done flag or an exception set by
        // another thread ends the wait.
        while (null == exception && mQueue.isEmpty() && !isDone()) {
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                if (isClosed()) { return false; }
            }
        }

        if (null != mQueue && !mQueue.isEmpty()) {
            return true;
        } else if (null != exception) {
            throw new RuntimeException(exception.getMessage(), exception);
        } else {
            return false;
        }
    }

    public boolean isClosed() {
        return mClose;
    }


    public boolean isDone() {
        return mDone;
    }

    @Override
    public E next() {
        try {
            // take blocks while the queue is empty, so call next only after hasNext has returned
            // true.
            return mQueue.take();
        } catch (final InterruptedException e) {
            close();
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void remove() { /* non existent */ }

    public void setException(final WBEMException we) {
        // close clears the queued items, so hasNext reports this exception instead of any
        // remaining results.
        exception = we; close();
    }
}
