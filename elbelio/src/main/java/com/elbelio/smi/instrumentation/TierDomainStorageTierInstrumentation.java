package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.TierInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This class handles the association between
 * HITACHI_TierDomain (Antecedent) and HITACHI_StorageTier (Dependent).
 */
public final class TierDomainStorageTierInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Constructs an new instance of TierDomainStorageTierInstrumentation
	 */
	protected TierDomainStorageTierInstrumentation()
	{
		// Association of HITACHI_TierDomain to HITACHI_StorageTier
		super("HITACHI_TierDomainStorageTier", "HITACHI_TierDomain",
			"Antecedent",
			getInstrumentationInstance("com.elbelio.smi.instrumentation.TierDomainInstrumentation"), "HITACHI_StorageTier",
			"Dependent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"));
	}

	/**
	 * Gets the specified association.
	 * 
	 * @param opObjectName The path to an association instance.
	 * @param localOnly See DSP0200 or later.
	 * @param includeClassOrigin See DSP0200 or later.
	 * @param propertyList See DSP0200 or later.
	 * @return The instance requested.
	 * @throws WBEMException
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList)
		throws WBEMException
	{
		try
		{
			// A missing Antecedent or Dependent key leaves null, which ends in CIM_ERR_NOT_FOUND.
			CIMObjectPath opTierDomain = (opObjectName.getKey("Antecedent") != null) ? (CIMObjectPath) opObjectName.getKey("Antecedent").getValue() : null;
			CIMObjectPath opStorageTier = (opObjectName.getKey("Dependent") != null) ? (CIMObjectPath) opObjectName.getKey("Dependent").getValue() : null;
			if (null != opTierDomain && null != opStorageTier)
			{
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
					opTierDomain, "Name");
				String tierDomainSysName = device.getStorageSystemName();
				String storageTierInstanceID = (null != opStorageTier.getKey("InstanceID") ?
					(String) opStorageTier.getKey("InstanceID").getValue() : null);

				String tierDomainName = (null != opTierDomain.getKey("Name") ?
					(String) opTierDomain.getKey("Name").getValue() : null);

				if (null != storageTierInstanceID && null != tierDomainName)
				{
					// This is the pool ID text after the separator in the TierDomain Name.
					String tierDomainPoolID = ProviderLibs.getEndString(tierDomainName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					String[] storageTierSysName = new String[1];
					// The one-element array is an out parameter that receives the system name
					// parsed from the InstanceID.
					short[] storageTierInstanceIDVals = TierInfo.getStorageTierInstanceIDValues(
						storageTierInstanceID, storageTierSysName);

					// poolid
					String storageTierPoolID = String.valueOf(storageTierInstanceIDVals[0]);
					// The association exists only when both ends are on the same system, the pool
					// IDs match as strings, and the StorageTier instance exists.
					if (null != tierDomainSysName && tierDomainSysName.equals(storageTierSysName[0]) &&
						storageTierPoolID.equals(tierDomainPoolID) &&
						getReference2Instrumentation().instanceExists(opStorageTier))
					{
						try
						{
							short poolID = storageTierInstanceIDVals[0];
							// A Name pool ID that does not parse is caught below and falls through
							// to NOT_FOUND.
							if (poolID == Short.parseShort(tierDomainPoolID))
							{
								return generateInstance(opObjectName, localOnly, includeClassOrigin,
									propertyList, opTierDomain, opStorageTier);
							}
						}
						catch (NumberFormatException nfe)
						{
							// fall through and throw not found exception
						}
					}
				}
			}
		}
		catch (Throwable th)
		{
			// Every failure, including a WBEMException from the device lookup, is reported here as
			// CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// This is reached when a key is missing, the system names or pool IDs differ, or the
		// StorageTier does not exist.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * This method returns the map of properties which are to be used to search
	 * HITACHI_TierDomain instances by using the value of the
	 * HITACHI_StorageTier path provided through the CIMObjectPath.
	 * 
	 * @param opStorageTier - the CIM ObjectPath through which the properties
	 *            are extracted.
	 * @return the map contains the required properties. If the InstanceID
	 *         couldn't be read, then map object will be returned with no elements.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opStorageTier)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		// extract the instance ID.
		String instanceID = (null != opStorageTier && null != opStorageTier.getKey("InstanceID")) ?
			(String) opStorageTier.getKey("InstanceID").getValue() : null;
		try
		{
			if (null != instanceID)
			{
				// null is passed because the system name is not needed here. A null result leaves
				// the table empty.
				short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(
					instanceID, null);
				if (null != instanceIDVals)
				{
					hTable.put("SystemName", instanceID);
					// the search values are compared as strings, so convert the poolID to string.
					String poolID = String.valueOf(instanceIDVals[0]);
					// TierDomainInstrumentation casts the PoolID expected value to String, so it
					// must be stored as a String here.
					hTable.put("PoolID", poolID);
				}
			}
		}
		catch (WBEMException we)
		{
			// A parse failure is only logged, and the caller gets an empty table.
			mLogger.warning(we.getMessage());
		}
		return hTable;
	}

	/**
	 * This method returns the map of properties which are to be used to search
	 * HITACHI_StorageTier instances by using the value of the
	 * HITACHI_TierDomain path provided through the CIMObjectPath.
	 * 
	 * @param opTierDomain - the CIM ObjectPath through which the properties are
	 *            extracted.
	 * @return the map contains the required properties. If the Name couldn't be
	 *         read, then map object will be returned with no elements.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opTierDomain)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// extract the Name from the CIMObjectPath.
		String name = (null != opTierDomain && null != opTierDomain.getKey("Name")) ?
			(String) opTierDomain.getKey("Name").getValue() : null;
		// Without a Name key the table stays empty.
		if (null != name)
		{
			// the "Name" value is SystemName + separator + Pool ID
			hTable.put("InstanceID", name);
			// extract the PoolID from Name
			String poolID = ProviderLibs.getEndString(name);
			hTable.put("PoolID", poolID);
		}
		return hTable;
	}
}
