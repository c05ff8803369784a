/*
 * Collects items delivered through IteratorCallback into a list, and lets a consumer block in
 * getReturnValue until the producer finishes. done, exceptionOccurred and returnItems each end
 * collection by setting the done flag and waking any waiters. returnItem adds one item without
 * finishing. A recorded exception, or an interrupted wait, makes getReturnValue throw instead of
 * returning the list.
 */
package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class CommonClassAsList<E extends Serializable> implements IteratorCallback<E> {
    private final LinkedList<E> theList;
    private WBEMException theException;
    /**
     * Guarded by this object's monitor. Once it is true, further items are refused.
     */
    private boolean done = false;

    public CommonClassAsList() {
        theList = new LinkedList<E>();
        theException = null;
    }


    @Override
    public synchronized void done() {
        done = true;
        notifyAll();
    }


    @Override
    public void exceptionOccurred(final WBEMException thrown) {
        // The exception is recorded before done() so that a waiter woken by notifyAll sees it.
        this.theException = thrown;
        done();
    }

    public LinkedList<E> getReturnValue() throws WBEMException {
        if (!isDone()) {
            try {
                synchronized (this) {
                    // recheck under the lock so a done() between the checks is not missed
                    while (!done) {
                        wait();
                    }
                }
            } catch (final InterruptedException e) {
                // An interrupted wait is reported as a CIM_ERR_FAILED error rather than returning
                // a partial list.
                theException = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            }
        }

        if (theException != null) {
            final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            logger.severe("throwing " + theException.toString() +
                          " from CommonClassAsArray.getReturnValue");

            throw theException;
        }
        // Returns the live list, not a copy.
        return theList;
    }

    private final synchronized boolean isDone() {
        return done;
    }


    @Override
    public synchronized boolean returnItem(final E item) {
        boolean ret = false;
        // Null items, and any item offered after completion, are refused with false.
        if (!isDone() && item != null) {
        ret = true;
        synchronized (theList) {
            if (!theList.offer(item)) {
                final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.severe("failed to add item to array: " + item);
                ret = false;
                // A failed offer empties the whole list, including items already collected.
                theList.clear();
            }
        }
        }
        return ret;
    }

    @Override
    public void returnItems(final E[] items) {
        // A single batch completes collection. The array is appended if it is non-empty, and
        // done() is called even for a null or empty array.
        if (!isDone()) {
            if (items != null && items.length > 0) {
                synchronized (theList) {
                    if (!theList.addAll(Arrays.asList(items))) {
                        final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                        logger.severe("failed to add items to array.");
                    }
                }
            }
            done();
        }
    }
}
