package com.elbelio.smi.jobs;

import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ThinPool;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class CreateModifyVolumeLabel extends AbstractJobImpl implements HitachiJobCallbackIF
{
	private static final String	METHOD_NAME	= "CreateOrModifyVolumeLabel";

	/**
	 * Constructor which should be called to set the label for a DeviceNumber object
	 * 
	 * @param owningService
	 *            - The ObjectPath of the service owning this job
	 * @param dn
	 *            - The DeviceNumber object the label should be set on
	 * @param label
	 *            - The label to set on the DeviceNumber object
	 * @param volume
	 *            - The affected volume
	 * @throws WBEMException
	 */
	public CreateModifyVolumeLabel(String pUserName, String pIPAddress, CIMObjectPath owningService, DeviceNumber dn, String label, CIMObjectPath volume)
			throws WBEMException
	{
		// The affected volume path is supplied by the caller, so dn and volume are expected to
		// describe the same volume.
		super(dn.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementStorageVolume",
				"HITACHI_StorageCSOwningJobElement", null);

		// One ElementNameData holds both the target and the new label. Its processResult reads the
		// transaction result.
		ElementNameData ld = new ElementNameData(dn, label);
		setActionItem(ld);
		setCallback(this);

		setAffectedElements(new CIMObjectPath[] { volume });
	}

	/**
	 * Constructor which will accept a label, a CIMObjectPath for the affected element and a common object which will either be a ThinPool object or a DeviceNumber
	 * object.
	 * 
	 * @param owningService
	 *            - The ObjectPath of the service owning this job
	 * @param label
	 *            - The label to be set on the passed in affected element
	 * @param objPath
	 *            - The Object Path of the CIM element to set the label on
	 * @param obj
	 *            - The common object which is being referenced
	 * @throws WBEMException
	 *             - If the common object is not a known class.
	 */
	public CreateModifyVolumeLabel(String pUserName, String pIPAddress, CIMObjectPath owningService, String label, CIMObjectPath objPath, AbstractBaseCommonObject obj,
			String affectedJobElement, String owningJobElement) throws WBEMException
	{
		// The caller supplies the affected and owning element class names, because the target may
		// be a pool or a volume.
		super(obj.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService, affectedJobElement, owningJobElement, null);

		ElementNameData ld = null;
		// Only ThinPool and BaseDeviceNumber targets are accepted. Any other type throws after
		// super() has already run.
		if (obj instanceof ThinPool)
		{
			ld = new ElementNameData((ThinPool) obj, label);
		} else if (obj instanceof BaseDeviceNumber)
		{
			ld = new ElementNameData((BaseDeviceNumber) obj, label);
		} else
		{
			throw new WBEMException("Common object, \"" + obj.getClass().getSimpleName() + "\" is not supported by this class");
		}

		setActionItem(ld);
		setCallback(this);

		// The affected element is fixed now, from the caller's path, not derived from the result.
		setAffectedElements(new CIMObjectPath[] { objPath });
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateVolumeLabelJob();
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

		// Pushed to the job service for every callback type except AFTER_JOB_COMPLETE.
		if (type != CallBackType.AFTER_JOB_COMPLETE)
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
	}

	/**
	 * Method which processes the result of the label transaction
	 */
	public void processResult() throws WBEMException
	{
		WBEMException we = null;
		try
		{
			// Ok, we can either process a ThinPool or a DeviceNumber object.
			((ElementNameData) getActionItem()).processResult(this, getResultIndex());
		} catch (WBEMException e)
		{
			we = e;
		} catch (Throwable e)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting transaction result: " + e, null, e);
		}

		// Runs on both paths; null means the label was set.
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CreateVolumeLabel ");
		builder.append(getActionItem());
		return builder.toString();
	}
}
