/*
 * Serves the association linking each physical disk media element, as Antecedent, to the disk
 * extent, as Dependent, built from the same disk entry. The constructor wires in the two endpoint
 * instrumentations, and every method generates both endpoint paths from one PDEVInfoEntry, so a
 * media element and an extent are related exactly when they come from the same entry. enumerate
 * walks every mapped device, feeding each device's entries through CallbackIMPL into a per-device
 * iterator and then merging those iterators. assocEnumerate, refEnumerate and getInstance instead
 * parse one endpoint's keys (Tag on the media side, DeviceID and SystemName on the extent side) to
 * find the single matching entry.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class PhysicalDiskMediaRealizesDiskExtentInstrumentation extends BaseAssocInstrumentation
	{

	// Adds one association (path or instance) per PDEV entry to the iterator
	public class CallbackIMPL<E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E>
		{

		/**
		 * Parameters arrive in a different order from the superclass constructor (propertyList
		 * first, localOnly last) and are reordered in the super call; callers must follow this
		 * signature's order.
		 */
		public CallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				String[] propertyList, boolean includeClassOrigin, boolean localOnly)
		{
			super(iter, isObjectPath, refInfo, op, localOnly, includeClassOrigin, propertyList);
		}

		/**
		 * Returning false stops further items: it happens when the iterator is already closed, or
		 * after a failure has been stored on the iterator and the iterator closed.
		 */
		@Override
		public boolean returnItem(E item)
			{
				boolean ret = true;
				
				if (!mIter.isClosed())
				{
					try
					{
						PDEVInfoEntry entry = (PDEVInfoEntry) item;

						// Both endpoint paths come from the same entry, which is what pairs a
						// media element with its own extent.
						CIMObjectPath opPhysicalDiskMedia = getReference1Instrumentation().generateObjectPath(mOP, entry);
						CIMObjectPath opDiskExtent = getReference2Instrumentation().generateObjectPath(mOP, entry);

						CIMInstance instAssoc = generateInstance(mOP, mLocalOnly, mIncludeClassOrigin, mPropertyList, opPhysicalDiskMedia,
								opDiskExtent);

						if (mIsObjectPath)
						{
							mIter.add(instAssoc.getObjectPath());
						}
						else
						{
							mIter.add(instAssoc.filterProperties(mPropertyList));
						}
					}
					catch (Throwable thrown)
					{
						WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
						mIter.setException(we);
						mIter.close();
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
				
				return(ret);
			}
		};

	/**
	 * Reference 1 is the media class in the Antecedent role and reference 2 the extent class in
	 * the Dependent role; the getReference1 and getReference2 accessors used throughout follow
	 * this order.
	 */
	protected PhysicalDiskMediaRealizesDiskExtentInstrumentation()
		{
		super(
			"HITACHI_PhysicalDiskMediaRealizesDiskExtent",
			"HITACHI_PhysicalDiskMedia", "Antecedent",
			getInstrumentationInstance(PhysicalDiskMediaInstrumentation.class.getName()),
			"HITACHI_DiskExtent", "Dependent",
			BaseInstrumentation.getInstrumentationInstance(DiskExtentInstrumentation.class.getName()));
		}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
			String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try
		{
			// Any other association name yields no results; the iterator is still marked done
			// below.
			if ((null != assocName) && ("HITACHI_PhysicalDiskMediaRealizesDiskExtent".equalsIgnoreCase(assocName.getObjectName())))
			{
				int[] deviceIDVals = null;
				String sysName = null;
				boolean returnPhysicalDiskMedia = false;
				RMIObjectMapping device = null;

				// Starting from a media element, role and resultRole, when given, must be
				// Antecedent and Dependent (case ignored).
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase("Antecedent"))
						&& (null == resultRole || resultRole.equalsIgnoreCase("Dependent")))
				{
					// The given path is confirmed to exist before its keys are parsed.
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
						
						CIMProperty<?> cpTag = objectName.getKey("Tag");
						String cvTag = (cpTag != null ? (String) cpTag.getValue() : null);

						if (null != cvTag)
						{
							String[] retSysName = new String[1];
							deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
							sysName = retSysName[0];
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())))
				{
					// Starting from an extent the roles are reversed: the device comes from
					// SystemName, DeviceID is parsed into the two device numbers, and the flag
					// makes the media side the result.
					if (getReference2Instrumentation().instanceExists(objectName))
					{
						device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						
						CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
						CIMProperty<?> cpSystemName = objectName.getKey("SystemName");

						String deviceID = (cpDeviceID != null ? (String) cpDeviceID.getValue() : null);
						deviceIDVals = PDEVInfoEntry.parseDeviceID(deviceID);

						sysName = (cpSystemName != null ? (String) cpSystemName.getValue() : null);
						returnPhysicalDiskMedia = true;
					}
				}
				
				// A missing key, an unparsed value or an unmatched class or role leaves one of
				// these null, giving an empty result rather than an error.
				if ((null != device) && (null != deviceIDVals) && (null != sysName))
				{
					if (sysName.equals(device.getStorageSystemName()))
					{
						PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(),
								deviceIDVals[0], deviceIDVals[1]);
						
						if (infoEntry != null)
						{
							// The endpoint opposite objectName is returned: the media element when
							// starting from an extent, the extent when starting from a media
							// element.
							if (returnPhysicalDiskMedia)
							{
								if (isObjectPath)
								{
									iter.add(getReference1Instrumentation().generateObjectPath(objectName, infoEntry));
								}
								else
								{
									// localOnly is passed as false regardless of the request.
									CIMInstance instPhysicalDiskMedia = getReference1Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, infoEntry);
									iter.add(instPhysicalDiskMedia.filterProperties(propertyList));
								}
							}
							else
							{
								if (isObjectPath)
								{
									iter.add(getReference2Instrumentation().generateObjectPath(objectName, infoEntry));
								}
								else
								{
									CIMInstance instDiskExtent = getReference2Instrumentation().generateInstance(objectName, false, includeClassOrigin, propertyList, infoEntry);
									iter.add(instDiskExtent.filterProperties(propertyList));
								}
							}
						}
					}
				}
			}
			
			// done is only reached on success; on failure the iterator is closed with the
			// exception and the exception is also thrown to the caller.
			if (null != iter) { iter.done(); }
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
		{		
			// Fetched outside the try, so a failure here propagates without being recorded on
			// iter.
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			
			try
			{
				// One iterator per device; they are merged into iter only after all devices are
				// read.
				List<CustomCloseableIterator<?>> iterList = new ArrayList<CustomCloseableIterator<?>>(devices.size());
				
				for (RMIObjectMapping device : devices)
				{
					CustomCloseableIterator<?> deviceIter;

					// The element type depends on both isObjectPath and refInfo, and the same
					// decision is passed to processMultipleIterators so the merge expects matching
					// types.
					if (ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo))
					{
						deviceIter = new CustomCloseableIterator<CIMObjectPath>();
					}
					else
					{
						deviceIter = new CustomCloseableIterator<CIMInstance>();
					}

					iterList.add(deviceIter);
					
						CallbackIMPL<PDEVInfoEntry> callback = new CallbackIMPL<PDEVInfoEntry>(deviceIter, isObjectPath, refInfo, op, propertyList, includeClassOrigin,
								localOnly);
					
					// The callback adds one association for each entry of this device into
					// deviceIter.
					PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback);
				}

				ProviderLibs.processMultipleIterators(iter, iterList, ProviderLibs.isReturnIteratorForObjectPath(isObjectPath, refInfo));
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
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				
				if (null != iter)
				{
					iter.setException(we);
					iter.close();
				}
				
				throw we;
			}
			finally
			{
			// The catch blocks close iter first, so done is called only when the merge finished
			// normally.
			if (null != iter && !iter.isClosed()) { iter.done(); }
			}
		}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
		{
		try
		{
			// The Antecedent key holds the media path and the Dependent key holds the extent path;
			// a missing key leaves the path null and leads to NOT_FOUND.
			String pnPhysicalDiskMedia = getReference1PropertyName();
			CIMObjectPath opPhysicalDiskMedia = (op.getKey(pnPhysicalDiskMedia) != null ? (CIMObjectPath) op.getKey(pnPhysicalDiskMedia).getValue()
					: null);

			String pnDiskExtent = getReference2PropertyName();
			CIMObjectPath opDiskExtent = (op.getKey(pnDiskExtent) != null ? (CIMObjectPath) op.getKey(pnDiskExtent).getValue() : null);

			if ((null != opPhysicalDiskMedia) && (null != opDiskExtent))
			{
				// Both endpoints must exist on their own before their keys are compared.
				if (getReference1Instrumentation().instanceExists(opPhysicalDiskMedia)
						&& getReference2Instrumentation().instanceExists(opDiskExtent))
				{
					// The device is resolved from the extent side's SystemName.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opDiskExtent, "SystemName");
					
					CIMProperty<?> cpDiskExtentDeviceID = opDiskExtent.getKey("DeviceID");
					
					int[] diskExtentDeviceIDVals = null;
					if (null != cpDiskExtentDeviceID)
					{
						diskExtentDeviceIDVals = PDEVInfoEntry.parseDeviceID((String) cpDiskExtentDeviceID.getValue());
					}
					
					CIMProperty<?> cpDiskExtentSystemName = opDiskExtent.getKey("SystemName");
					
					String cvDiskExtentSystemName = (null != cpDiskExtentSystemName ? (String) cpDiskExtentSystemName.getValue() : null);

					CIMProperty<?> cpPhysicalDiskMediaTag = opPhysicalDiskMedia.getKey("Tag");
					int[] physicalDiskMediaDeviceVals = null;
					String cvPhysicalDiskMediaSystemName = null;
					
					String tag = (null != cpPhysicalDiskMediaTag ? (String) cpPhysicalDiskMediaTag.getValue() : null);
					
					if (null != tag)
					{
						String[] systemName = new String[1];
						// The media Tag yields both the system name, written into systemName[0],
						// and the two device numbers for comparison with the extent's parsed
						// DeviceID.
						physicalDiskMediaDeviceVals = PDEVInfoEntry.parseTag(tag, systemName);
						cvPhysicalDiskMediaSystemName = systemName[0];
					}
					
					//All values must be non-null and all associated components must be from the same system,
					//otherwise there is no association
					if (null == cvPhysicalDiskMediaSystemName || null == cvDiskExtentSystemName || null == physicalDiskMediaDeviceVals
							|| null == diskExtentDeviceIDVals || (!cvPhysicalDiskMediaSystemName.equals(cvDiskExtentSystemName))
							|| (!cvPhysicalDiskMediaSystemName.equals(device.getStorageSystemName()))
							|| physicalDiskMediaDeviceVals[0] != diskExtentDeviceIDVals[0]
							|| physicalDiskMediaDeviceVals[1] != diskExtentDeviceIDVals[1])
					{
						//Association not found
						throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
					}
					
					// The lookup uses the extent's numbers, which the check above has already
					// proved equal to the media numbers.
					PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), diskExtentDeviceIDVals[0],
							diskExtentDeviceIDVals[1]);
					
					if (infoEntry != null)
					{
						// Endpoint paths are rebuilt from the entry rather than reused from the
						// request, taking scheme, host and namespace from op.
						opPhysicalDiskMedia = getReference1Instrumentation().generateObjectPath(op, infoEntry);
						opDiskExtent = getReference2Instrumentation().generateObjectPath(op, infoEntry);
						
						CIMInstance instAssoc = generateInstance(op, localOnly, includeClassOrigin, propertyList, opPhysicalDiskMedia,
								opDiskExtent);
						
						//Filter Properties Before Return
						return instAssoc.filterProperties(propertyList);
					}
				}
			}
			
			// Reached when a key is missing, an endpoint does not exist or no entry matches.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try 
		{
			// Any other association name produces nothing.
			if ((null != assocName) && ("HITACHI_PhysicalDiskMediaRealizesDiskExtent".equalsIgnoreCase(assocName.getObjectName()))) 
			{
				int[] deviceIDVals = null;
				String sysName = null;
				RMIObjectMapping device = null;

				// Reference requests have no resultRole; only role is checked against the property
				// name of the endpoint objectName belongs to.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())))
				{
					if (getReference1Instrumentation().instanceExists(objectName)) 
					{
						device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
						
						CIMProperty<?> cpTag = objectName.getKey("Tag");
						String cvTag = (cpTag != null ? (String) cpTag.getValue() : null);

						if (null != cvTag && null != cvTag)
						{
							String[] retSysName = new String[1];
							deviceIDVals = PDEVInfoEntry.parseTag(cvTag, retSysName);
							sysName = retSysName[0];
						}
					}
				} 
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())))
				{
					if (getReference2Instrumentation().instanceExists(objectName)) 
					{
						// The extent side locates the device by SystemName and the entry by the
						// parsed DeviceID, as in assocEnumerate.
						device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						
						CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
						CIMProperty<?> cpSystemName = objectName.getKey("SystemName");
						
						String deviceID = (cpDeviceID != null ? (String) cpDeviceID.getValue() : null);
						deviceIDVals = PDEVInfoEntry.parseDeviceID(deviceID);

						sysName = (cpSystemName != null ? (String) cpSystemName.getValue() : null);

					}
				}

				// The system name from the keys must equal the resolved device's storage system
				// name before the entry is looked up.
				if ((null != deviceIDVals) && (null != sysName) && (sysName.equals(device.getStorageSystemName()))) 
				{
					PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(),
							deviceIDVals[0], deviceIDVals[1]);

					if (infoEntry != null)
					{
						// The association is built from both endpoints regenerated from the entry
						// and returned either as its path or as a filtered instance.
						CIMObjectPath opPhysicalDiskMedia = getReference1Instrumentation().generateObjectPath(objectName, infoEntry);
						CIMObjectPath opDiskExtent = getReference2Instrumentation().generateObjectPath(objectName, infoEntry);

						CIMInstance instAssoc = generateInstance(objectName, false, includeClassOrigin, propertyList, opPhysicalDiskMedia,
								opDiskExtent);

						if (isObjectPath)
						{
							iter.add(instAssoc.getObjectPath());
						}
						else
						{
							iter.add(instAssoc.filterProperties(propertyList));
						}
					}


				}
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
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			
			throw we;
		}
		
		// Placed after the try, so it runs only when no exception was raised.
		if (null != iter) { iter.done(); }
	}
}
