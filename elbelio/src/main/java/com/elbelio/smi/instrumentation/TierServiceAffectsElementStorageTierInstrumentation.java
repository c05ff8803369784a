package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.TierInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This is an instrumentation for the HITACHI_TierServiceAffectsElementStorageTier
 * association between HITACHI_TierService and HITACHI_StorageTier.
 */
public final class TierServiceAffectsElementStorageTierInstrumentation
	extends BaseAssocInstrumentation
{
	/**
	 * Reference 1 is HITACHI_TierService (AffectingElement) and reference 2 is HITACHI_StorageTier
	 * (AffectedElement).
	 */
	protected TierServiceAffectsElementStorageTierInstrumentation()
	{
		super("HITACHI_TierServiceAffectsElementStorageTier",
			"HITACHI_TierService", "AffectingElement",
			getInstrumentationInstance("com.elbelio.smi.instrumentation.TierServiceInstrumentation"),
			"HITACHI_StorageTier", "AffectedElement",
			getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageTierInstrumentation"));
	}

	/**
	 * This returns the objects at the far end of the association from objectName. A null role or
	 * resultRole accepts either end, and an unknown association name adds nothing but still
	 * completes iter.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
		String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try
		{
			// This flag keeps done() from being called a second time after the StorageTier
			// enumeration has already finished iter.
			boolean needToCloseIter = true;
			// only one tier service exists per storage system
			if (null == assocName
				|| !"HITACHI_TierServiceAffectsElementStorageTier".equalsIgnoreCase(assocName.getObjectName()))
			{
				// illegal or unknown association class
			}
			else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
				(null == role || role.equalsIgnoreCase("AffectingElement")) &&
				(null == resultRole || resultRole.equalsIgnoreCase("AffectedElement")))
			{
				// make sure TierService instance exists
				if (getReference1Instrumentation().instanceExists(objectName))
				{
					// The TierService path's SystemName key selects the device.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
						objectName,
						"SystemName");
					Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
					// Filtering on SystemName limits the result to the tiers of the one tier
					// service on that system.
					depSearchProps.put("SystemName", device.getStorageSystemName());
					// only return StorageTier instances
					getReference2Instrumentation().enumerate(iter, objectName, false, includeClassOrigin,
						propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath, depSearchProps, null);
					// this method has just now closed the iterator
					needToCloseIter = false;
				}

			}
			else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
				(null == role || role.equalsIgnoreCase("AffectedElement")) &&
				(null == resultRole || resultRole.equalsIgnoreCase("AffectingElement")))
			{
				// make sure StorageTier instance exists
				if (getReference2Instrumentation().instanceExists(objectName))
				{
					// The device is found from the StorageTier InstanceID, and its RMI object is
					// what the TierService path is generated from.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
						objectName,
						"InstanceID");
					// only return TierService instances
					if (isObjectPath)
					{
						iter.add(getReference1Instrumentation().generateObjectPath(
							objectName, device.getRMIObject()));
					}
					else
					{
						iter.add(getReference1Instrumentation().generateInstance(objectName, false,
							includeClassOrigin, propertyList, device.getRMIObject()));
					}
				}
			}
			if (null != iter && needToCloseIter)
			{
				iter.done();
			}
		}
		catch (WBEMException we)
		{
			// On failure, iter is given the exception and closed before the rethrow.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * This enumerates the association across all devices. Each device fills its own iterator, and
	 * the iterators are merged into iter afterwards.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
		boolean localOnly, boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
		Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(
			devices.size());
		try
		{
			for (RMIObjectMapping device : devices)
			{
				// each device gets its own iterator; the iterators are
				// combined afterwards
				CustomCloseableIterator<?> deviceIter;
				// The per-device iterator holds paths or instances according to the same rule used
				// when merging.
				if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
				{
					deviceIter = new CustomCloseableIterator<CIMObjectPath>();
				}
				else
				{
					deviceIter = new CustomCloseableIterator<CIMInstance>();
				}
				iterList.add(deviceIter);

				// Generate the object path for tier service class
				// only one HITACHI_TierService instance per device;
				// all the HITACHI_StorageTier instances are
				// affectedElements for the HITACHI_TierService

				CIMObjectPath opTierService = getReference1Instrumentation().generateObjectPath(
					op, device.getRMIObject());
				// This is a class-only StorageTier path with no keys, which serves as the
				// enumeration target.
				CIMObjectPath opStorageTier = new CIMObjectPath(op.getScheme(), op.getHost(),
					op.getPort(), op.getNamespace(), "HITACHI_StorageTier", null,
					op.getXmlSchemaName());

				// newRefInfo makes the StorageTier enumeration turn each tier path into an
				// association reference from opTierService. The caller's localOnly, propertyList
				// and isObjectPath travel with it.
				ReferenceInfo newRefInfo = new ReferenceInfo(opTierService, null,
					"AffectingElement", "AffectedElement", localOnly,
					includeClassOrigin, propertyList, isObjectPath, this);

				// get all the StorageTier instances as affectedElements
				// for
				// the HITACHI_TierService instances, so sent an empty
				// list
				// as propertyList

				Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
				depSearchProps.put("SystemName", device.getStorageSystemName());

				// Only tier paths are needed to build references, so paths with an empty property
				// list are requested here.
				getReference2Instrumentation().enumerate(deviceIter,
					opStorageTier, false,
					true, new String[0], null, null, continueOnError, true, depSearchProps, newRefInfo);
			}

			// process all arrays iterators
			ProviderLibs.processMultipleIterators(iter, iterList,
				ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			// On the error paths iter is already closed, so this only completes an iterator that
			// is still open.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
		boolean includeClassOrigin, String[] propertyList)
		throws WBEMException
	{
		try
		{
			// get first ref property (tierserviceobjectpath)
			String cpnTierService = getReference1PropertyName();
			CIMObjectPath opTierService = (op.getKey(cpnTierService) != null) ? (CIMObjectPath) op.getKey(cpnTierService).getValue()
				: null;

			// get second ref properties (storageTier)
			String cpnStorageTier = getReference2PropertyName();

			CIMObjectPath opStorageTier = (op.getKey(cpnStorageTier) != null) ? (CIMObjectPath) op.getKey(cpnStorageTier).getValue()
				: null;

			if (null != opStorageTier && null != opTierService)
			{
				// get managed object to verify the device key if it is
				// there
				RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
					opTierService,
					"SystemName");
				// This system name comes from the device resolved from the TierService path's
				// SystemName key.
				String systemNameTierService = device.getStorageSystemName();
				// get the system name from instance ID from
				// opStorageTier
				String instanceIDStorageTier = (null == opStorageTier.getKey("InstanceID") ||
					null == opStorageTier.getKey("InstanceID").getValue()) ?
					null :
					((String) opStorageTier.getKey("InstanceID").getValue());

				String systemNameStorageTier = null;
				if (null != instanceIDStorageTier)
				{
					String[] retSystemName = new String[1];
					// retSystemName receives the system name parsed from the InstanceID.
					TierInfo.getStorageTierInstanceIDValues(instanceIDStorageTier, retSystemName);
					systemNameStorageTier = retSystemName[0];
				}
				// The instance exists only when the device system name matches the one in the
				// InstanceID and both the TierService and the StorageTier exist.
				if (null != systemNameTierService &&
					null != systemNameStorageTier &&
					systemNameTierService.equals(systemNameStorageTier) &&
					getReference1Instrumentation().instanceExists(opTierService) &&
					getReference2Instrumentation().instanceExists(opStorageTier))
				{
					return generateInstance(op, localOnly, includeClassOrigin, propertyList,
						opTierService, opStorageTier);
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		catch (WBEMException we)
		{
			// WBEMExceptions, including the NOT_FOUND above, keep their own error code.
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * This method is implemented for TierServiceAffectsElementStorageTier
	 * (HITACHI_TierServiceAffectsElementStorageTier) class.
	 * 
	 * @param iter see dsp200
	 * @param assocName see dsp200
	 * @param objectName see dsp200
	 * @param role see dsp200
	 * @param includeClassOrigin see dsp200
	 * @param propertyList see dsp200
	 * @param filterQueryLanguage see dsp200
	 * @param filterQuery see dsp200
	 * @param continueOnError for this method. see refenumerate of
	 *            instrumentation
	 * @param isObjectPath see dsp200
	 * @throws WBEMException
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
		CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList,
		String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
		throws WBEMException
	{
		try
		{
			boolean needToCloseIter = true;
			// An unknown or null association name returns no references, and iter is still
			// completed.
			if (null != assocName &&
				"HITACHI_TierServiceAffectsElementStorageTier".equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase("HITACHI_TierService") &&
					(null == role || role.equalsIgnoreCase("AffectingElement")))
				{
					// make sure TierService instance exists
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						CIMObjectPath opStorageTier = new CIMObjectPath(objectName.getScheme(),
							objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
							"HITACHI_StorageTier", null, objectName.getXmlSchemaName());
						// This copies objectName into a new path that becomes the AffectingElement
						// reference.
						CIMObjectPath opTierService = new CIMObjectPath(objectName.getScheme(),
							objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
							objectName.getObjectName(), objectName.getKeys(),
							objectName.getXmlSchemaName());
						// get systemName to add in filter criteria of
						// storage tier instances
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							objectName, "SystemName");
						Hashtable<String, Object> depSearchProps = new Hashtable<String, Object>();
						depSearchProps.put("SystemName",
							device.getStorageSystemName());

						// the storage tier paths found are turned into
						// references of this association
						ReferenceInfo newRefInfo = new ReferenceInfo(opTierService, null,
							"AffectingElement", "AffectedElement",
							false, includeClassOrigin, propertyList, isObjectPath, this);

						// The StorageTier enumeration adds the references and finishes iter
						// itself.
						getReference2Instrumentation().enumerate(iter,
							opStorageTier, false, true, new String[0], null,
							null, continueOnError, true, depSearchProps, newRefInfo);
						// this method has just now closed the iterator
						needToCloseIter = false;
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageTier") &&
					(null == role || role.equalsIgnoreCase("AffectedElement")))
				{
					// make sure StorageTier instance exists
					if (getReference2Instrumentation().instanceExists(objectName))
					{
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							objectName,
							"InstanceID");
						// generate the path of HITACHI_TierService
						CIMObjectPath opTierService = getReference1Instrumentation().generateObjectPath(
							objectName, device.getRMIObject());

						// This copies objectName into a new path used as the AffectedElement
						// reference.
						CIMObjectPath opStorageTier = new CIMObjectPath(objectName.getScheme(),
							objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
							objectName.getObjectName(), objectName.getKeys(),
							objectName.getXmlSchemaName());
						// return the association instance or path
						if (isObjectPath)
						{
							iter.add(
								generateObjectPath(objectName, opTierService, opStorageTier));
						}
						else
						{
							iter.add(
								generateInstance(objectName, false, includeClassOrigin, propertyList, opTierService, opStorageTier));
						}
					}
				}
			}
			if (null != iter && needToCloseIter)
			{
				iter.done();
			}
		}
		catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

}
