package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;

/**
 * The name to set on one element (an LDEV or a pool) of one storage system. SetResourceNameHelper
 * turns it into the resource name object that the set-resource-name request carries.
 */
public class ElementNameData
{
	private static final Logger	mLogger	= Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * The element number as a decimal string: the unique device number for an LDEV, the pool ID
	 * for a pool.
	 */
	private final String		elementID;
	private final String		serialNumber;
	private final SetResourceNameHelper.ResourceType	type;
	private final String		elementName;

	/**
	 * Constructor for the name of a volume
	 * 
	 * @param dn
	 *            - The volume to name
	 * @param label
	 *            - The new name
	 */
	public ElementNameData(BaseDeviceNumber dn, String label)
	{
		this(dn.getDNAsString(), dn.getSerialNumber(), SetResourceNameHelper.ResourceType.LDEV, label);
	}

	/**
	 * Constructor for the name of a thin pool
	 * 
	 * @param tp
	 *            - The pool to name
	 * @param label
	 *            - The new name
	 */
	public ElementNameData(ThinPool tp, String label)
	{
		this(Short.toString(tp.getPoolID()), tp.getSerialNumber(), SetResourceNameHelper.ResourceType.POOL, label);
	}

	/**
	 * @param elementID
	 *            - The decimal element number (unique device number or pool ID)
	 * @param serialNumber
	 *            - The serial number of the storage system holding the element
	 * @param type
	 *            - The kind of element
	 * @param elementName
	 *            - The new name; null is sent as an empty name
	 */
	public ElementNameData(String elementID, String serialNumber, SetResourceNameHelper.ResourceType type, String elementName)
	{
		this.elementID = elementID;
		this.serialNumber = serialNumber;
		this.type = type;
		this.elementName = (null == elementName ? "" : elementName);
	}

	/**
	 * Sends the given resource names to the array in one transaction of the coalesced job. The
	 * job's own state (started, done) is left to the caller. An empty list sends nothing.
	 * 
	 * @param job
	 *            - The coalesced job whose transaction carries the names
	 * @param resourceNames
	 *            - The names to set
	 * @throws WBEMException
	 *             if the transaction fails
	 */
	static void changeElementNames(Coalescable job, List<Robj_interface_RJiResourceName> resourceNames) throws WBEMException
	{
		if (null == resourceNames || resourceNames.isEmpty())
		{
			mLogger.fine("No element names to set");
			return;
		}

		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(job.getDeviceNumber()).getRMIObject();
		SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
		Robj_interface_RJiSetResourceName_IN setNames = helper.getRMISetResourceInput(resourceNames);

		Queue<Robj_interface_RJiSetResourceName_IN> q = new LinkedList<Robj_interface_RJiSetResourceName_IN>();
		q.offer(setNames);
		job.setItemQueue(q);

		mLogger.log(Level.INFO, "Setting {0} element name(s)", resourceNames.size());
		job.apply2(false);
		// Throws the stored error, if any.
		job.getResult();
	}

	public int getElementID()
	{
		return Integer.parseInt(this.elementID);
	}

	public String getElementName()
	{
		return this.elementName;
	}

	public int getElementType()
	{
		return this.type.getValue();
	}

	/**
	 * Checks the result of the set-resource-name transaction for the given job. The array returns
	 * a non-null result when the names were set; an error of the transaction is thrown by
	 * getRMIResult.
	 * 
	 * @param job
	 *            - The label job which holds this data
	 * @param resultIndex
	 *            - The index of this name in the coalesced request
	 * @throws WBEMException
	 *             if the name was not set
	 */
	public void processResult(CreateModifyVolumeLabel job, int resultIndex) throws WBEMException
	{
		Object result = job.getRMIResult();
		if (null == result)
		{
			throw new WBEMException("Job, " + job.getJobID() + ", received no result setting the name of " + this);
		}
		mLogger.log(Level.INFO, "Job {0}: name {1} set (request index {2})", new Object[] { job.getJobID(), this, resultIndex });
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ElementNameData [type=");
		builder.append(this.type);
		builder.append(", elementID=");
		builder.append(this.elementID);
		builder.append(", serialNumber=");
		builder.append(this.serialNumber);
		builder.append(", elementName=");
		builder.append(this.elementName);
		builder.append("]");
		return builder.toString();
	}
}
