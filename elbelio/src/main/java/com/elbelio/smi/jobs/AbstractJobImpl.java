/*
 * Base for queued jobs that keep a back-end result or error and report through a CIM concrete job.
 * The constructor rejects null identity fields and an empty class-name list, then creates a job
 * service. submitJob has that service create the concrete job from the device serial, method,
 * user, client address and the owning service's host and port, then queues this object. Subclasses
 * record the outcome with setRmiResult or setError, the affected paths with setAffectedElements,
 * and a single action item. getRMIResult later returns the stored result or turns the stored error
 * into a WBEMException.
 */
package com.elbelio.smi.jobs;

import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.CIM_MethodResult;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

public abstract class AbstractJobImpl implements HitachiJobIF {
    protected static final Logger mLogger = Logger.getLogger(
	    "com.elbelio.smis.logger.provider");

    protected static final int numMinutes2WaitForCacheUpdate  = 10;

    protected static final int waitMillisBetweenCacheChecks  = 30000; // 30 seconds
    
    /**
     * Evaluates to 20: 30000 / 1000 = 30 seconds, 60 / 30 = 2 checks a minute, times 10 minutes.
     * Integer division rounds down when the wait does not divide a minute evenly, and a wait below
     * 1000 ms would divide by zero.
     */
    protected static final int maxRetries = (60 / (waitMillisBetweenCacheChecks/1000)) *
    											numMinutes2WaitForCacheUpdate;	// 10 minutes

    private String methodName;

    /**
     * These three values and the serial identify the requester and device and are handed to the
     * job service when the concrete job is created.
     */
    private String userName;
    private String clientIP;
    private String deviceSerial;	

    // The names of the classes that could be altered via this job.
    private java.util.List<String> affectedElementClassNames;

    // The name of the class we are getting the data for.
    private final String owningJobElementClassName;

    // The elements whose classes we might have changed
    private CIMObjectPath[] affectedElements;

    // The object path of the owning service.
    private CIMObjectPath owningService;

    /**
     * Created in the constructor; createConcreteJob creates a new one if it is null.
     */
    private HitachiJobService jobService;

    // The call back that the user is expecting a result to be sent back on.
    private HitachiJobCallbackIF callback;

    // The action item: the object that we are going to be taking action on.
    private Object theActionItem;

    // The result of the RMI call.
    private Object rmiResult;

    /**
     * Read and written only through the protected accessors, for subclasses; starts at zero.
     */
    private int resultIndex = 0;

    // If the RMI object returned an exception, it will be stored in this variable
    private Throwable exception = null;

    /**
     * The single name is wrapped in a one-element array, so even a null name passes the emptiness
     * check in the other constructor.
     */
    protected AbstractJobImpl(String pDeviceSerial, String pMethodName, String pUserName, 
	    String pIPAddress, CIMObjectPath pOwningSrvc, String pAffectedElementClassName, 
	    String pOwningJobElementClassName, HitachiJobCallbackIF pCallback) throws WBEMException
    {
	this(pDeviceSerial, pMethodName, pUserName, pIPAddress, pOwningSrvc, 
		new String[] { pAffectedElementClassName }, pOwningJobElementClassName, pCallback);
    }

