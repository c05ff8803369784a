package com.elbelio.smi.jobs;

import com.elbelio.jserver.soma.SMISSecurityLib;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AOUAddVvol;
import lanvivan.common.Robj_interface_AOUsetAddVvol_OUT;

/**
 * CIM Job Implementation class for creating a thin volume in a thin pool
 */
public class CreateModifyThinVolume extends CreateModifyVolumeBase implements HitachiJobCallbackIF2
{
	/**
	 * Per-volume work record. createdDNStr stays null until step 1 sees a zero result for this
	 * volume, and verifyVolumeCreated rejects null, so a volume whose create failed can never be
	 * verified.
	 */
	class CreateThinVolumeData
	{
		private final ThinPool	tp;
		private final long		size;
		private final int		emulationType;
		private final String	elementName;
		private String			createdDNStr;

		public CreateThinVolumeData(ThinPool tp, long size, int emulationType, String elementName)
		{
			this.tp = tp;
			this.emulationType = emulationType;
			this.size = size;
			this.elementName = elementName;
			this.createdDNStr = null;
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

		protected ThinPool getThinPool()
		{
			return tp;
		}

		protected void setCreatedDNStr(String createdDNStr)
		{
			this.createdDNStr = createdDNStr;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CreateThinVolumeData [tp=");
			builder.append(this.tp);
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

	private static String					METHOD_NAME	= "createOrModifyElementFromStoragePool";

	private final List<CreateThinVolumeData>	vols;

	/**
	 * Constructor which will do some basic parameter validation.
	 * 
	 * @param tp
	 *            - ThinPool object which can not be a snapshot pool
	 * @param size
	 *            - Size of the thin volume
	 * @param emulationType
	 *            - The emulation type of the thin volume
	 * @param elementName
	 *            - The label for the thin volume
	 * @throws WBEMException
	 *             if the ThinPool object passed is for a snapshot
	 */
	public CreateModifyThinVolume(String pUserName, String pIPAddress, CIMObjectPath owningService, ThinPool tp, long size, int emulationType, String elementName)
			throws WBEMException
	{
		this(pUserName, pIPAddress, owningService, tp, size, emulationType, new String[] { elementName });
	}

	/**
	 * Constructor which will do some basic parameter validation.
	 * 
	 * @param tp
	 *            - ThinPool object which can not be a snapshot pool
	 * @param size
	 *            - Size of the thin volume
	 * @param emulationType
	 *            - The emulation type of the thin volume
	 * @param elementName
	 *            - The labels for the thin volumes, one volume per label
	 * @throws WBEMException
	 *             if the ThinPool object passed is for a snapshot
	 */
	public CreateModifyThinVolume(String pUserName, String pIPAddress, CIMObjectPath owningService, ThinPool tp, long size, int emulationType, String[] elementName)
			throws WBEMException
	{
		// Java requires super() first, so the snapshot check comes after it. A null tp fails here
		// on getSerialNumber() before any check runs.
		super(tp.getSerialNumber(), METHOD_NAME, pUserName, pIPAddress, owningService, "HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageCSOwningJobElement", null);
		if (tp.isSnapShotPool())
			throw new WBEMException("The passed in ThinPool (" + tp.getPoolID() + ") object is a SnapShot, it can not be used");

		// The callback is set here rather than passed to super because `this` cannot be referenced
		// in the arguments of super().
		setCallback(this);

		// One record per label, all sharing the same pool, size and emulation type. An empty label
		// array yields a job with no volumes.
		this.vols = new ArrayList<CreateThinVolumeData>(elementName.length);
		for (String element : elementName)
		{
			CreateThinVolumeData data = new CreateThinVolumeData(tp, size, emulationType, element);
			this.vols.add(data);
		}

		// This is the same list that getActionItem() returns, so results written in processStep1
		// are seen by processJobComplete.
		setActionItem(this.vols);
	}

	@Override
	protected List<CreateThinVolumeData> getActionItem()
	{
		return this.vols;
	}

	@Override
	protected Coalescable getCoalescableObject()
	{
		return new CoalescedCreateModifyThinVolume();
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
				processJobComplete();
				break;
			default:
				break;
		}

		// Every callback except AFTER_JOB_COMPLETE, including types with no case above, pushes the
		// current job instance to the job service.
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
	 * Method which gets called when the job is complete in order to verify the created volumes are in the cache and set them as the affected elements
	 */
	private void processJobComplete()
	{
		WBEMException we = null;
		try
		{
			List<CIMObjectPath> affectedElems = new ArrayList<CIMObjectPath>(this.vols.size());
			for (CreateThinVolumeData volData : this.vols)
			{
				// Each volume can block for about ten and a half minutes. The first volume that is
				// not found throws, so no affected elements are set at all.
				DeviceNumber createdDN = verifyVolumeCreated(volData.getCreatedDNStr());

				// add to the affected element list
				BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
				affectedElems.add(bi.generateObjectPath(getOwningElement(), createdDN));
			}

			// Only reached when every volume was found in the cache.
			setAffectedElements(affectedElems.toArray(new CIMObjectPath[affectedElems.size()]));
		} catch (WBEMException e)
		{
			we = e;
		} catch (Throwable t)
		{
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}

		// Called with null on success. Any failure above is always reported through this one call.
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	/**
	 * Method which is called when the RMI transaction is done and associated parameters need to be set from the data array
	 * 
	 * @return - true if the transaction was successful, false otherwise
	 */
	private boolean processStep1()
	{
		WBEMException we = null;
		boolean ret = false;
		try
		{
			List<CreateThinVolumeData> vols = getActionItem();
			Robj_interface_AOUsetAddVvol_OUT jobRet = (Robj_interface_AOUsetAddVvol_OUT) getRMIResult();

			Robj_interface_AOUAddVvol[] data = jobRet.getAllAddVvol();

			for (int x = 0; x < vols.size(); x++)
			{
				CreateThinVolumeData volData = vols.get(x);
				// Results from a coalesced transaction share one array. This job's entries are
				// consecutive from getResultIndex(), in the same order as vols. Example: index 3
				// with two volumes reads entries 3 and 4. An out-of-range index is caught below as
				// a generic failure.
				Robj_interface_AOUAddVvol addPoolData = data[getResultIndex() + x];
				long result = addPoolData.getResult();
				// Zero means this volume was created. Any other value is the array's error code.
				if (result == 0L)
				{
					// The unique DN is built from the returned SLDKC, SCU and SLDEV and stored as
					// a string for the later cache lookup.
					long dn = BaseDeviceNumber.makeUniqueDN(addPoolData.getSLDKC(), addPoolData.getSCU(), addPoolData.getSLDEV());
					volData.setCreatedDNStr(Long.toString(dn));
					ret = true;
				} else
				{
					String msg = "Job, " + getJobID() + ", received error 3005 - " + result;
					mLogger.log(Level.SEVERE, msg);
					SMISSecurityLib.auditOperationFailure(getUserName(), getClientIP(), getMethodName(), msg, null);
					// Later failures overwrite earlier ones, so only the last volume error is
					// reported.
					we = new WBEMException(msg);
				}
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

		// The outcome depends only on whether any error was recorded. One failed volume fails the
		// step even if the others succeeded.
		if (null != we)
		{
			// The job is marked done and complete here, so processJobComplete is not relied on to
			// report this failure.
			getHitachiJobServiceObject().markServerJobDone(we);
			getHitachiJobServiceObject().markServerjobComplete();
			ret = false;
		} else
		{
			ret = true;
		}

		return ret;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CreateModifyThinVolume ");
		builder.append(getActionItem());
		return builder.toString();
	}

}
