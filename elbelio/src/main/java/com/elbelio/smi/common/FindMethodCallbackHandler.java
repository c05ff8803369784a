/*
 * Callback that collects at most one item for a find operation and lets one reader block until the
 * producers finish. getReturnValue waits on this object's monitor until done, exceptionOccurred or
 * an item marks it complete, then either throws the recorded exception or returns the item. Zero
 * items produce null, and more than one produces an exception.
 */
package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class FindMethodCallbackHandler<E extends Serializable> implements IteratorCallback<E> {

	E									ret					= null;
	WBEMException    				exception			= null;
	boolean 						completed			= false;

	@Override
	public synchronized void done() {
	    setCompleted(true);
	}

	@Override
	public synchronized void exceptionOccurred(WBEMException thrown) {
	    exception = thrown;
	    setCompleted(true);
	}

	/**
	 * Wakes every 500 ms to recheck completion. An interrupt records an exception but keeps
	 * waiting until completion, and a later exceptionOccurred call can replace it.
	 */
	public synchronized E getReturnValue() throws WBEMException {
		while(!(isCompleted())) {
			try {
				wait(500, 0);
			} catch (InterruptedException e) {
				exception = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			}
		}
		if (exception!= null){
			throw exception;
		}
		return this.ret;
	}

	protected synchronized final boolean isCompleted() {
		return this.completed;
	}

	@Override
	public synchronized boolean returnItem(E item) {
		this.ret = item;
		setCompleted(true);
		// Returning false tells the producer that no more items are wanted.
		return false;
	}

	@Override
	public void returnItems(E[] items) {
		// An empty or null array completes with a null result.
		if (items == null || items.length == 0) {
			setCompleted(true);
		} else if (items.length == 1) {
		    returnItem(items[0]);
		} else {
			IllegalArgumentException e = new IllegalArgumentException("ReturnItems called for find operation, but found " + items.length + " matches! Looking at: " + Arrays.toString(items));
			Logger logger = Logger.getLogger ("com.elbelio.smis.logger.provider");
			logger.log (Level.SEVERE, e.getMessage(), e);
			exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e));
		}
	}

	protected synchronized final void setCompleted(boolean completed) {
		this.completed = completed;
		// Wakes the reader blocked in getReturnValue.
		notify();
	}
}
