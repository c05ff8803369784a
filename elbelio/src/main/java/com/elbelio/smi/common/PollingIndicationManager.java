/*
 * Keeps one polling worker per CIM class path and runs each one on a shared cached thread pool.
 * The single instance is made by getInstance with a provider handle, and the no-argument
 * getInstance fails until then. activate starts a worker on the first subscription for a class,
 * switches operation kinds on and off, and stops and removes the worker once it listens for none.
 * updateEvent forwards change notices to the worker for an object's class.
 */
package com.elbelio.smi.common;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class PollingIndicationManager {

    public enum Operation {
	InstCreation, InstDeletion, InstModification
    }

    protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    private static final int NUM_THREADS = 5;

    private static PollingIndicationManager singleton = null;

    /**
     * Throws WBEMException until the handle-taking overload has run once.
     */
    public static synchronized PollingIndicationManager getInstance()
    	throws WBEMException {
	if (null == singleton) {
	    throw new WBEMException("PollingIndicationManager null");
	}
	return singleton;
    }

    /**
     * Only the first handle is used; later calls return the existing instance and ignore their
     * argument.
     */
    public static synchronized PollingIndicationManager getInstance(
	    ProviderHandle pHandle) {
	if (null == singleton) {
	    singleton = new PollingIndicationManager(pHandle);
	}
	return singleton;
    }

    private final ProviderHandle mHandle;

    /**
     * Keyed by paths with their key properties removed, so all instances of one class share a
     * worker.
     */
    private final Hashtable<CIMObjectPath, IndicationPollingWorker> mWorkerTable;

    private final ExecutorService mExecutor;

    private PollingIndicationManager(ProviderHandle pHandle) {
	mHandle = pHandle;
	mWorkerTable = new Hashtable<CIMObjectPath, IndicationPollingWorker>();
	// Cached pool: each worker runs until stopped, so every running worker gets its own thread.
	mExecutor = Executors.newCachedThreadPool();
    }

    public void activate(final CIMObjectPath opClass, final Operation operation, final boolean activate) {
	// Dropping the keys turns any instance path into its class path; updateEvent builds the same
	// form, so both reach the same entry.
	final CIMObjectPath op = new CIMObjectPath(opClass.getScheme(), opClass.getHost(), opClass.getPort(),
		opClass.getNamespace(), opClass.getObjectName(), null);
	// Lookup, start and insert all happen under this lock, so concurrent activations for one class
	// start only one worker.
	synchronized (mWorkerTable) {
	    IndicationPollingWorker worker = mWorkerTable.get(op);
	    if (activate) {
		if (null == worker) {
		    worker = new IndicationPollingWorker(mHandle, op);
		    mExecutor.execute(worker);
		    mWorkerTable.put(op, worker);
		}
		worker.setIndicationType(operation, true);
	    } else if (null!=worker) {
		worker.setIndicationType(operation, false);
		// A worker still listening for another operation kind keeps running.
		if (!worker.isListening()) {
		    worker.stop();
		    mWorkerTable.remove(op);
		    // Waits on mWorkerTable, releasing it, polling once a second until the worker ends.
		    // An interrupt ends the wait and stays set on the thread.
		    while (null != worker && worker.isRunning()) {
			try {
			    mWorkerTable.wait(1000);
			} catch (InterruptedException e) {
			    Thread.currentThread().interrupt();
			    break;
			}
		    }
		    worker = null;
		}
	    } else {
		// Deactivating a class with no worker changes nothing and only logs.
		mLogger.severe( new StringBuilder().append( "Trying to deactivate listening for subscriptions for \"")
			.append( op ).append( " but there are no " )
			.append( "active subscriptions" ).toString() );
	    }
	}
    }

    public void updateEvent(CIMObjectPath op) {
	// Relies on Hashtable's own locking; an object whose class has no worker is ignored.
	final IndicationPollingWorker worker = mWorkerTable
		.get(new CIMObjectPath(op.getScheme(), op.getHost(),
			op.getPort(), op.getNamespace(), op.getObjectName(),
			null));
	if (null != worker) {
	    worker.updateEvent();
	}
    }
}