    protected AbstractJobImpl(String pDeviceSerial, String pMethodName, String pUserName, 
	    String pIPAddress, CIMObjectPath pOwningSrvc, String[] pAffectedElementClassNames, 
	    String pOwningJobElementClassName, HitachiJobCallbackIF pCallback) throws WBEMException 
    {
    	// Only null is rejected; an empty string is accepted. The checks run in this order, and
    	// the first null argument aborts construction.
    	if (pDeviceSerial != null) 
    	{
    		this.deviceSerial = pDeviceSerial;
    	} 
    	else 
    	{
    		throw new WBEMException("DeviceSerial can not be null or empty.");
    	}
    	
	if (pMethodName != null) 
	{
	    this.methodName = pMethodName;
	} 
	else 
	{
	    throw new WBEMException("MethodName can not be null or empty.");
	}

	if (pUserName != null) 
	{
	    this.userName = pUserName;
	} 
	else 
	{
	    throw new WBEMException("UserName can not be null or empty.");
	}

	if (pIPAddress != null) 
	{
	    this.clientIP = pIPAddress;
	} 
	else 
	{
	    throw new WBEMException("ClientIP can not be null or empty.");
	}

	if (pOwningSrvc != null) 
	{
	    this.owningService = pOwningSrvc;
	} 
	else 
	{
	    throw new WBEMException("OwningService can not be null or empty.");
	}

	if (pAffectedElementClassNames != null && pAffectedElementClassNames.length > 0) 
	{
	    // Arrays.asList returns a fixed-size list backed by the caller's array, so later writes to
	    // that array show through here.
	    this.affectedElementClassNames = java.util.Arrays.asList(pAffectedElementClassNames);
	} 
	else 
	{
	    throw new WBEMException("AffectElementClassName can not be null or empty.");
	}

	this.jobService = new HitachiJobService();

	if (this.jobService == null) 
	{
	    throw new WBEMException("Could not get JobService.");
	}

	// The owning job element class name and the callback are not checked and may be null.
	this.owningJobElementClassName = pOwningJobElementClassName;
	this.callback = pCallback;

	this.theActionItem = null;
	this.rmiResult = null;
	this.resultIndex = 0;
    }

    /**
     * Must run before the job is queued: it creates the concrete job that getJob and getJobID read
     * afterwards, and passes this object along with the request details.
     */
    private void createConcreteJob() throws WBEMException 
    {
	if (this.jobService == null) 
	{
	    this.jobService = new HitachiJobService();
	}
	
	this.jobService.createConcreteJobInServer(this.getDeviceSerial(),
		this.methodName, 
		this.userName,
		this.clientIP,
		this.owningService.getHost(), 
		this.owningService.getPort(),
		this);
    }

    protected Object getActionItem() 
    {
	return this.theActionItem;
    }

    /**
     * Returns the stored array itself, not a copy, after logging its length, which is 0 when
     * nothing was set.
     */
    public CIMObjectPath[] getAffectedElements() 
    {
	StringBuilder msg = new StringBuilder("getAffectedElements called ");
	msg.append("for job ");
	msg.append(this.jobService.getJobID());
	msg.append(", affected class names are: ");
	msg.append(this.affectedElementClassNames.toString());
	msg.append(", returning the following ObjectPaths ");
	msg.append(this.affectedElements == null ? 0 : this.affectedElements.length);
	msg.append("elements. Elements: ");
	msg.append(Arrays.toString(this.affectedElements));
	mLogger.info(msg.toString());
	return this.affectedElements;
    }

    /**
     * Copies the class-name list into a new array each call.
     */
    public String[] getAffectedJobElementClassName() 
    {
	return this.affectedElementClassNames.toArray(new String[this.affectedElementClassNames.size()]);
    }

    // Override this if necessary.
    public String getAssociatedJobMethodResultClassName() 
    {
	return null;
    }

    protected HitachiJobCallbackIF getCallback() 
    {
	return this.callback;
    }

    public String getClientIP() 
    {
	return this.clientIP;
    }

    protected abstract Coalescable getCoalescableObject();
    
    public String getDeviceSerial()
    {
	return deviceSerial;
    }
    
    @Override
    public HitachiJobService getHitachiJobServiceObject() 
    {
	return this.jobService;
    }

    @Override
    public CIM_ConcreteJob getJob() 
    {
    	// Null when there is no job service; otherwise whatever the service currently holds.
    	CIM_ConcreteJob ret = null;
    	if(jobService != null)
    	    ret = this.jobService.getJob();
    	return ret;
    }

    /**
     * Falls back to UNKNOWN when getJob returns null, so callers such as toString and the log
     * messages always get a string.
     */
    public String getJobID() 
    {
    	CIM_ConcreteJob jobSvc = getJob(); 
    	String ret;
    	if(jobSvc != null)
    		ret = jobSvc.getInstanceID();
    	else
    		ret = "UNKNOWN"; 
    	return ret;   
    }

