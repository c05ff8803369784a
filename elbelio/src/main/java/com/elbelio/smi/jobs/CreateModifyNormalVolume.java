package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * CIM Job Implementation class for creating a normal volume in an array group
 */
public class CreateModifyNormalVolume extends CreateModifyVolumeBase implements HitachiJobCallbackIF
{
	/**
	 * Per-volume work record. The coalesced job picks the CU:LDEV and records it in createdDNStr
	 * before the transaction runs.
	 */
	static class CreateNormalVolumeData
	{
		private final ChassisArrayGroup	cag;
		private final long				size;
		private final int				emulationType;
		private final String			elementName;
		private String					createdDNStr;

		public CreateNormalVolumeData(ChassisArrayGroup cag, long size, int emulationType, String elementName)
		{
			this.cag = cag;
			this.size = size;
			this.emulationType = emulationType;
			this.elementName = elementName;
			this.createdDNStr = null;
		}

		protected ChassisArrayGroup getChassisArrayGroup()
		{
			return cag;
		}

		protected String getCreatedDNStr()
		{
			return createdDNStr;
		}

		protected String getElementName()
		{
			return elementName;
		}

		protected int getEmulationType()
		{
			return emulationType;
		}

		protected long getSize()
		{
			return size;
		}

		protected void setCreatedDNStr(String createdDNStr)
		{
			this.createdDNStr = createdDNStr;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CreateNormalVolumeData [cag=");
			builder.append(this.cag);
			builder.append(", size=");
			builder.append(this.size);
			builder.append(", emulationType=");
			builder.append(this.emulationType);
			builder.append(", elementName=");
			builder.append(this.elementName);
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Distinct from the thin volume job's method name, so the job queue never puts normal and thin
	 * volume jobs in one batch.
	 */
	private static final String					METHOD_NAME	= "createOrModifyNormalVolume";

	private final CIMObjectPath					inPool;

	private final List<CreateNormalVolumeData>	vols;

	/**
	 * Constructor
	 * 
	 * @param owningService
	 *            - The ObjectPath of the service owning this job
	 * @param inPool
	 *            - The ObjectPath of the pool the volumes are created in
	 * @param cag
	 *            - The array group the volumes are created in
	 * @param size
	 *            - Size of each volume in bytes
	 * @param emulationType
	 *            - The emulation type of the volumes
	 * @param elementNames
	 *            - The labels for the volumes, one volume per label
	 * @throws WBEMException
	 */
	public CreateModifyNormalVolume(String pUserName, String pIPAddress, CIMObjectPath owningService, CIMObjectPath inPool, ChassisArrayGroup cag, long size,
			int emulationType, String[] elementNames) throws WBEMException
	{
		super(cag.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageCSOwningJobElement", null);

		setCallback(this);
		this.inPool = inPool;

		this.vols = new ArrayList<CreateNormalVolumeData>(elementNames.length);
		for (String element : elementNames)
		{
			this.vols.add(new CreateNormalVolumeData(cag, size, emulationType, element));
		}

		setActionItem(this.vols);
	}

	@Override
	protected List<CreateNormalVolumeData> getActionItem()
	{
		return this.vols;
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateModifyNormalVolume();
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

	/**
	 * Called once the coalesced job has created, formatted and named the volumes: waits for each
	 * volume to show in the cache and sets them as the affected elements. A failed creation never
	 * gets here (the job queue fails the batch); a failed format or naming step is only logged by
	 * the coalesced job, so its stored error is not read here.
	 */
	private void processJobComplete()
	{
		WBEMException we = null;
		try
		{
			List<CIMObjectPath> affectedElems = new ArrayList<CIMObjectPath>(this.vols.size());
			BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
			for (CreateNormalVolumeData volData : this.vols)
			{
				DeviceNumber createdDN = verifyVolumeCreated(volData.getCreatedDNStr());
				affectedElems.add(bi.generateObjectPath(getOwningElement(), createdDN));
			}

			setAffectedElements(affectedElems.toArray(new CIMObjectPath[affectedElems.size()]));
		} catch (WBEMException e)
		{
			we = e;
		} catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}

		getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CreateModifyNormalVolume [inPool=");
		builder.append(this.inPool);
		builder.append("] ");
		builder.append(getActionItem());
		return builder.toString();
	}
}
