// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.provider.jobservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * The host's job service. Every JobService object shares one in-memory store of the ConcreteJob
 * instances, keyed by InstanceID, from which the host answers clients that follow a job.
 */
public class JobService
{
    private static final Map<String, CIMInstance> JOBS = new LinkedHashMap<String, CIMInstance>();
    private static final List<JobImplementation> IMPLEMENTATIONS = new ArrayList<JobImplementation>();

    public void completeJob(CIMInstance job) throws WBEMException
    {
        put(job);
    }

    public void createJob(CIMInstance job) throws WBEMException
    {
        put(job);
    }

    /**
     * @return every job instance held, oldest first.
     */
    public List<CIMInstance> enumerateJobs()
    {
        synchronized (JOBS)
        {
            return new ArrayList<CIMInstance>(JOBS.values());
        }
    }

    /**
     * @return the job instance with this InstanceID, or null.
     */
    public CIMInstance getJob(String instanceID)
    {
        synchronized (JOBS)
        {
            return JOBS.get(instanceID);
        }
    }

    /**
     * @return every job implementation registered, oldest first: the host asks them for the
     *         affected and owning elements of their jobs.
     */
    public List<JobImplementation> getImplementations()
    {
        synchronized (JOBS)
        {
            return new ArrayList<JobImplementation>(IMPLEMENTATIONS);
        }
    }

    /**
     * Keeps the implementation; the job instance itself arrives with createJob.
     */
    public void registerImplementation(String concreteJobClass, String methodResultClass, JobImplementation impl)
    {
        synchronized (JOBS)
        {
            IMPLEMENTATIONS.add(impl);
        }
    }

    /**
     * Forgets the implementation and its job instance.
     */
    public void unregisterImplementation(String concreteJobClass, String methodResultClass, JobImplementation impl)
    {
        synchronized (JOBS)
        {
            IMPLEMENTATIONS.remove(impl);
            CIM_ConcreteJob job = impl.getJob();
            if (null != job)
            {
                JOBS.remove(job.getInstanceID());
            }
        }
    }

    public void updateJob(CIMInstance job) throws WBEMException
    {
        put(job);
    }

    private void put(CIMInstance job) throws WBEMException
    {
        Object id = job.getPropertyValue("InstanceID");
        if (null == id)
        {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Job without InstanceID: " + job.getObjectPath());
        }
        synchronized (JOBS)
        {
            JOBS.put(id.toString(), job);
        }
    }
}
