package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public abstract class CreateModifyVolumeBase extends AbstractJobImpl
{
	protected CreateModifyVolumeBase(String pDeviceSerial, String pMethodName, String pUserName, String pIPAddress, CIMObjectPath pOwningSrvc,
			String pAffectedElementClassName, String pOwningJobElementClassName, HitachiJobCallbackIF pCallback) throws WBEMException
	{
		super(pDeviceSerial, pMethodName, pUserName, pIPAddress, pOwningSrvc, pAffectedElementClassName, pOwningJobElementClassName, pCallback);
	}

	protected CreateModifyVolumeBase(String pDeviceSerial, String pMethodName, String pUserName, String pIPAddress, CIMObjectPath pOwningSrvc,
			String[] pAffectedElementClassNames, String pOwningJobElementClassName, HitachiJobCallbackIF pCallback) throws WBEMException
	{
		super(pDeviceSerial, pMethodName, pUserName, pIPAddress, pOwningSrvc, pAffectedElementClassNames, pOwningJobElementClassName, pCallback);
	}

	/**
	 * Method which makes sure the volume specified has been added to the cache. If it isnt found after about 10 minutes an error condition is met. The cache is
	 * checked every 30 seconds
	 * 
	 * @param dnStr
	 *            - String representation of the volume DeviceNumber to be verified
	 * @return - The DeviceNumber object which was just verifed that exists in the cache
	 * @throws WBEMException
	 *             - Thrown if the parameter is null or the DeviceNumber is not in the cache
	 */
	protected DeviceNumber verifyVolumeCreated(String dnStr) throws WBEMException
	{
		// A null DN string means step 1 never recorded a created volume.
		if (null == dnStr)
			throw new WBEMException("verifyVolumeCreated: Parameter can not be null.");

		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerial());
		DeviceNumber dn = DeviceNumber.find(dnStr, device.getRMIObject());

		// Starting at -1 allows 21 waits of 30 seconds: 630 seconds, about ten and a half minutes,
		// after the first lookup. The loop ends as soon as the volume appears.
		for (int retryCount = -1; (null == dn) && (retryCount < maxRetries); retryCount++)
		{
			try
			{
				// The elapsed time is refreshed before each wait so the job shows progress while
				// polling.
				getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine(new StringBuilder().append("Volume(").append(dnStr).append(") not in cache, will retry in ").append(30).append(" seconds.")
						.toString());
				Thread.sleep(waitMillisBetweenCacheChecks);
			} catch (InterruptedException ie)
			{
				// An interrupted sleep only shortens that wait. The retry still counts.
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
			dn = DeviceNumber.find(dnStr, device.getRMIObject());
		}

		if (null == dn)
		{
			throw new WBEMException("Volume (" + dnStr + ") was not added to cache");
		}

		return dn;
	}
}
