package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.io.Serializable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;

/**
 * CIM Job Implementation class for creating a local snapshot (SyncType 7) of a volume. The
 * coalesced job picks an unpaired snapshot volume of the source's size as the target and creates
 * the pair; this job then waits for the snapshot cache to show the new pair before it completes.
 */
public class CreateElementReplica extends AbstractJobImpl implements HitachiJobCallbackIF2, CacheUpdateNotifier
{
	/**
	 * The snapshot to create. poolID is -1 when no TargetSettingGoal was given; the coalesced job
	 * then uses the first snapshot pool. target is set by the coalesced job.
	 */
	class CreateReplicaData
	{
		private final DeviceNumber	source;
		private final String		label;
		private short				poolID;
		private DeviceNumber		target;

		public CreateReplicaData(DeviceNumber source, short poolID, String label)
		{
			this.source = source;
			this.poolID = poolID;
			this.label = label;
			this.target = null;
		}

		protected String getLabel()
		{
			return label;
		}

		protected short getPoolID()
		{
			return poolID;
		}

		protected DeviceNumber getSource()
		{
			return source;
		}

		protected DeviceNumber getTarget()
		{
			return target;
		}

		protected void setPoolID(short poolID)
		{
			this.poolID = poolID;
		}

		protected void setTarget(DeviceNumber target)
		{
			this.target = target;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CreateReplicaData [source=");
			builder.append(this.source == null ? "null" : this.source.getDNAsString());
			builder.append(", poolID=");
			builder.append(this.poolID);
			builder.append(", label=");
			builder.append(this.label);
			builder.append(", target=");
			builder.append(this.target == null ? "not chosen" : this.target.getDNAsString());
			builder.append("]");
			return builder.toString();
		}
	}

	private static final String		METHOD_NAME				= "CreateElementReplica";

	/**
	 * How long to wait for the snapshot cache to show the new pair once the array reported success.
	 */
	private static final long		CACHE_WAIT_MILLIS		= 5 * 60 * 1000;

	private final CreateReplicaData	replicaData;

	private volatile boolean		cacheUpdated			= false;

	private boolean					registeredCallback		= false;

	/**
	 * Set by step 1 when the array reported the pair as created.
	 */
	private boolean					pairCreated				= false;

	/**
	 * Constructor
	 * 
	 * @param replicationService
	 *            - The ObjectPath of the replication service owning this job
	 * @param source
	 *            - The volume to take a snapshot of
	 * @param targetSettingGoal
	 *            - A HITACHI_SnapshotPoolSetting whose InstanceID ends with the snapshot pool to use, or null
	 * @param label
	 *            - The label for the snapshot volume, may be null
	 * @param handle
	 *            - The provider handle of the calling instrumentation; the pool is read from the setting's InstanceID, so it is not needed here
	 * @throws WBEMException
	 *             if the TargetSettingGoal does not name a pool
	 */
	public CreateElementReplica(String pUserName, String pIPAddress, CIMObjectPath replicationService, DeviceNumber source, CIMObjectPath targetSettingGoal,
			String label, ProviderHandle handle) throws WBEMException
	{
		super(source.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, replicationService, "HITACHI_AffectedJobElementStorageVolume",
				"HITACHI_ReplicationCSOwningJobElement", null);

		short poolID = -1;
		if (null != targetSettingGoal)
		{
			String instID = null != targetSettingGoal.getKey("InstanceID") ? (String) targetSettingGoal.getKey("InstanceID").getValue() : null;
			try
			{
				poolID = Short.parseShort(ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
			} catch (Throwable t)
			{
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "TargetSettingGoal does not name a snapshot pool: " + targetSettingGoal, null, t);
			}
		}

		this.replicaData = new CreateReplicaData(source, poolID, label);

		// Registered before the job runs, so a cache change arriving while the array call is in
		// progress is still seen.
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
		this.registeredCallback = true;

		setCallback(this);
		setActionItem(this.replicaData);
	}

	/**
	 * A new snapshot pair in the cache; the job is done when it is this job's pair.
	 */
	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		checkCachedPair(pObj);
	}

	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
		// take no action here, it can't apply to this job
	}

	/**
	 * A pair whose S-vol was already cached (e.g. as an unpaired volume) shows up as modified.
	 */
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
		checkCachedPair(pObj);
	}

	private <T extends Serializable> void checkCachedPair(T pObj)
	{
		DeviceNumber target = this.replicaData.getTarget();
		if (!(pObj instanceof SnapshotInfo) || null == target)
			return;

		SnapshotInfo si = (SnapshotInfo) pObj;
		if (this.replicaData.getSource().getDNAsString().equals(si.getPVolDNString()) && target.getDNAsString().equals(si.getSVolDNString()))
		{
			mLogger.log(Level.FINE, "Job {0}: cache has been updated.", getJobID());
			this.cacheUpdated = true;
		}
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateElementReplica();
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
	 * Waits up to 5 minutes for the snapshot cache to show the new pair, then sets the snapshot
	 * volume as the affected element. A job whose step 1 failed was already marked done there.
	 */
	private void processJobComplete()
	{
		if (!this.pairCreated)
			return;

		WBEMException we = null;
		try
		{
			long current = System.currentTimeMillis();
			long end = current + CACHE_WAIT_MILLIS;
			while (!this.cacheUpdated && end > current)
			{
				try
				{
					getHitachiJobServiceObject().updateElapsedTime();
					Thread.sleep(5000);
				} catch (InterruptedException ie)
				{
					mLogger.log(Level.WARNING, "While waiting for cache update an InterruptedException occurred (non-fatal)", ie);
				}
				current = System.currentTimeMillis();
			}

			if (!this.cacheUpdated)
			{
				we = new WBEMException("Job " + getJobID() + " completed successfully, however; we could not detect any changes to the back end");
			} else
			{
				BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
				setAffectedElements(new CIMObjectPath[] { bi.generateObjectPath(getOwningElement(), this.replicaData.getTarget()) });
			}
		} catch (WBEMException e)
		{
			we = e;
		} catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		} finally
		{
			unregisterCallback();
		}
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	/**
	 * Reads the result of the pair request, which is shared by every job of the batch.
	 * 
	 * @return - true if the pair was created, false otherwise
	 */
	private boolean processStep1()
	{
		WBEMException we = null;
		try
		{
			Robj_interface_MRCFsetQSPairInfo_OUT jobRet = (Robj_interface_MRCFsetQSPairInfo_OUT) getRMIResult();
			long result = jobRet.getQSPairMain().getIResult();
			if (0 != result)
			{
				String msg = "Job, " + getJobID() + ", received error: 7005 - " + result;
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
			unregisterCallback();
			getHitachiJobServiceObject().markServerJobDone(we);
			getHitachiJobServiceObject().markServerjobComplete();
			this.pairCreated = false;
		} else
		{
			this.pairCreated = true;
		}
		return this.pairCreated;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CreateElementReplica ");
		builder.append(this.replicaData);
		return builder.toString();
	}

	private void unregisterCallback()
	{
		if (this.registeredCallback)
		{
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
			this.registeredCallback = false;
		}
	}
}
