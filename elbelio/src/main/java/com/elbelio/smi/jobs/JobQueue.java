package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.common.ProviderProperties;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTimeInterval;
import javax.wbem.WBEMException;

/**
 * JobQueue class, implements the singleton pattern, submits jobs to the job service,
 * and kills off completed jobs that have expired.
 */
class JobQueue extends Thread {
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	private static JobQueue singleton = null;
	
    // keys of the jobs that are ready to run
  	private final BlockingQueue<String> jobQ;
  	// the jobs waiting for each job key
  	private final AbstractMap<String, List<AbstractJobImpl>> waitingJobs;
  	// completed jobs that expire after a certain amount of time
  	private final Queue<CompletedJob> completedJobs;
	
	/**
	 * Pairs a finished job with the time after which kullCompletedJobs may unregister it.
	 */
	private class CompletedJob {
		private final HitachiJobIF theJob;
		private final long expires;
		
		public CompletedJob(HitachiJobIF pJob) {
			this.theJob = pJob;
			long wait = this.determineWait();
			long current = System.currentTimeMillis();
			this.expires = current + wait;
		}
		
		// based on how much time the agent should wait before removing the job
		long determineWait(){
			// default from the properties, overridden by the job's own removal time when available
			long ret = ProviderProperties.getJobWaitB4Delete() * 60 * 1000;
			try{
				if(this.theJob != null){
					//if there's an exception we fall back to the logic above
					HitachiJobService jobSrvc = theJob.getHitachiJobServiceObject();
					if(jobSrvc != null){
						CIM_ConcreteJob concreteJob = jobSrvc.getJob();
						if (concreteJob != null){
							CIMDateTimeInterval cdtInterval = (CIMDateTimeInterval)concreteJob.getTimeBeforeRemoval();
							// Days, hours, minutes and seconds are read, e.g. 1 h 30 min gives
							// 3600000 + 1800000 = 5400000 ms. Any exception, including a failed
							// cast, keeps the configured default.
							int hours = cdtInterval.getHours();
							int min = cdtInterval.getMinutes();
							int sec = cdtInterval.getSeconds();
							//calculate total time in milliseconds
							ret = cdtInterval.getDays() * 24L * 60 * 60 * 1000;
							ret += hours * 60 * 60 * 1000;
							ret += min * 60 * 1000;
							ret += sec * 1000;
						}
					}
				}
			}catch(Exception e){
				mLogger.log(Level.INFO, "An exception occurred trying to get removal time.", e);
			}
			return ret;
		}
		
		public long getExpires(){
			return this.expires;
		}
		
		public HitachiJobIF getJobObject(){
			return this.theJob;
		}
	}
				
	/**
	 * Uses singleton pattern, starts the queue thread on first use
	 */
	public static JobQueue getJobQ(){
		if (singleton == null){
			// The check is repeated inside the lock so that only one thread creates and starts the
			// queue thread.
			synchronized(JobQueue.class){
	            if (singleton == null){
	                singleton = new JobQueue();
	                singleton.start();
	            }
	        }
		}
		return singleton;		
	}

	private JobQueue(){
		super("Hitachi Job Queue");
		// Daemon, so this thread never keeps the JVM alive on its own.
		this.setDaemon(true);
		jobQ = new LinkedBlockingQueue<String>();
		waitingJobs = new HashMap<String, List<AbstractJobImpl>>();
		completedJobs = new ConcurrentLinkedQueue<CompletedJob>();
	}
	
	/**
	 * Add a job to our expiring queue
	 * @param pJob - completed job to remove once it expires
	 */
	public void addCompletedJob(HitachiJobIF pJob){
		// Jobs without a ConcreteJob are not tracked, so they are never unregistered by
		// kullCompletedJobs.
		if(pJob.getJob() != null){
			CompletedJob t = new CompletedJob(pJob);
			this.completedJobs.offer(t);
			mLogger.log(Level.INFO, "Job, {0}, added to completed list.", pJob.getJob().getInstanceID());
		}
	}
	
	/**
	 * Jobs with the same method, user and serial share one key. The key enters jobQ only when its
	 * list is created, so later jobs with that key join the list and run in the same batch. Unless
	 * alwaysSubmit is set, a job is refused with error 11 whenever any list is still waiting.
	 */
	protected void addJobToQueue(AbstractJobImpl newJob, boolean alwaysSubmit) throws WBEMException {
		try{
			boolean jobInQ = true;
			String keyStr = String.valueOf(newJob.getMethodName()).length()+":"+newJob.getMethodName()+String.valueOf(newJob.getUserName()).length()+":"+newJob.getUserName()+newJob.getDeviceSerial();
			
			synchronized(waitingJobs){
				// unless forced, reject the job while others are still waiting
				if(!alwaysSubmit && !waitingJobs.isEmpty()){
					throw new WBEMException(11, "Jobs waiting in queue");
				}
				List<AbstractJobImpl> jobs = waitingJobs.get(keyStr);
				if(jobs == null){
					jobInQ = false;
					jobs = new ArrayList<AbstractJobImpl>();
					waitingJobs.put(keyStr, jobs);
				}
				jobs.add(newJob);
				if( ! jobInQ ){
					// Done under the lock, so run() cannot take the list between its creation and
					// the queuing of its key.
					jobQ.put(keyStr);
				}
			}
		}catch(InterruptedException e){
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to add job to queue: "+e, null, e);
		}
	}

