/*
 * Runs a batch of queued backend RMI actions for one device as a single locked transaction on
 * behalf of several child jobs, and copies that transaction's progress and outcome onto those
 * children. Before apply or apply2 runs, the child list and the action queue must be set, and the
 * parent concrete job is normally created through createConcreteJobFromAbstractJobs, which takes
 * its details from the first child. A transaction locks the cached RMI object for the device,
 * writes audit info, submits the actions, commits, and polls until a status result appears. The
 * result or the thrown error is stored in rmiResultObject or error. Marking the job started and
 * done drives doUpdateJobs, which hands that stored outcome to each child and either runs the
 * child's callback or copies the parent's job state onto it; finally the parent and every child
 * are placed on the completed-job queue.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.CIM_MethodResult;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AuditUserInfo;
import lanvivan.serverux.data.SANRmiException;

/** This class represents a coalescing job, that is, a job that is composed of several individual job requests.
 *
 */
public abstract class Coalescable implements HitachiJobIF {

	/**
	 * Shared by all subclasses; the FINE and INFO guards below decide whether the diagnostic
	 * strings are built at all.
	 */
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Sent as the connection ID in every audit record built by setAuditInfo.
	 */
	private static final int SMIS_CONNECTION_ID = 194;

    /**
     * Milliseconds slept between getStatusInfoEx polls while the committed transaction has no
     * status yet.
     */
    protected static final int STATUS_WAIT_INTERVAL = 1000;

    /**
     * Child jobs coalesced into this one. doUpdateJobs, markServerJobComplete,
     * doStepCompleteNotification and updateChildrenJobPercentComplete iterate it without a null
     * check, so it must be set before any of them runs.
     */
    private List<AbstractJobImpl> abstractJobImpls;

    /**
     * RMI action objects for the transaction. apply reads them without removing them, while apply2
     * polls its single element out.
     */
    private Queue<?> itemQueue = null;

    /**
     * Created eagerly; createConcreteJob re-creates it if it has been nulled.
     */
    private HitachiJobService jobService = new HitachiJobService();

    /**
     * Outcome of the last transaction. setResult stores a Throwable in error and anything else
     * here. getResult and the child updates give error precedence, and neither setter clears the
     * other field.
     */
    private Object rmiResultObject = null;

    private Throwable error = null;

    /**
     * Stays null until setAffectedElements runs, so getAffectedElements can return null.
     */
    private CIMObjectPath [] affectedElements = null;

    private CIMObjectPath owningService = null;

    /**
     * Returned directly by getAffectedJobElementClassName, so callers share this one array.
     */
    private final String[] affectedJobElementClassNames =
        {"HITACHI_AffectedJobElementJob"};

    /**
     * May start null and be filled from the first child in createConcreteJobFromAbstractJobs;
     * getDeviceNumber returns it as is.
     */
    private String deviceSerial;

    
    /** Construct the Coalescable job, take the device serial number from the job parameters.
     */
    protected Coalescable() {
    	// A null serial lets createConcreteJobFromAbstractJobs take it from the first child job.
    	this(null);
    }

    /**
     * Construct the Coalescable job.
     * @param deviceSerial The serial number of the device this job will be processed on.
     */
    protected Coalescable(String deviceSerial) {
    	this.deviceSerial = deviceSerial;
    }

    /** This method executes a single RMI transaction.
     * All operations passed in 'itemQueue' will run interpreted as one
     * single transaction unit.
     *
     * @throws WBEMException
     *
     */
    protected void apply()   throws WBEMException {
    	// Same as apply(true): the parent and child jobs are marked started before the transaction
    	// and done after it.
    	this.apply(true);    	
    }    
    
	/**
	 * This method executes a single RMI transaction. All operations passed in
	 * 'itemQueue' will run interpreted as one single transaction unit.
	 * 
	 * @param updateJobs
	 *            boolean whether or not to update any jobs.
	 * @throws WBEMException
	 */
	
