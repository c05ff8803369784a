package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLsetDeletePool_OUT;
import lanvivan.common.Robj_interface_PoolData;

/**
 * CIM Job Implementation class for deleting a thin pool
 */
public class DeleteThinPool extends AbstractJobImpl implements HitachiJobCallbackIF
{
	private static String	METHOD_NAME	= "deleteStoragePool";

	/**
	 * Constructor will do some basic parameter validation including failing should the client be trying to delete a snapshot pool
	 * 
	 * @param tp
	 *            - The ThinPool object to be deleted. This CAN NOT be null or a snapshot pool
	 * @throws WBEMException
	 *             if the ThinPool is an object representing a snapshot pool
	 */
	public DeleteThinPool(String pUserName, String pIPAddress, CIMObjectPath owningService, ThinPool tp) throws WBEMException
	{
		// super() must run first, so the snapshot check follows it. A null tp fails on
		// getSerialNumber().
		super(tp.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementStorageVolume",
				"HITACHI_StorageCSOwningJobElement", null);

		if (tp.isSnapShotPool())
			throw new WBEMException("The passed in ThinPool (" + tp.getPoolID() + ") is a SnapShot pool and can not be deleted");

		setCallback(this);
		setActionItem(tp);
		// The pool's LDEVs are gathered at construction, before the delete runs, while the pool is
		// still in the cache.
		setAffectedElements(tp);
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedDeleteThinPool();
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
			Robj_interface_POOLsetDeletePool_OUT jobRet = (Robj_interface_POOLsetDeletePool_OUT) t;

			Robj_interface_PoolData[] data = jobRet.getObjPoolData();
			// Only the entry at getResultIndex() belongs to this job; non-zero is an error code.
			long result = data[getResultIndex()].getLErrorCode();
			if (result != 0L)
			{
				String msg = new StringBuilder().append("Job, ").append(getJobID()).append(", received error: ").append("3005 - ")
						.append(result).toString();
				mLogger.log(Level.SEVERE, msg);
				SMISSecurityLib.auditOperationFailure(getUserName(), getClientIP(), getMethodName(), msg, null);
				we = new WBEMException(msg);
			} else
			{
				// make sure the pool is actually removed from the cache
				verifyPoolDeleted();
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

	private void setAffectedElements(ThinPool tp) throws WBEMException
	{
		Set<String> containedDNs = tp.getContainingLDEVs();
		BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");

		// The array is sized for every contained LDEV. idx counts only the paths actually built.
		CIMObjectPath[] affectedOPs = new CIMObjectPath[containedDNs.size()];
		int idx = 0;
		for (String dn : containedDNs)
		{
			try
			{
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
				RMIObjectCache rmiObj = device.getRMIObject();
				DeviceNumber devNum = DeviceNumber.find(dn, rmiObj);
				affectedOPs[idx] = bi.generateObjectPath(getOwningElement(), devNum);
				idx++;
			} catch (Exception e)
			{
				mLogger.log(Level.SEVERE, new StringBuilder().append("Job, ").append(getJobID()).append(", received exception trying to ").append("get ObjectPath for dn: ")
						.append(dn).toString(), e);
			}
		}

		// only pass the object paths that could be generated
		super.setAffectedElements(Arrays.copyOf(affectedOPs, idx));
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeleteThinPool Parameters [");
		builder.append(getActionItem());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Method which makes sure the ThinPool has been removed from the cache. If it is still found after about 10 minutes an error condition is met. The cache is
	 * checked every 30 seconds
	 * 
	 * @throws WBEMException
	 *             If the ThinPool is still in the cache
	 */
	private void verifyPoolDeleted() throws WBEMException
	{
		ThinPool tp2Del = (ThinPool) getActionItem();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
		// The lookup is by pool ID and limited to AOU pools.
		ThinPool tp = ThinPool.find(device.getRMIObject(), tp2Del.getPoolID(), ThinPool.ThinPoolType.AOU);

		// Starting at -1 allows 21 waits of 30 seconds, about ten and a half minutes. The loop
		// ends once the pool is gone.
		for (int retryCount = -1; (null != tp) && (retryCount < maxRetries); retryCount++)
		{
			try
			{
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine(new StringBuilder().append("Thin Pool(").append(tp.getPoolID()).append(") still in cache, will retry in ").append(30)
						.append(" seconds.").toString());
				Thread.sleep(waitMillisBetweenCacheChecks);
			} catch (InterruptedException ie)
			{
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
			tp = ThinPool.find(device.getRMIObject(), tp2Del.getPoolID(), ThinPool.ThinPoolType.AOU);
		}

		if (null != tp)
		{
			throw new WBEMException("ThinPool (" + tp.getPoolID() + ") was not removed from cache");
		}
	}

}
