/*
 * Tracks one CIM concrete job for an SMI-S operation. createConcreteJobInServer builds a
 * CIM_ConcreteJob in the New state with a random UUID instance ID, registers the caller's
 * JobImplementation with the JobService and creates the job there. The later mark and update
 * methods change fields on that same job object. They then push its instance to the JobService
 * through the object path held in opDummy. createConcreteJobInServer must therefore run first;
 * until then each of those methods sees a null job and does nothing. jobStartedAt, set at
 * creation, is the base for every elapsed-time value.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.JobImplementation;
import com.ws.wbem.provider.jobservice.JobService;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
* Class used to track jobs in the SMI-S agent.
 * Each job gets a random UUID as its instance id.
*/
class HitachiJobService {
	/**
	 * One JobService per instance; every registration, create and update made by this object goes
	 * through it.
	 */
	private final JobService jobService;
	private static final String CONCRETE_JOB = "ConcreteJob";
	/**
	 * Null until createConcreteJobInServer runs, and the null checks in the other methods rely on
	 * that.
	 */
	private CIM_ConcreteJob theJob;
	/**
	 * Wall-clock milliseconds at creation, subtracted from the current time to give the job's
	 * elapsed time.
	 */
	private long jobStartedAt;
	private String methodName = "UNKNOWN";
	private String userName = "UNKNOWN";
	private String clientIP = "UNKNOWN";
	private String deviceSerial;
	/**
	 * Path used to build every instance sent to the JobService; createConcreteJobInServer replaces
	 * the constructor's value with one on the given host and port.
	 */
	private CIMObjectPath opDummy;

	/**
	 * Default Constructor
	 */
	public HitachiJobService() {
		jobService = new JobService();
		opDummy = new CIMObjectPath(
			null, JServerProperties.getServerHost(),
			null, ProviderLibs.getImplementationNamespace(),
			"HITACHI_" + CONCRETE_JOB, null
		);
	}
	
	protected void createConcreteJobInServer(String pDeviceSerial, String pMethodName, String pUserName, String pClientIP, String pHost, String pPort, JobImplementation pImpl) throws WBEMException{	
		this.deviceSerial = pDeviceSerial;
		this.methodName = pMethodName;
		this.userName = pUserName;
		this.clientIP = pClientIP;
		
		// Each call replaces any earlier job with a new one under a fresh UUID.
		theJob = new CIM_ConcreteJob("HITACHI_" + CONCRETE_JOB, genJobInstanceID());
		theJob.setName(CONCRETE_JOB);							// String
		theJob.setJobState(CIM_ConcreteJob.JobState.New);							// UnsignedInteger16
		theJob.setOperationalStatus(new UnsignedInteger16[] {CIM_ConcreteJob.OPSTATUS_DORMANT});		// UnsignedInteger16
		theJob.setJobStatus("WAITING");							// String - required when jobstate is new, starting, or running
		theJob.setPercentComplete(ProviderConstants.UINT16_ZED);					// UnsignedInteger16 - required when jobstate is running
		
		// Taken just before TimeSubmitted and StartTime are set, so elapsed time is measured from
		// about the submission time.
		this.jobStartedAt = System.currentTimeMillis();
		
		CIMDateTime now = new CIMDateTimeAbsolute();
		theJob.setTimeSubmitted(now);							// CIMDateTime - required when jobstate is new
		theJob.setStartTime(now);								// CIMDateTime
		theJob.setJobRunTimes(ProviderConstants.UINT32_ONE);								// UnsignedInteger32
		// Removal delay comes from the configured wait in minutes, converted in
		// getJobDeleteInterval.
		theJob.setTimeBeforeRemoval(getJobDeleteInterval());					// CIMDateTime
		theJob.setDeleteOnCompletion(false);					// Boolean
		theJob.setHealthState(ProviderConstants.UINT16_FIVE); 									// unsignedInteger16
		
		theJob.setCaption(CONCRETE_JOB);							// String
		theJob.setElementName(CONCRETE_JOB);
		theJob.setOwner(this.clientIP);									// String
		theJob.setDescription(methodName +" on "+ pDeviceSerial);
		
		// register the object with the jobservice
		registerImplementation("HITACHI_" + CONCRETE_JOB, null, pImpl);
		this.opDummy = new CIMObjectPath(
								null, pHost,
								pPort, ProviderLibs.getImplementationNamespace(),
								"", null
							);
		// The implementation is registered before this create, so it stays registered if this call
		// throws.
		createJob(this.getJob().getCIMInstance(this.opDummy));
	}
	
	public void createJob(CIMInstance cimInstance) throws WBEMException{
		this.getJobService().createJob(cimInstance);
	}
	
	private String genJobInstanceID(){
		return UUID.randomUUID().toString();
	}
	
	protected String getClientIP(){
		return this.clientIP;
	}
	
	public String getDeviceSerialNumber(){
		return deviceSerial;
	}
	
	public CIM_ConcreteJob getJob(){
		return theJob;
	}
	
	/**
	 * Converts the configured wait from minutes to milliseconds, e.g. 30 minutes gives 30 * 60 *
	 * 1000 = 1,800,000 ms for the interval.
	 */
	private CIMDateTime getJobDeleteInterval(){
		long numMinutes = ProviderProperties.getJobWaitB4Delete();
		return new CIMDateTimeInterval((numMinutes * 60 * 1000));
	}
	
	/**
	 * Returns an empty string, not null, when no job has been created.
	 */
	public String getJobID(){
		String ret = "";
		if(getJob() != null){
			ret = getJob().getInstanceID();
		}
		return ret;
	}
	
