package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * CIM Job Implementation class for deleting a normal (not thin) volume
 */
public class DeleteVolume extends AbstractJobImpl implements HitachiJobCallbackIF
{
	/**
	 * Distinct from the thin volume job's method name, so the job queue never puts normal and thin
	 * volume deletions in one batch.
	 */
	private static final String	METHOD_NAME	= "returnNormalVolumeToStoragePool";

	/**
	 * Constructor that must be passed a non NULL DeviceNumber which represents a normal volume as well as various other parameters
	 * 
	 * @param pUserName
	 *            - The username of the user starting the job
	 * @param pIPAddress
	 *            - Optional IP address of the client who caused this job to occur
	 * @param owningService
	 *            - The ObjectPath of the service owning this job
	 * @param dn2Del
	 *            - The DeviceNumber whose LDEV is to be deleted. This volume must not be of a thin type
	 * @throws WBEMException
	 *             if the DeviceNumber is for a thin volume
	 */
	public DeleteVolume(String pUserName, String pIPAddress, CIMObjectPath owningService, DeviceNumber dn2Del) throws WBEMException
	{
		super(dn2Del.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementStorageVolume",
				"HITACHI_StorageCSOwningJobElement", null);

		if (dn2Del.isAOUVol())
			throw new WBEMException("Must pass in a DeviceNumber which represents a normal volume, not a thin volume");

		setCallback(this);
		setActionItem(dn2Del);
		// The volume path is resolved now, while the volume is still in the cache.
		setAffectedElements(dn2Del);
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedDeleteVolumeJob();
	}

	@Override
	public void jobStateCallback(CallBackType type) throws WBEMException
	{
		switch (type)
		{
			case BEFORE_TRANSACTION:
				getHitachiJobServiceObject().markServerJobStarted();
				break;
			case AFTER_TRANSACTION:
				processResult();
				break;
			default:
				break;
		}

		if (type != CallBackType.AFTER_JOB_COMPLETE)
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
	}

	/**
	 * The delete request carries no per-volume result: any non-null result means the transaction
	 * went through, and an error of the transaction is thrown by getRMIResult.
	 */
	private void processResult()
	{
		WBEMException we = null;
		try
		{
			Object result = getRMIResult();
			if (null == result)
			{
				we = new WBEMException("Job, " + getJobID() + ", received no result from the back end");
			} else
			{
				// volume removed? make sure it is OK
				verifyVolumeDeleted();
			}
		} catch (WBEMException e)
		{
			we = e;
		} catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	private void setAffectedElements(DeviceNumber dn)
	{
		BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
		try
		{
			CIMObjectPath path = bi.generateObjectPath(getOwningElement(), dn);
			super.setAffectedElements(new CIMObjectPath[] { path });
		} catch (Exception e)
		{
			mLogger.log(Level.SEVERE, new StringBuilder().append("Job, ").append(getJobID()).append(", received ").append("error generating object path for affect element: ").append(dn.getDNAsString()).toString(), e);
			super.setAffectedElements(new CIMObjectPath[0]);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeleteVolume Parameters [");
		builder.append(getActionItem());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Method which makes sure the volume specified has been removed from the cache. If it is still found after 10 minutes an error condition is met. The cache is
	 * checked every 30 seconds
	 * 
	 * @throws WBEMException
	 *             - Thrown if the DeviceNumber is still in the cache
	 */
	private void verifyVolumeDeleted() throws WBEMException
	{
		DeviceNumber dn2Del = (DeviceNumber) getActionItem();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
		DeviceNumber dn = DeviceNumber.find(dn2Del.getDNAsString(), device.getRMIObject());

		for (int retryCount = 0; (null != dn) && (retryCount < maxRetries); retryCount++)
		{
			try
			{
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine(new StringBuilder().append("Volume(").append(dn2Del.getDNAsString()).append(") still in cache, will retry in ")
						.append(waitMillisBetweenCacheChecks / 1000).append(" seconds.").toString());
				Thread.sleep(waitMillisBetweenCacheChecks);
			} catch (InterruptedException ie)
			{
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
			dn = DeviceNumber.find(dn2Del.getDNAsString(), device.getRMIObject());
		}

		if (null != dn)
			throw new WBEMException("Volume (" + dn2Del.getDNAsString() + ") was not removed from cache");
	}
}
