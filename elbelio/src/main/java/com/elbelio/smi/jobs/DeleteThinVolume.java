package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDPGOperation;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_OUT;

/**
 * CIM Job Implementation class for deleting a Thin volume
 */
public class DeleteThinVolume extends AbstractJobImpl implements HitachiJobCallbackIF
{
	private static final String	METHOD_NAME	= "returnToStoragePool";

	/**
	 * Constructor that must be passed a non NULL DeviceNumber which represents a thin volume as well as various other parameters
	 * 
	 * @param pUserName
	 *            - The username of the user starting the job
	 * @param pIPAddress
	 *            - Optional IP address of the client who caused this job to occur
	 * @param owningService
	 *            - The ObjectPath of the service owning this job
	 * @param dn2Del
	 *            - The DeviceNumber whose LDEV is to be deleted. This volume must be of a thin type
	 * @throws WBEMException
	 *             if the DeviceNumber is not for a thin volume
	 */
	public DeleteThinVolume(String pUserName, String pIPAddress, CIMObjectPath owningService, DeviceNumber dn2Del) throws WBEMException
	{
		// The affected element is the thin provisioning pool the volume belongs to, not the volume
		// itself.
		super(dn2Del.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementThinProvisioningPool",
				"HITACHI_StorageCSOwningJobElement", null);

		// Checked after super(), which must come first. A null dn2Del fails on getSerialNumber().
		if (!dn2Del.isAOUVol())
			throw new WBEMException("Must pass in a DeviceNumber which represnts a Thin volume");

		setCallback(this);
		setActionItem(dn2Del);
		// The pool path is resolved now, before the volume is released.
		setAffectedElements(dn2Del);
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedDeleteThinVolumeJob();
	}

	@Override
	public void jobStateCallback(CallBackType type) throws WBEMException
	{
		// depending on the type of transaction we need to do some work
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

	private void processResult()
	{
		WBEMException we = null;
		try
		{
			Object t = getRMIResult();
			Robj_interface_EXDsetAOUReleaseVvol_OUT jobRet = (Robj_interface_EXDsetAOUReleaseVvol_OUT) t;

			Robj_interface_EXDPGOperation[] data = jobRet.getAllRobjPGOperation();
			// Only the entry at getResultIndex() belongs to this job; non-zero is an error code.
			long result = data[getResultIndex()].getResult();
			if (result != 0L)
			{
				String msg = "Job, " + getJobID() + ", received error 3205 - " + result;
				mLogger.log(Level.SEVERE, msg);
				SMISSecurityLib.auditOperationFailure(getUserName(), getClientIP(), getMethodName(), msg, null);
				we = new WBEMException(msg);
			} else
			{
				// volume removed from pool? make sure it is OK
				verifyVolumeDeleted();
			}
		} catch (WBEMException e)
		{
			we = e;
		} catch (ClassCastException cce)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
		} catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	private void setAffectedElements(DeviceNumber dn) throws WBEMException
	{
		// The pool ID comes from the volume and is looked up among AOU pools.
		short poolID = dn.getThinPoolID();
		ThinPool tp = ThinPool.find(RMIObjectMapping.getRMIObjectMapping(getDeviceSerial()).getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);
		// If the pool is not in the cache, no affected elements are set here at all.
		if (null != tp)
		{
			BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation");
			try
			{
				CIMObjectPath path = bi.generateObjectPath(getOwningElement(), tp);
				super.setAffectedElements(new CIMObjectPath[] { path });
			} catch (Exception e)
			{
				mLogger.log(Level.SEVERE, new StringBuilder().append("Job, ").append(getJobID()).append(", received ").append("error generating object path for affect element with poolID: ").append(poolID).toString(), e);
				// If path generation fails, the affected elements are set to an empty array
				// instead.
				super.setAffectedElements(new CIMObjectPath[0]);
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeleteThinVolume Parameters [");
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

		// Starting at 0 allows at most 20 waits of 30 seconds: 600 seconds, ten minutes. The loop
		// ends once the volume is gone.
		for (int retryCount = 0; (null != dn) && (retryCount < maxRetries); retryCount++)
		{
			try
			{
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine(new StringBuilder().append("Volume(").append(dn2Del.getDNAsString()).append(") still in cache, will retry in ").append(30).append(" seconds.")
						.toString());
				Thread.sleep(waitMillisBetweenCacheChecks);
			} catch (InterruptedException ie)
			{
				// An interrupted sleep only shortens that wait. The retry still counts.
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
			dn = DeviceNumber.find(dn2Del.getDNAsString(), device.getRMIObject());
		}

		if (null != dn)
			throw new WBEMException("Volume (" + dn2Del.getDNAsString() + ") was not removed from cache");
	}

}