	protected JobService getJobService() {
		return jobService;
	}
	
	protected String getMethodName(){
		return this.methodName;
	}
	
	protected String getUserName(){
		return this.userName;
	}
	
	/**
	 * Tells the JobService the job is complete using the current instance; a WBEMException is
	 * logged, not thrown, and nothing happens without a job.
	 */
	protected void markServerjobComplete(){
	    Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
	    try {
		    if (getJob() != null){
		    	jobService.completeJob(this.getJob().getCIMInstance(this.opDummy));
		        logger.log(Level.INFO, "Job, {0}, completed", getJobID());
		    }
	    } catch (WBEMException we) {
	        logger.log(Level.SEVERE, "Exception marking server job complete: " + we.getMessage(), we);
	    }
	}
	
	/**
	 * Puts the job into its final state; a null error means success, any other value a failure
	 * whose message becomes the error description.
	 */
	protected void markServerJobDone(Throwable error){
		if(getJob() != null){
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			// Sets 100 percent; this call also refreshes elapsed time, which sends the instance,
			// before the push at the end carries the final state.
			this.updateServerJobPercentComplete(100, false); //100% complete
			
			if(error == null){
				this.updateElapsedTime();
				getJob().setErrorCode(ProviderConstants.UINT16_ZED);
				getJob().setJobState(CIM_ConcreteJob.JobState.Completed);
				getJob().setJobStatus("COMPLETED");
				getJob().setOperationalStatus(new UnsignedInteger16[] {CIM_ConcreteJob.OPSTATUS_OK, CIM_ConcreteJob.OPSTATUS_COMPLETED});
			}else{
				// Unwraps one level, so a wrapped failure reports its cause's message, e.g. a
				// WBEMException wrapping an IOException reports the IOException's message.
				error = error.getCause() == null ? error : error.getCause();
				getJob().setErrorCode(ProviderConstants.UINT16_ONE);
		        getJob().setErrorDescription(error.getLocalizedMessage());
		        getJob().setJobState(CIM_ConcreteJob.JobState.Exception);
		        getJob().setJobStatus("FAILED");								// String - required when jobstate is new, starting, or running
				// We don't set percent complete because it's not required for exception/complete
				getJob().setOperationalStatus(new UnsignedInteger16[] {CIM_ConcreteJob.OPSTATUS_ERROR, CIM_ConcreteJob.OPSTATUS_COMPLETED});
		        logger.log(Level.SEVERE, "Exception completing job " + this.getJobID(), error);
			}
			
			// Failure to push the final state is only logged, so callers never get an exception
			// from this method.
			try{
				this.jobService.updateJob(this.getJob().getCIMInstance(this.opDummy));
			}catch(WBEMException e){
				logger.log(Level.SEVERE, "Exception updating concrete job " + this.getJobID(), e);
			}
		}
	}
	
	/**
	 * Without an explicit value a started job reports 50 percent complete.
	 */
	protected void markServerJobStarted(){
		this.markServerJobStarted(50);
	}
	
	protected void markServerJobStarted( int percent){
		if(this.getJob() != null){
			this.getJob().setOperationalStatus(new UnsignedInteger16[] {CIM_ConcreteJob.OPSTATUS_OK});
			this.updateServerJobPercentComplete(percent, false);
			this.getJob().setJobState(CIM_ConcreteJob.JobState.Running);
			this.getJob().setJobStatus("PROCESSING");
			try{
				this.jobService.updateJob(this.getJob().getCIMInstance(this.opDummy));
			}catch(WBEMException e){
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.log(Level.SEVERE, "Exception updating concrete job: " + this.getJobID(), e);
			}
		}
	}	
	
	public void registerImplementation(String ccnConcreteJob, String ccnMethodResult, JobImplementation newJob) {
		this.getJobService().registerImplementation(ccnConcreteJob, ccnMethodResult, newJob);
	}

	/**
	 * Elapsed time is the current time minus jobStartedAt, e.g. created at 1,000 ms and called at
	 * 61,000 ms gives a 60,000 ms interval. The instance is pushed at once, and a failure only
	 * logs a warning.
	 */
	void updateElapsedTime() {
		if ( getJob( ) != null ) {
			long now = System.currentTimeMillis();
			long elapsed = now - this.jobStartedAt;
			
			getJob().setElapsedTime(new CIMDateTimeInterval(elapsed));

			try {
				this.updateJob(this.getJob().getCIMInstance(this.opDummy));
			}
			catch(WBEMException e){
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.log( Level.WARNING, "Failed to update ConcreteJob(" + getJobID( ) + " elapsed time", e );
			}
		}
	}
	
	public void updateJob(CIMInstance cimInstance) throws WBEMException{
		this.getJobService().updateJob(cimInstance);
	}
	
	/**
	 * Sets the percent and refreshes elapsed time, which already pushes the instance; updateJob
	 * true adds a second push and an info log, false only logs at FINE.
	 */
	protected void updateServerJobPercentComplete(int percent, boolean updateJob){
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		if(getJob() != null){
			getJob().setPercentComplete(new UnsignedInteger16(percent));
			updateElapsedTime();
			if(updateJob){
				try{
					this.jobService.updateJob(this.getJob().getCIMInstance(this.opDummy));
					logger.info("updated job " + this.getJobID() + " percent complete to: " + percent);
				}catch(WBEMException e){
					logger.log(Level.INFO, "Exception updating % complete in concrete job" + this.getJobID(), e);
				}
			}else{
				logger.log(Level.FINE, "Job {0} percent complete set to: {1}% but did not update server (expected).", new Object[]{this.getJobID(), percent});
			}
		}
	}
}
