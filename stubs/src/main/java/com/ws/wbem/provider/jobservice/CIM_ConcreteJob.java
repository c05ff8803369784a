// Plain stand-in of the host WBEM server's type: only the members the project calls.
package com.ws.wbem.provider.jobservice;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

/**
 * A ConcreteJob bean: the job's properties, and its CIM instance and path (key InstanceID).
 */
public class CIM_ConcreteJob
{
    /** DMTF OperationalStatus values. */
    public static final UnsignedInteger16 OPSTATUS_OK = new UnsignedInteger16(2);
    public static final UnsignedInteger16 OPSTATUS_ERROR = new UnsignedInteger16(6);
    public static final UnsignedInteger16 OPSTATUS_DORMANT = new UnsignedInteger16(15);
    public static final UnsignedInteger16 OPSTATUS_COMPLETED = new UnsignedInteger16(17);

    /**
     * DMTF JobState values.
     */
    public enum JobState
    {
        New(2), Running(4), Completed(7), Exception(10);

        private final UnsignedInteger16 mValue;

        JobState(int value)
        {
            mValue = new UnsignedInteger16(value);
        }

        public UnsignedInteger16 getValue()
        {
            return mValue;
        }
    }

    private final String mClassName;
    private final String mInstanceID;
    private String mName;
    private String mCaption;
    private String mElementName;
    private String mDescription;
    private String mOwner;
    private String mJobStatus;
    private volatile String mErrorDescription;
    private volatile JobState mJobState;
    private volatile UnsignedInteger16[] mOperationalStatus;
    private UnsignedInteger16 mPercentComplete;
    private UnsignedInteger16 mErrorCode;
    private UnsignedInteger16 mHealthState;
    private UnsignedInteger32 mJobRunTimes;
    private boolean mDeleteOnCompletion;
    private CIMDateTime mTimeSubmitted;
    private CIMDateTime mStartTime;
    private CIMDateTime mTimeBeforeRemoval;
    private CIMDateTime mElapsedTime;

    public CIM_ConcreteJob(String className, String instanceID)
    {
        mClassName = className;
        mInstanceID = instanceID;
    }

    /**
     * @param template gives scheme, host, port and namespace.
     * @return the job's instance, with its path built from the template.
     */
    public CIMInstance getCIMInstance(CIMObjectPath template)
    {
        List<CIMProperty<?>> p = new ArrayList<CIMProperty<?>>();
        p.add(new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, mInstanceID, true));
        p.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, mName, false));
        p.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, mCaption, false));
        p.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, mElementName, false));
        p.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, mDescription, false));
        p.add(new CIMProperty<String>("Owner", CIMDataType.STRING_T, mOwner, false));
        p.add(new CIMProperty<String>("JobStatus", CIMDataType.STRING_T, mJobStatus, false));
        p.add(new CIMProperty<String>("ErrorDescription", CIMDataType.STRING_T, mErrorDescription, false));
        p.add(new CIMProperty<UnsignedInteger16>("JobState", CIMDataType.UINT16_T,
                null == mJobState ? null : mJobState.getValue(), false));
        p.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, mOperationalStatus, false));
        p.add(new CIMProperty<UnsignedInteger16>("PercentComplete", CIMDataType.UINT16_T, mPercentComplete, false));
        p.add(new CIMProperty<UnsignedInteger16>("ErrorCode", CIMDataType.UINT16_T, mErrorCode, false));
        p.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, mHealthState, false));
        p.add(new CIMProperty<UnsignedInteger32>("JobRunTimes", CIMDataType.UINT32_T, mJobRunTimes, false));
        p.add(new CIMProperty<Boolean>("DeleteOnCompletion", CIMDataType.BOOLEAN_T, Boolean.valueOf(mDeleteOnCompletion), false));
        p.add(new CIMProperty<CIMDateTime>("TimeSubmitted", CIMDataType.DATETIME_T, mTimeSubmitted, false));
        p.add(new CIMProperty<CIMDateTime>("StartTime", CIMDataType.DATETIME_T, mStartTime, false));
        p.add(new CIMProperty<CIMDateTime>("TimeBeforeRemoval", CIMDataType.DATETIME_T, mTimeBeforeRemoval, false));
        p.add(new CIMProperty<CIMDateTime>("ElapsedTime", CIMDataType.DATETIME_T, mElapsedTime, false));
        return new CIMInstance(getCIMObjectPath(template), p.toArray(new CIMProperty<?>[p.size()]));
    }

    /**
     * @param template gives scheme, host, port and namespace (may be null).
     * @return the job's path: this job's class, key InstanceID.
     */
    public CIMObjectPath getCIMObjectPath(CIMObjectPath template)
    {
        CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, mInstanceID, true) };
        if (null == template)
        {
            return new CIMObjectPath(null, null, null, null, mClassName, keys);
        }
        return new CIMObjectPath(template.getScheme(), template.getHost(), template.getPort(),
                template.getNamespace(), mClassName, keys);
    }

    public String getErrorDescription()
    {
        return mErrorDescription;
    }

    public String getInstanceID()
    {
        return mInstanceID;
    }

    public JobState getJobState()
    {
        return mJobState;
    }

    public String getJobStatus()
    {
        return mJobStatus;
    }

    public UnsignedInteger16[] getOperationalStatus()
    {
        return mOperationalStatus;
    }

    public UnsignedInteger16 getPercentComplete()
    {
        return mPercentComplete;
    }

    public CIMDateTime getTimeBeforeRemoval()
    {
        return mTimeBeforeRemoval;
    }

    public void setCaption(String caption)
    {
        mCaption = caption;
    }

    public void setDeleteOnCompletion(boolean deleteOnCompletion)
    {
        mDeleteOnCompletion = deleteOnCompletion;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public void setElapsedTime(CIMDateTime elapsedTime)
    {
        mElapsedTime = elapsedTime;
    }

    public void setElementName(String elementName)
    {
        mElementName = elementName;
    }

    public void setErrorCode(UnsignedInteger16 errorCode)
    {
        mErrorCode = errorCode;
    }

    public void setErrorDescription(String errorDescription)
    {
        mErrorDescription = errorDescription;
    }

    public void setHealthState(UnsignedInteger16 healthState)
    {
        mHealthState = healthState;
    }

    public void setJobRunTimes(UnsignedInteger32 jobRunTimes)
    {
        mJobRunTimes = jobRunTimes;
    }

    public void setJobState(JobState jobState)
    {
        mJobState = jobState;
    }

    public void setJobStatus(String jobStatus)
    {
        mJobStatus = jobStatus;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setOperationalStatus(UnsignedInteger16[] operationalStatus)
    {
        mOperationalStatus = operationalStatus;
    }

    public void setOwner(String owner)
    {
        mOwner = owner;
    }

    public void setPercentComplete(UnsignedInteger16 percentComplete)
    {
        mPercentComplete = percentComplete;
    }

    public void setStartTime(CIMDateTime startTime)
    {
        mStartTime = startTime;
    }

    public void setTimeBeforeRemoval(CIMDateTime timeBeforeRemoval)
    {
        mTimeBeforeRemoval = timeBeforeRemoval;
    }

    public void setTimeSubmitted(CIMDateTime timeSubmitted)
    {
        mTimeSubmitted = timeSubmitted;
    }
}