	/**
	 * Removes and unregisters completed jobs whose expiry has passed. The counter resets only
	 * after a successful removal, so three failures without one between them end this pass. The
	 * remaining entries are retried on the next timeout.
	 */
	private void kullCompletedJobs(){
		long current = System.currentTimeMillis();
		int numConsecutiveExceptions = 0;
		
		Iterator<CompletedJob> iter = completedJobs.iterator();
		//throwing an exception in one iteration shouldn't hose everything
		while(numConsecutiveExceptions <= 2 && iter.hasNext()){
			try{
				CompletedJob completedJob = iter.next();
				if(completedJob.getExpires() <= current){
					// Removed before unregistering, so an entry whose unregister throws is dropped
					// from the queue anyway.
					iter.remove();
					HitachiJobIF  job = completedJob.getJobObject();
					job.getHitachiJobServiceObject().getJobService().unregisterImplementation("HITACHI_ConcreteJob", null, job);
					numConsecutiveExceptions = 0;
					mLogger.log(Level.INFO, "job ({0}) has expired & has been removed", job.getJob().getInstanceID());
				}
			}catch(Throwable t){
				numConsecutiveExceptions++;
				mLogger.log(Level.SEVERE, "Exception occurred during kulling,", t);
			}
		}
		if(numConsecutiveExceptions > 2){
			mLogger.severe("Too many consecutive exceptions, stop kulling");
		}
	}
	
	/**
	 * Fails each child job and then the combining job, and queues them all for expiry. Each update
	 * is guarded on its own so one failure does not stop the rest. A null list means the list was
	 * never taken from waitingJobs.
	 */
	private void markJobsWithError(Coalescable jobCombiner, List<AbstractJobImpl> jobs, Throwable error){
		//jobs from waitingJobs
		if (jobs != null){
			CIM_ConcreteJob concreteJob = null == jobCombiner ? null : jobCombiner.getJob();
			String jobID = null == concreteJob ? "UNKNOWN" : concreteJob.getInstanceID();

			mLogger.log(Level.INFO, "Coalesced job {0}, marking {1} child jobs as failed.", new Object[]{jobID, jobs.size()});
			
			for (AbstractJobImpl job: jobs){
				try{
					job.getHitachiJobServiceObject().markServerJobDone(error);
					addCompletedJob(job);
				}catch(Throwable t){
					mLogger.log(Level.WARNING, "Exception updating child job: "+job, t);
				}
			}
		}else{
			CIM_ConcreteJob conJob = jobCombiner == null ? null : jobCombiner.getJob();
			mLogger.log(Level.WARNING, "Coalesced job, {0},  had no child jobs", (conJob != null ? conJob.getInstanceID() : "null"));
		}
		
		//update coalescingJob
		if(jobCombiner != null){
			try{
				HitachiJobService hitachiJS = jobCombiner.getHitachiJobServiceObject();
				if(hitachiJS != null){
					hitachiJS.markServerJobDone(error);
					addCompletedJob(jobCombiner);
				}
			}catch(Throwable t){
				CIM_ConcreteJob job = jobCombiner.getJob();
				String jobID = null == job ? "UNKNOWN" : job.getInstanceID();
				mLogger.log(Level.WARNING, "Exception updating coalescing job: "+jobID, t);
			}
		}
	}
	
	/**
	 * The core operation method for the job service
	 */
	public void run() {
		while ( ! HitachiCacheMangerService.isShuttingDown( ) ) {
			List<AbstractJobImpl> jobs = null;
			Coalescable jobCombiner = null;
			try{
				// Kulling runs only when the poll times out, so as long as keys keep arriving
				// within 60 s, expired jobs stay registered.
				String jobkey = this.jobQ.poll(60000, TimeUnit.MILLISECONDS); // wake up every minute to kull completed jobs
				if(jobkey != null){
									
					//get jobs with key key
					synchronized(waitingJobs){
						// Once the list is removed, later jobs with the same key start a new list
						// and are queued again under a new entry.
						jobs = waitingJobs.remove(jobkey);
					}
					
					if(jobs != null && jobs.size() > 0){
						AbstractJobImpl job = jobs.get(0);
						// The first job supplies the Coalescable that executes the whole batch.
						jobCombiner = job.getCoalescableObject();
						
						//perform method
						jobCombiner.executeJob(jobs);
					}else{
						mLogger.log(Level.WARNING, "Job, {0}, was signaled as ready, however; it was not in the queue", jobkey);
					}
					
				}else{
					this.kullCompletedJobs();
				}
			}catch(InterruptedException e){
				mLogger.log(Level.WARNING, "Job queue was interuptted, should be OK", e);
			}catch(Throwable t){
				CIM_ConcreteJob job = null == jobCombiner ? null : jobCombiner.getJob();
				String jobID = null == job ? "UNKNOWN" : job.getInstanceID();
				// Any failure from executeJob fails every job in the batch together with the
				// combiner.
				mLogger.log(Level.SEVERE, "Unexpected Exception creating Coalesced job: "+jobID, t);
				this.markJobsWithError(jobCombiner, jobs, t);
			}
		}

		mLogger.info("Job queue thread exiting.");
	}
}
