package com.elbelio.smi.common;

import java.io.Serializable;

import javax.wbem.WBEMException;

/**
 * 
 * Interface to implement a method to be used as a call back when an object is
 * handed back via the object iterator.
 * 
 * @param <E>
 * 	  must be serializable.
 */
public interface IteratorCallback <E extends Serializable>{
	 
 	/**
	 * method to be used to build the correct object for return.
	 * @param object - the returned object.
	 * @return true if processing was successful.
	 */
	public boolean returnItem(final E object);
	
	/**
	 * method to be used if an exception occurs.
	 * @param except the exception that occurred
	 */
	public void exceptionOccurred(final WBEMException except);
	
	/**
	 * method to actually be called when there are no more objects.
	 */
	public void done();
	
	/**
	 * method to return arrays of items in sequence instead of single items.
	 * @param objects - Objects to call back
	 */
	public void returnItems(final E[] objects);
}
