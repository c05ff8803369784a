package com.elbelio.smi.common;

import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.io.Serializable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This is an implementation of call back methods to be used with an iterator.
 * Arrays of items are processed in parallel through ProcessTask; the only
 * method that needs to be implemented is returnItem.
 * 
 * @param <E>
 *            the object type to be used.
 */
public abstract class IteratorCallbackIMPL<E extends Serializable>
			implements IteratorCallback<E> {
	
	/** indicates if the object is just an object path */
	protected boolean mIsObjectPath = false;
	
	/** the iterator work with call back */
	protected CustomCloseableIterator<?> mIter = null;
	
	/** object path to cast */
	protected CIMObjectPath mOP = null;
	
	/** property name list to work with. */
	protected String[] mPropertyList = null;
	
	/** reference specific information. */
	protected ReferenceInfo mRefInfo = null;
	
	protected boolean mLocalOnly;
	protected boolean mIncludeClassOrigin;
	
	/**
	 * Constructor.
	 * @param iter custom iterator to set call back to.
	 * @param isObjectPath indicates if just and object path, instead of full instances.
	 * @param refInfo reference information, or null if not.
	 * @param op - can be null if not enumerating or associating using refs.
	 * @param localOnly only use local properties, if available.
	 * @param includeClassOrigin
	 * @param propertyList property names to include.
	 */
	protected IteratorCallbackIMPL(final CustomCloseableIterator<?> iter,
							final boolean isObjectPath,
							final ReferenceInfo refInfo,
							final CIMObjectPath op,
							final boolean localOnly, 
							final boolean includeClassOrigin, 
							final String[] propertyList){
		mIter = iter;
		mIsObjectPath = isObjectPath;
		mRefInfo = refInfo;
		mOP = op;
		mPropertyList = propertyList;
		mLocalOnly = localOnly;
		mIncludeClassOrigin = includeClassOrigin;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elbelio.smi.common.IteratorCallback#done()
	 */
	public void done() {
		// Ending is passed straight to the iterator this callback feeds.
		mIter.done();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elbelio.smi.common.IteratorCallback#exceptionOccurred(javax.wbem
	 * .WBEMException)
	 */
	public void exceptionOccurred(final WBEMException thrown) {
		// The exception is stored before the close, so it is already on the iterator when it
		// closes.
		mIter.setException(thrown);
		mIter.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elbelio.smi.common.IteratorCallback#returnItem(java.io.Serializable)
	 */
	abstract public boolean returnItem(final E anItem);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.elbelio.smi.common.IteratorCallback#returnItems(java.io.Serializable
	 * [])
	 */
	@SuppressWarnings("unchecked")
	public void returnItems(final E[] items) {
		// A null array does nothing except the done() call at the end.
		if (null == items){
		}else if(items.length < 2){
			// A single item is handled on the calling thread without the task pool. An empty array
			// only calls done().
			if(items.length == 1){
				returnItem(items[0]);
			}
		}else{
			// The counter is sized to the number of items. Each started worker reports back
			// through taskProcessed.
			Wait4ProcessTasks task = new Wait4ProcessTasks(items.length);
			for(E item : items){
				
				// do a check each time just in case.
				if(!task.shouldStop()){
					WorkerThread worker = new WorkerThread(task, item);
					ProcessTask.addTask(worker);
				}
			}
			// wait for the tasks to finish.
			task.processingDone();
		}
		// Called in every case, including null and empty input. For arrays it runs after
		// processingDone returns.
		done();
	}

	/**
	 * Used within the task pool to call back on a returned item
	 */
	private class WorkerThread
										implements Task {

		/**
		 * the object to pass in to the call back.
		 */
		private final E mItem;

		/**
		 * the task synchronization class.
		 * 
		 */
		private final Wait4ProcessTasks mTheTask;
		
		/**
		 * Constructor
		 * @param theTask a task synchronization class.
		 * @param item the object to call back with.
		 */
		public WorkerThread(final Wait4ProcessTasks theTask, final E item){
			this.mItem = item;
			this.mTheTask = theTask;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.elbelio.smi.paralleltasker.Task#doTask()
		 */
		public void doTask(){
			try{
				if(!mTheTask.shouldStop()){
					// A false result sets the stop flag, so workers that have not started skip
					// their item.
					final boolean ret = returnItem(this.mItem);
					if(!ret){
						mTheTask.setStop(true);
					}
				}
			} catch (Exception e) {
					WBEMException we = null;
					if(e instanceof WBEMException){
						we = (WBEMException) e;
					} else {
						// Exceptions that are not WBEMException are wrapped with error code 1 and
						// the cause attached.
						we = new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception while processing items", null, e);
					}
					// This closes the shared iterator. Setting stop then keeps the other workers
					// from returning more items.
					exceptionOccurred(we); 
					mTheTask.setStop(true);
			} finally {
				// In finally, so failing or skipped items are still counted toward completion.
				mTheTask.taskProcessed();
			}
		}
	}
}
