package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddPoolDataSx;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_OUT;

/**
 * CIM Job Implementation class for creating a thin pool from volumes, or expanding one with more
 * volumes
 */
public class CreateModifyThinPool extends AbstractJobImpl implements HitachiJobCallbackIF2
{
	/**
	 * The pool to create or expand. poolID is -1 until the coalesced job assigns the ID (a new
	 * pool) or copies it from pool2Expand.
	 */
	class CreateThinPoolData
	{
		private final List<DeviceNumber>	dns;
		private final ThinPool				pool2Expand;
		private final String				elementName;
		private short						poolID;

		public CreateThinPoolData(List<DeviceNumber> dns, ThinPool pool2Expand, String elementName)
		{
			this.dns = dns;
			this.pool2Expand = pool2Expand;
			this.elementName = elementName;
			this.poolID = -1;
		}

		protected List<DeviceNumber> getDns()
		{
			return dns;
		}

		protected String getElementName()
		{
			return elementName;
		}

		protected ThinPool getPool2Expand()
		{
			return pool2Expand;
		}

		protected short getPoolID()
		{
			return poolID;
		}

		protected void setPoolID(short poolID)
		{
			this.poolID = poolID;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CreateThinPoolData [poolID=");
			builder.append(this.poolID);
			builder.append(", pool2Expand=");
			builder.append(this.pool2Expand == null ? "none" : Short.toString(this.pool2Expand.getPoolID()));
			builder.append(", elementName=");
			builder.append(this.elementName);
			builder.append(", dns=");
			builder.append(this.dns);
			builder.append("]");
			return builder.toString();
		}
	}

	private static final String		METHOD_NAME	= "createOrModifyStoragePool";

	private final CreateThinPoolData	poolData;

	/**
	 * Set by step 1 when the array reported the pool as created or expanded.
	 */
	private boolean					poolDone	= false;

	/**
	 * Constructor
	 * 
	 * @param serial
	 *            - The serial number of the storage system
	 * @param owningService
	 *            - The ObjectPath of the service owning this job
	 * @param dns
	 *            - The volumes the pool is made of (create) or that are added to it (expand)
	 * @param pool2Expand
	 *            - The pool to expand, or null to create a pool
	 * @param elementName
	 *            - The label for the pool, may be null
	 * @throws WBEMException
	 */
	public CreateModifyThinPool(String serial, String pUserName, String pIPAddress, CIMObjectPath owningService, ArrayList<DeviceNumber> dns,
			ThinPool pool2Expand, String elementName) throws WBEMException
	{
		super(serial, METHOD_NAME, pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementThinProvisioningPool", "HITACHI_StorageCSOwningJobElement", null);

		setCallback(this);
		this.poolData = new CreateThinPoolData(dns, pool2Expand, elementName);
		setActionItem(this.poolData);
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateModifyThinPoolJob();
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
				processJobComplete();
				break;
			default:
				break;
		}

		if (type != CallBackType.AFTER_JOB_COMPLETE)
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
	}

	@Override
	public boolean jobStepCompleted(StepCompleted step)
	{
		boolean ret = true;
		switch (step)
		{
			case AFTER_STEP_1:
				ret = processStep1();
				break;
			default:
				mLogger.log(Level.WARNING, "{0} called for {1}, however; that step is not implemented", new Object[] { this.getClass().getSimpleName(), step });
				break;
		}
		return ret;
	}

	/**
	 * Called after the pools were named: waits for the pool to show in the cache with all of its
	 * volumes and sets it as the affected element. A job whose step 1 failed was already marked
	 * done there.
	 */
	private void processJobComplete()
	{
		if (!this.poolDone)
			return;

		WBEMException we = null;
		try
		{
			ThinPool tp = verifyPoolCreated();
			BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation");
			setAffectedElements(new CIMObjectPath[] { bi.generateObjectPath(getOwningElement(), tp) });
		} catch (WBEMException e)
		{
			we = e;
		} catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	/**
	 * Reads this job's entry of the add-pool result.
	 * 
	 * @return - true if the pool was created or expanded, false otherwise
	 */
	private boolean processStep1()
	{
		WBEMException we = null;
		try
		{
			Robj_interface_POOLsetAddPoolSx_OUT jobRet = (Robj_interface_POOLsetAddPoolSx_OUT) getRMIResult();
			Robj_interface_AddPoolDataSx[] data = jobRet.getObjPoolData();
			long result = data[getResultIndex()].getLErrorCode();
			if (result != 0L)
			{
				String msg = "Job, " + getJobID() + ", received error 3005 - " + result;
				mLogger.log(Level.SEVERE, msg);
				SMISSecurityLib.auditOperationFailure(getUserName(), getClientIP(), getMethodName(), msg, null);
				we = new WBEMException(msg);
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

		if (null != we)
		{
			getHitachiJobServiceObject().markServerJobDone(we);
			getHitachiJobServiceObject().markServerjobComplete();
			this.poolDone = false;
		} else
		{
			this.poolDone = true;
		}
		return this.poolDone;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CreateModifyThinPool ");
		builder.append(this.poolData);
		return builder.toString();
	}

	/**
	 * Waits until the pool is in the cache and holds every volume of this job. The cache is checked
	 * every 30 seconds for about 10 minutes.
	 * 
	 * @return - the cached pool
	 * @throws WBEMException
	 *             if the pool or one of its volumes is not in the cache in time
	 */
	private ThinPool verifyPoolCreated() throws WBEMException
	{
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
		short poolID = this.poolData.getPoolID();
		ThinPool tp = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);

		for (int retryCount = 0; !hasAllVolumes(tp) && (retryCount < maxRetries); retryCount++)
		{
			try
			{
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine(new StringBuilder().append("Thin Pool(").append(poolID).append(") not complete in cache, will retry in ")
						.append(waitMillisBetweenCacheChecks / 1000).append(" seconds.").toString());
				Thread.sleep(waitMillisBetweenCacheChecks);
			} catch (InterruptedException ie)
			{
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
			tp = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);
		}

		if (!hasAllVolumes(tp))
			throw new WBEMException("ThinPool (" + poolID + ") was not added to cache with all of its volumes");

		return tp;
	}

	private boolean hasAllVolumes(ThinPool tp)
	{
		if (null == tp)
			return false;
		for (DeviceNumber dn : this.poolData.getDns())
		{
			if (!tp.getContainingLDEVs().contains(dn.getDNAsString()))
				return false;
		}
		return true;
	}
}