    protected void apply(boolean updateJobs)		
        throws WBEMException {    	
        RMIObjectCache rmiObj = null;

        // An empty queue would commit an empty transaction, so it is rejected before any lock is
        // taken.
        if(itemQueue == null || itemQueue.isEmpty() ) {
            throw new WBEMException( "'apply' method called but there are no methods to execute." );
        }
        String jobID = (null == getJob() ? "UNKNOWN" : getJob().getInstanceID());
        boolean isRMILocked = false;
        try {
            // The mapping is looked up by device serial, so getDeviceNumber must already be
            // non-null here.
            rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();
            if (updateJobs) {
                // Runs before the lock is taken, so child callbacks see BEFORE_TRANSACTION even if
                // locking later fails.
                markServerJobStarted();
            }
            rmiObj.lock();
            // Recorded so the finally block unlocks and clears audit info only when the lock was
            // really obtained.
            isRMILocked = true;
            mLogger.finer("Obtained RMI object lock");
            // Depends on jobService already holding the user, client IP and method name from
            // createConcreteJob.
            setAuditInfo();
            rmiObj.setTransactionStart();
			mLogger.log(Level.INFO, "{0} transaction starts, calling setMethods {1} times.",
					new Object[] { jobID, itemQueue.size() });
			// Each queued action is sent in its own one-element setMethods call; all of them fall
			// between setTransactionStart and setCommit, so they commit as one unit. With three
			// queued items, setMethods is called three times and setCommit once.
			for(Object rmiAction : itemQueue) {
				List<Object> rmiActionsList = Arrays.asList(rmiAction);
                rmiObj.setMethods(rmiActionsList);
            }
            mLogger.finer("Methods set");
            rmiObj.setCommit();
            mLogger.info("Commiting transaction.");
            Object hitachiJobResult = rmiObj.getStatusInfoEx();
            // A null status means the backend is still working. The loop has no timeout and ends
            // only when a non-null status arrives or a call throws.
            while(null == hitachiJobResult) {
                mLogger.finer("Job running, sleeping " + STATUS_WAIT_INTERVAL + " milliseconds");
                try {
                    Thread.sleep(STATUS_WAIT_INTERVAL);
                } catch (InterruptedException ie) {
                    // An interrupt only cuts the current sleep short; polling continues.
                    mLogger.log(Level.FINEST, "getStatusInfoEx sleep interrupted - this is OK", ie);
                }
                // Keeps the parent job's elapsed time current while waiting.
                if (this.getHitachiJobServiceObject()!=null) {
                	this.getHitachiJobServiceObject().updateElapsedTime();
                }
                hitachiJobResult = rmiObj.getStatusInfoEx();
            }
            setResult(hitachiJobResult);
        } catch(SANRmiException sre) {
            // The error is stored before rethrowing, so getResult and the child updates can report
            // it.
            setResult(sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception from backend: " + sre.getErrMsgEn(),
                    null,sre);
        } catch(Throwable t) {
            // Every other failure, including any WBEMException from the mapping lookup, is stored
            // and rewrapped as CIM_ERR_FAILED.
            setResult(t);
            String clz = t.getClass().getSimpleName();
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Received " +clz + " from backend: " + t,
                    null,t);
        } finally {
            try {
                if (isRMILocked) {
                    // Audit info is cleared while the lock is still held, before the unlock.
                    clearAuditInfo();
                    rmiObj.unlock(); // Be sure to unlock
                }
            } catch (Throwable t) {
                // Unlock failures are only logged so they cannot replace the exception already
                // being thrown.
                mLogger.log(Level.INFO, "An error occurred during the  RMI unlock call (Informational only): " + t, t);
            }
            mLogger.log(Level.INFO, "{0} transaction has completed", jobID);
        }
        // Reached only when the transaction succeeded, since every catch above rethrows. On
        // failure the jobs are not marked done here.
        if (updateJobs) {
        	markServerJobDone();
        }
    }

    
    
    /**
     * Same as apply2(true).
     */
    protected void apply2()   throws WBEMException {
    	this.apply2(true);    	    	
    }
    
    /** This method executes a single RMI transaction.
     * The operations passed in 'itemQueue' must contain only one element they will run interpreted as one
     * single transaction unit.
     * 
     * @param updateJobs
     *
     * @throws WBEMException
     *
     */
    protected void apply2(boolean updateJobs)   throws WBEMException {
        RMIObjectCache rmiObj = null;

        // A null queue is reported as "0" elements; any size other than one is rejected.
        if(itemQueue == null || itemQueue.size() != 1) {
            throw new WBEMException( "'apply2' method called but there are '"
            		                 +(itemQueue==null?"0":itemQueue.size())+"' elements but it must contain 1");
        }

        String jobID = (null == getJob() ? "UNKNOWN" : getJob().getInstanceID());
        boolean isRMILocked = false;
        try {
            rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();
            if (updateJobs) {
                markServerJobStarted();
            }            
            rmiObj.lock();
            isRMILocked = true;
            mLogger.finer("Obtained RMI object lock");
            setAuditInfo();
            rmiObj.setTransactionStart();
            mLogger.log(Level.INFO, "{0} transaction starts, calling setMethods", jobID);

            List<Object> rmiActionsList = new ArrayList<Object>(1);
            // poll removes the single action, so after a call the queue is empty and a second
            // apply2 on it fails the size check.
            rmiActionsList.add(getItemQueue().poll());
            rmiObj.setMethods(rmiActionsList);
            
            mLogger.finer("apply2 methods set");
            rmiObj.setCommit();
            mLogger.info("Commiting transaction.");
            Object hitachiJobResult = rmiObj.getStatusInfoEx();
            while(null == hitachiJobResult) {
                mLogger.finer("Job running, sleeping " + STATUS_WAIT_INTERVAL + " milliseconds");
                try {
                    Thread.sleep(STATUS_WAIT_INTERVAL);
                } catch (InterruptedException ie) {
                    mLogger.log(Level.FINEST, "getStatusInfoEx sleep interrupted - this is OK", ie);
                }
                if (this.getHitachiJobServiceObject()!=null) {
                	this.getHitachiJobServiceObject().updateElapsedTime();
                }
                hitachiJobResult = rmiObj.getStatusInfoEx();
            }
            // From here the steps match apply: the same result storing, error wrapping, unlocking
            // in finally, and marking done only on success.
            setResult(hitachiJobResult);
        } catch(SANRmiException sre) {
            setResult(sre);
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception from backend: " + sre.getErrMsgEn(),
                    null,sre);
        } catch(Throwable t) {
            setResult(t);
            String clz = t.getClass().getSimpleName();
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Received " +clz + " from backend: " + t,
                    null,t);
        } finally {
            try {
                if (isRMILocked) {
                    clearAuditInfo();
                    rmiObj.unlock(); // Be sure to unlock
                }
            } catch (Throwable t) {
                mLogger.log(Level.INFO, "An error occurred during the  RMI unlock call (Informational only): " + t, t);
            }
            mLogger.log(Level.INFO, "{0} transaction has completed", jobID);
        }
        if (updateJobs) {
        	markServerJobDone();
        }
    }
    
    
    /**
     * Failures are only logged, so clearing audit info never interrupts the unlock that follows it
     * in apply.
     */
    protected void clearAuditInfo() {
        try {
            RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject().clearAuditInfo();
        } catch (RemoteException re) {
            mLogger.log(Level.SEVERE, "Exception clearing audit log info: " + re, re);
        } catch (SANRmiException sre) {
            mLogger.log(Level.SEVERE, "SAN Exception clearing audit log: " + sre.getErrMsgEn(), sre);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "WBEMException clearing audit log: " + e, e);
        }
    }

    /**
     * owningService must be non-null because its host and port are read. affectedElements must be
     * non-null because setAffectedElements converts it to an array.
     */
    protected void createConcreteJob(String methodName, String userName, String clientIP,
                                     CIMObjectPath owningService, List<CIMObjectPath> affectedElements)
            throws WBEMException {
        if(jobService == null) {
            // A job service is needed before the concrete job can be created in the server.
            jobService = new HitachiJobService();
        }
        // Passes this object, so the created server job is tied to the coalesced job rather than
        // to any one child.
        jobService.createConcreteJobInServer(getDeviceNumber(), methodName, userName,
                clientIP, owningService.getHost(), owningService.getPort(), this);
        this.owningService = owningService;
        setAffectedElements(affectedElements);
        // With two children, method M, user U and device D, the description reads "Coalesced 2 M
        // calls for U on D"; a null child list leaves the count empty.
        jobService.getJob().setDescription("Coalesced "
                                + (abstractJobImpls==null?"":abstractJobImpls.size())
                                + " " + methodName + " calls for " + userName + " on " + getDeviceNumber());
    }
    
    
    protected void createConcreteJobFromAbstractJobs() throws WBEMException {
        // Requires setAbstractJobImpls to have been called with at least one child.
        List<AbstractJobImpl> listOfJobs = getAbstractJobImpls();
        if(null == listOfJobs || listOfJobs.size()<=0) {
            throw new WBEMException("Unable to create concrete job because the list of jobs is null or empty: " + listOfJobs);
        }
        // Every job detail below comes from this first child only, so all children are assumed to
        // share method, user, client IP and device.
        AbstractJobImpl childAbstractJob = listOfJobs.get(0);

        CIMObjectPath op = null;
        String methodName = null;
        String userName = null;
        String clientIP = null;
        CIMObjectPath owningService = null;

        // Take the job information from the first child job.
        if (methodName == null) {
        	methodName = childAbstractJob.getMethodName();
        }
        if (userName == null) {
        	userName = childAbstractJob.getUserName();
        }
        // A serial given to the constructor or setDeviceNumber is kept; only a null one is taken
        // from the child.
        if (null == deviceSerial) {
        	deviceSerial = childAbstractJob.getDeviceSerial();
        }
        if (op == null) {
        	op = childAbstractJob.getOwningElement();
        }
        if (clientIP == null) {
        	clientIP = childAbstractJob.getClientIP();
        }
        if (owningService == null) {
        	// The child's owning element becomes the owning service whose host and port
        	// createConcreteJob uses.
        	owningService = childAbstractJob.getOwningElement();
        }
        
        // A method name and owning service are not checked here, but createConcreteJob reads the
        // owning service's host.
        if (null==deviceSerial || null == userName || null == clientIP) {
			throw new WBEMException(
					"Not all required information provided, Device: "
							+ deviceSerial + ", user: " + userName
							+ ", client IP: " + clientIP);
		}
        
        // A concrete job that already exists is reused, so repeated calls do not create a second
        // server job.
        if (getJob() == null) {
        	// Starts with no affected elements; an empty list gives an empty array rather than
        	// null.
        	createConcreteJob(methodName, userName, clientIP, owningService,
        			new ArrayList<CIMObjectPath>(0));
        }
       
        if (mLogger.isLoggable(Level.INFO)) {
		        StringBuilder childJobIDs = new StringBuilder();
		        int idx = 0;
		        for(AbstractJobImpl child : listOfJobs) {
		        	// idx++ is compared before it is incremented, so the separator is skipped only
		        	// for the first child; three children give "a, b, c".
		        	if(0 != idx++) {
		        		childJobIDs.append(", ");
		        	}
		        	childJobIDs.append(child.getJobID());
		        }
		        mLogger.log(Level.INFO, "CoalescedJob {0}, children coalesced: {1}",
		        		new Object[] {getJob().getInstanceID(), childJobIDs.toString()});
        }

    }
    

    /**
     * Does notification of childjobs that the step completed.
     * Stops at the first child without a HitachiJobCallbackIF2 callback.
     * @return the indexes of the children whose step notification failed
     */
    protected List<Integer> doStepCompleteNotification(
    		HitachiJobCallbackIF2.StepCompleted type) {
		// Children are handed the stored result or error before their callback runs, the same way
		// doUpdateJobs does it.
		int numChildren = abstractJobImpls.size();
		List<Integer> ret = new ArrayList<Integer>(numChildren);
		for (int x = 0; x < numChildren; x++) {
			AbstractJobImpl child = abstractJobImpls.get(x);
			HitachiJobCallbackIF childCallback = child.getCallback();
			// A child whose callback is null or only the older interface ends the loop, so later
			// children are not notified even if they have the newer callback.
			if(null != childCallback && childCallback instanceof HitachiJobCallbackIF2) {
				if (error == null) {
					child.setRmiResult(rmiResultObject);
				} else {
					child.setError(error);
				}
				HitachiJobCallbackIF2 callback = (HitachiJobCallbackIF2)childCallback;

				if(!callback.jobStepCompleted(type)) {
					// Records the child's index in abstractJobImpls, not its job ID, so callers
					// can map it back to the list.
					ret.add(x);
				}
			} else {
				break;
			}
		}
		return ret;
    }

    /*
     * Passes the result or error on to each child job, then either runs the
     * child's callback or copies the state of this job to the child job.
     */
    protected void doUpdateJobs(HitachiJobCallbackIF.CallBackType type) {
        // Each child is handled in its own try, so one failing child does not stop updates to the
        // rest.
        for(AbstractJobImpl job : abstractJobImpls) {
            try {
                /*
                 * Be sure the result is set before any callback is used.
                 */
            	if (error == null) {
            		job.setRmiResult(rmiResultObject);
            	} else {
            		job.setError(error);
            	}
                HitachiJobCallbackIF callback = job.getCallback();
                if(null != callback) {
                	callback.jobStateCallback(type);
                } else {
                    // Children without a callback get the parent's state copied only for the
                    // non-final phases; at AFTER_JOB_COMPLETE they receive the result or error and
                    // nothing more.
                    if(type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE) {
                        job.getHitachiJobServiceObject().updateElapsedTime();
                        //copy the state to job for the update
                        CIM_ConcreteJob concreteJob = job.getJob();
                        // Operational status, percent complete, job state and job status are
                        // copied from the parent, then pushed to the server through the child's
                        // own job service.
                        concreteJob.setOperationalStatus(getJob().getOperationalStatus());
                        concreteJob.setPercentComplete(getJob().getPercentComplete());
                        concreteJob.setJobState(getJob().getJobState());
                        concreteJob.setJobStatus(getJob().getJobStatus());
                        job.getHitachiJobServiceObject().updateJob(concreteJob.getCIMInstance(job.getOwningElement()));
                    }
                }
            } catch(Throwable t) {
                mLogger.log(Level.WARNING,
                		"Exception in updating job " + job.getJob().getInstanceID() +
                		" doing " + type, t);
            }
        }
    }

    /**
     * Implemented by subclasses to run the given children; how it uses apply or apply2 is up to
     * them.
     */
    protected abstract void executeJob(List<AbstractJobImpl> jobs)
        throws WBEMException;
    
    protected List<AbstractJobImpl> getAbstractJobImpls() {
        return abstractJobImpls;
    }

    /**
     * Before the first createConcreteJob the result is null, and the FINE log then reports 0
     * paths.
     */
    public CIMObjectPath [] getAffectedElements() {
        if(mLogger.isLoggable(Level.FINE)){
	        StringBuilder msg = new StringBuilder("getAffectedElements called ");
	        msg.append("for job ");
	        // Reads jobService unguarded, so FINE logging needs a non-null job service.
	        msg.append(jobService.getJobID());
	        msg.append(", affected class names are: ");
	        msg.append(Arrays.toString(affectedJobElementClassNames));
	        msg.append(", returning ");
	        msg.append(affectedElements == null ? 0 : affectedElements.length);
	        msg.append(" ObjectPaths. Elements: ");
	        msg.append(Arrays.toString(affectedElements));
	        mLogger.fine(msg.toString());
        }
        return affectedElements;
    }

    public String[] getAffectedJobElementClassName() {
        return affectedJobElementClassNames;
    }

    /**
     * Returns null, so no method-result class name is offered.
     */
    public String getAssociatedJobMethodResultClassName() {
        return null;
    }

    protected String getDeviceNumber()  throws WBEMException {
        return deviceSerial;
    }

    @Override
    public HitachiJobService getHitachiJobServiceObject() {
        return jobService;
    }

    protected Queue<?> getItemQueue() {
        return itemQueue;
    }

    @Override
    public CIM_ConcreteJob getJob() {
        CIM_ConcreteJob ret = null;
        if (jobService != null) {
            ret = jobService.getJob();
        }
        return ret;
    }
    
    /**
     * Also returns null, so no method result is published for the coalesced job.
     */
    public CIM_MethodResult getMethodResult() {
        return null;
    }

    public CIMObjectPath getOwningElement() {
        return owningService;
    }
    
    public String getOwningJobElementClassName() {
        return "CIM_OwningJobElement";
    }

    // Only WBEMExceptions, not other Throwables, are passed on to the caller.
    protected Object getResult() throws WBEMException {
        // A stored error always wins over a stored result, even if setResult was later called with
        // a non-Throwable.
        if(error != null) {
            if(error instanceof WBEMException) {
                throw (WBEMException)error;
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred in back end: " + error, null, error);
            }
        }
        else {
            return rmiResultObject;
        }
    }

    /**
     * The iterator must be positioned on childJob by a prior next call, because remove drops the
     * element last returned. Removing it from the list keeps later doUpdateJobs and
     * markServerJobComplete passes away from this child.
     */
    protected void markAndRemoveChildJobWithError(Iterator<AbstractJobImpl> iter, AbstractJobImpl childJob, String msg) {
    	mLogger.severe(msg);
    	WBEMException we = new WBEMException(msg);
    	// The child is failed and completed on its own and queued as completed before it is
    	// removed, so it is finished independently of the coalesced job.
    	childJob.getHitachiJobServiceObject().markServerJobDone(we);
    	childJob.getHitachiJobServiceObject().markServerjobComplete();
    	JobQueue.getJobQ().addCompletedJob(childJob);
    	iter.remove();
    }

    protected void markServerJobComplete() {
		/*
		 * We need to set the callback job state before the Q is updated, to
		 * prevent any race condition with a 'newJob'
		 */
    	doUpdateJobs(HitachiJobCallbackIF.CallBackType.BEFORE_JOB_COMPLETE);
    	jobService.markServerjobComplete();
    	// The parent is queued first, then each child after its own job service is marked
    	// complete.
    	JobQueue.getJobQ().addCompletedJob(this);
    	for(AbstractJobImpl job : abstractJobImpls){
            job.getHitachiJobServiceObject().markServerjobComplete();
	        JobQueue.getJobQ().addCompletedJob(job);
    	}
    	// Runs once every job is complete and queued; children without a callback receive only the
    	// result or error here.
    	doUpdateJobs(HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE);    	
    }
    
	/**
	 * Mark a job done and run any post transaction processing using a separate
	 * thread. This method will update each job.
	 */
    protected void markServerJobDone() {
    	
    	// Order inside: mark the parent done with any stored error, run AFTER_TRANSACTION updates,
    	// then complete and queue every job.
    	Runnable runnable = new Runnable() {
    		@Override
    		public void run() {
    			// First mark the job as done.
    			Coalescable.this.jobService.markServerJobDone(Coalescable.this.error);
    			// Now run any post transaction code.
    			doUpdateJobs(HitachiJobCallbackIF.CallBackType.AFTER_TRANSACTION);

    			// Now mark the job complete.
    			markServerJobComplete();
    		}
    	};
    	
        // On success the finishing steps run on a daemon thread, so apply can return before the
        // children are completed; a daemon thread does not keep the JVM alive.
        if (error == null) {
	    	Thread xthread = new Thread(runnable,
	    			"Coalesced job " + (getJob()==null ? "Unknown" : getJob().getInstanceID()));
	    	xthread.setDaemon(true);
	    	xthread.start();
        }
        else {
			/* Mark the related jobs as failed without launching off another thread.
			 */
        	jobService.markServerJobDone(error);
			doUpdateJobs(HitachiJobCallbackIF.CallBackType.AFTER_TRANSACTION);
			markServerJobComplete();    	    		
        }
    }

	protected void markServerJobStarted() {
		// Uses 50 percent as the default progress reported when the transaction starts.
		markServerJobStarted(50);
	}

	protected void markServerJobStarted(int percent) {
	jobService.markServerJobStarted(percent);
	// Children are updated after the parent's percentage is set, so copied state already shows the
	// new value.
	doUpdateJobs(HitachiJobCallbackIF.CallBackType.BEFORE_TRANSACTION);
	}
    
    protected void setAbstractJobImpls(List<AbstractJobImpl> actionItems) {
        abstractJobImpls = actionItems;
    }

    protected void setAffectedElements(List<CIMObjectPath> affectedElements) {
        // The list is copied into a new array, so later changes to the list do not change
        // affectedElements; a null list throws.
        this.affectedElements = affectedElements.toArray(
            new CIMObjectPath[affectedElements.size()]);
    }

    protected void setAuditInfo() {
        try {
            String userName = jobService.getUserName();
            String clientIP = jobService.getClientIP();
            String methodName = jobService.getMethodName();

            // Upper length, in characters, for both the session ID and the task name below.
            Integer maxSize = 32;
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceNumber()).getRMIObject();
            Robj_interface_AuditUserInfo info = (Robj_interface_AuditUserInfo)rmiObj.smisCreateHitachiRMIObj(
                RMIObjectCache.creationObjects.AUDITLOG);
            info.setStrUserName(userName == null ? "" : userName);
            info.setStrIPaddress(clientIP == null ? "" : clientIP);
            // Without a concrete job a random UUID is used: its 36 characters drop to 32 once the
            // four dashes are removed, so it fits without trimming.
            String sessionID = getJob() != null ? getJob().getInstanceID() : UUID.randomUUID().toString();
            if(sessionID.length() > maxSize.intValue()) {
                sessionID = sessionID.replaceAll("-", "");
                if(sessionID.length() > maxSize.intValue()) {
                    mLogger.info("Session ID is longer then " +
                        maxSize + " chars after removing all '-', triming " +
                        (sessionID.length() - maxSize.intValue()) + " chars from left" );
                    // Keeps the rightmost 32 characters; a 40-character ID without dashes loses
                    // its first 8.
                    sessionID = sessionID.substring(sessionID.length() - maxSize.intValue());
                }
            }
            info.setStrGlblSessionID(sessionID);
            info.setIConnectionID( SMIS_CONNECTION_ID );
            String taskName = methodName;
            // A long name keeps its first 10 characters, then "...", then its last 19 characters,
            // giving exactly 32. A 50-character name keeps characters 0 to 9 and 31 to 49.
            if(taskName != null && taskName.length() > maxSize.intValue()) {
                String temp = taskName.substring(0, 10);
                temp = temp.concat("...");
                temp = temp.concat(taskName.substring(taskName.length() - maxSize.intValue() + 13));
                mLogger.info("The passed in method name: " + taskName +
                             " is to large, trimimg it to "  + temp);
                taskName = temp;
            }
            info.setStrTaskName(taskName == null ? "" : taskName);
            StringBuilder msg = new StringBuilder("updating audit info - ");
            msg.append("User: ");
            msg.append(info.getStrUserName());
            msg.append(", ip: ");
            msg.append(info.getStrIPaddress());
            msg.append(", sessionID: ");
            msg.append(info.getStrGlblSessionID());
            msg.append(", ID: ");
            msg.append(info.getIConnectionID());
            msg.append(", Task: ");
            msg.append(info.getStrTaskName());

            mLogger.info(msg.toString());
            // The record is always built and logged, but it is sent to the backend only in
            // embedded mode.
            if (ProviderProperties.isEmbedded()) {
                rmiObj.updateAuditInfo(info);
            }
        } catch (RemoteException re) {
            mLogger.log(Level.SEVERE, "Exception setting audit log info: " + re, re);
        } catch (SANRmiException sre) {
            mLogger.log(Level.SEVERE, "SAN Exception setting audit log info: " + sre.getErrMsgEn(), sre);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "WBEMException setting audit log: " + e, e);
        }
    }

    protected void setDeviceNumber(String deviceNumber) {
        // Replaces any serial taken from the constructor or the first child, and with it the
        // device apply locks.
        deviceSerial = deviceNumber;
    }

    protected void setItemQueue(Queue<?> theQueue) {
        // The queue is kept by reference, so apply2's poll removes the item from the caller's
        // queue.
        itemQueue = theQueue;
    }
    
    /**
     * @param theResult Can be
     *                  1. A RMI result object
     *                  2. null - indicating that a result was not returned
     *                  3. A Throwable that caused an exceptional condition
     */
    protected void setResult(Object theResult) {
        // A null argument is stored as a null result and leaves any earlier error in place.
        if(theResult instanceof Throwable) {
            error = (Throwable)theResult;
        } else {
            rmiResultObject = theResult;
        }
    }
    
    protected void updateChildrenJobPercentComplete(int newPercent){
    	// Children that are null or have no job service are skipped instead of failing the whole
    	// update.
    	for(AbstractJobImpl job : abstractJobImpls) 
    		if (job!=null && job.getHitachiJobServiceObject()!=null)
    			job.getHitachiJobServiceObject().updateServerJobPercentComplete(newPercent,true);
    }
    
}