    public String getMethodName() 
    {
	return this.methodName;
    }

    public CIM_MethodResult getMethodResult() 
    {
	return null;
    }

    public CIMObjectPath getOwningElement() 
    {
	return this.owningService;
    }

    public String getOwningJobElementClassName() 
    {
	return this.owningJobElementClassName;
    }

    protected int getResultIndex() 
    {
	return this.resultIndex;
    }

    /**
     * An error takes priority: once setError has stored something, the stored result is never
     * returned. A WBEMException is rethrown as is. A SANRmiException becomes CIM_ERR_FAILED with
     * its getErrMsgEn text. Anything else becomes CIM_ERR_FAILED with its own text.
     */
    protected Object getRMIResult() throws WBEMException 
    {
		if (this.exception != null) 
		{
		    if (this.exception instanceof WBEMException) 
		    {
	                throw (WBEMException) exception;
		    }
		    else if(this.exception instanceof SANRmiException) 
		    {
		    	SANRmiException sre = (SANRmiException)this.exception;
		    	throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
		    			sre.getErrMsgEn(), null, sre);
		    }
		    else 
		    {
		    	throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
		    	"Exception from back end: " + exception, null, exception);
		    }
		} 
		else 
		{
		    return this.rmiResult;
		}
    }

    public String getUserName() 
    {
	return userName;
    }

    /**
     * Write-once: the first non-null value is kept; a null argument or any later call throws
     * WBEMException.
     */
    public void setActionItem(Object obj) throws WBEMException 
    {
	if (obj != null) 
	{
	    if (this.theActionItem == null) 
	    {
		this.theActionItem = obj;
	    } 
	    else 
	    {
		throw new WBEMException("This instance has already been set, "
			+ "it is not changable");
	    }
	} 
	else 
	{
	    throw new WBEMException("Passed in element is null");
	}
    }

    protected void setAffectedElements(CIMObjectPath[] paths) 
    {
		this.affectedElements = paths;
	
		// The assignment above is done before any logging, so it stands even if logging fails.
		String jobInstanceID = (null != getJob() ? 
				getJob().getInstanceID() : "UNKNOWN");
		// Logging is guarded because building the message can throw, for example when the first
		// path is null. Such a failure is only logged at FINE and never reaches the caller.
		try
		{
		    int pathLen = paths != null ? paths.length : 0;
		    String pathStr = 0 != pathLen ? paths[0].toString() : "null";
		    mLogger.log(Level.INFO, "Setting Affected elements for job {0}, there are "
			    + " {1} elements, first one is: {2}. Affected element class: {3}",
			    new Object[]
			    {
				jobInstanceID, pathLen, pathStr, 
				Arrays.toString(getAffectedJobElementClassName())
			    });
		}
		catch(Throwable t)
		{
		    mLogger.log(Level.FINE, "Exception trying to log affected elements for job " + 
			    this.getJobID(), t);
		}
    }

    protected void setCallback(HitachiJobCallbackIF pCallback) 
    {
		this.callback = pCallback;
    }

    protected void setError(Throwable error) 
    {
		this.exception = error;
    }

    protected void setResultIndex(int idx) 
    {
		this.resultIndex = idx;
    }

    protected void setRmiResult(Object theResult) 
    {
		this.rmiResult = theResult;
    }

    public CIM_ConcreteJob submitJob() throws WBEMException 
    {
    	// Same as submitJob(true).
    	return submitJob(true);
    }

    public CIM_ConcreteJob submitJob(boolean alwaysSubmit) throws WBEMException 
    {
		// The concrete job is created before this object is queued, so the job returned below
		// already exists when the queue receives the work.
		this.createConcreteJob();
		com.elbelio.smi.jobs.JobQueue.getJobQ().addJobToQueue(this, alwaysSubmit);
		return this.getJob();
    }

    @Override
    public String toString() 
    {
		// Identifies the job by getJobID, so it prints UNKNOWN when no concrete job is available.
		StringBuilder builder = new StringBuilder();
		builder.append("Child job [");
		builder.append(getJobID());
		builder.append("]");
		return builder.toString();
    }
}
