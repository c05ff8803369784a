/*
 * Serves the association between disk drives and storage volumes, pairing a drive with a volume
 * when their Fb4 and Pg values match. Lookups go through the RMI object of the managed device
 * found from a path's SystemName key. A drive path's DeviceID is parsed into two numbers to find
 * its PDEVInfoEntry, whose Fb4 and Pg select the matching DeviceNumber entries (the volumes). A
 * volume's DeviceNumber is matched back to every PDEVInfoEntry with the same pair. The enumerating
 * methods push results into a CustomCloseableIterator and finish it with done(), or with
 * setException() and close() on error.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class StorageVolumeDiskDriveInstrumentation
	extends BaseAssocInstrumentation
{
	/**
	 * Passes two triples of class name, key property name and instrumentation. The first
	 * (HITACHI_DiskDrive, Antecedent) is what getReference1* returns below and the second
	 * (HITACHI_StorageVolume, Dependent) is what getReference2* returns.
	 */
	protected StorageVolumeDiskDriveInstrumentation()
	{
		super("HITACHI_StorageVolumeDiskDrive", "HITACHI_DiskDrive", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation"), "HITACHI_StorageVolume", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
		
	}
	
	/**
	 * Returns the objects on the far side of the association from objectName: volumes for a drive,
	 * drives for a volume. They are returned as paths or full instances depending on isObjectPath.
	 * A null role or resultRole matches either side. Any other association name, a side mismatch
	 * or an unknown object leaves iter empty but still marks it done.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
		throws WBEMException
	{
		try
		{
			if (null != assocName && "HITACHI_StorageVolumeDiskDrive".equalsIgnoreCase(assocName.getObjectName()))
			{
				// The device is chosen by the SystemName key of the given path and supplies the
				// RMI object used for every lookup below.
				RMIObjectMapping		device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())) && getReference1Instrumentation().instanceExists(objectName))
				{
					CIMProperty<?>			deDeviceID = objectName.getKey("DeviceID");
					if (null != deDeviceID)
					{
						// A DeviceID that does not parse to a value leaves the result empty;
						// otherwise its two numbers select the PDEVInfoEntry on this device.
						int[]				deviceIDValues = PDEVInfoEntry.parseDeviceID((String)deDeviceID.getValue());
						if (null != deviceIDValues)
						{
							PDEVInfoEntry		entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
							// An entry whose Fb4 or Pg is -1 yields no volumes, so such drives
							// never appear in this association.
							if (null != entry && -1 != entry.getFb4() && -1 != entry.getPg())
							{
								CommonClassAsList<DeviceNumber>		callback = new CommonClassAsList<DeviceNumber>();
								// Asks only for DeviceNumber entries with this drive's Fb4 and Pg;
								// the result is collected through the list callback and drained
								// with poll().
								DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, false, null, entry.getFb4(), entry.getPg(), -1);
								LinkedList<DeviceNumber>			dns = callback.getReturnValue();
								callback = null;
								DeviceNumber					  dn;
								// Copies the caller's path field by field, and the copy is handed
								// to the volume instrumentation as the base for each generated
								// volume.
								CIMObjectPath						  newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
	
								while (null != (dn = dns.poll()))
								{
									if (isObjectPath)
									{
										iter.add(getReference2Instrumentation().generateObjectPath(newOP, dn));
									}
									else
									{
										iter.add(getReference2Instrumentation().generateInstance(newOP, false, includeClassOrigin, propertyList, dn));
									}
								}
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))&& getReference2Instrumentation().instanceExists(objectName))
				{
					// A volume path without a DeviceID key gives null here and an empty result.
					String				   cpvDeviceID = (null != objectName.getKey("DeviceID"))?(String)objectName.getKey("DeviceID").getValue():null;
						
					if (null != cpvDeviceID)
					{
						DeviceNumber		  dn = DeviceNumber.find(cpvDeviceID, device.getRMIObject());
						if (null != dn)
						{
							CommonClassAsList<PDEVInfoEntry>  callback = new CommonClassAsList<PDEVInfoEntry>();
							// Lists PDEVInfoEntry records with -1 for both numeric arguments, and
							// the loop then keeps only those whose Fb4 and Pg equal the volume's,
							// so one volume can yield several drives.
							PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
							LinkedList<PDEVInfoEntry>		  pdevs = callback.getReturnValue();
							callback = null;
							PDEVInfoEntry						pdev;
							CIMObjectPath						newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
	
							while (null != (pdev = pdevs.poll()))
							{
								if (dn.getFb4() == pdev.getFb4() && dn.getPg() == pdev.getPg())
								{
									if (isObjectPath)
									{
										iter.add(getReference1Instrumentation().generateObjectPath(newOP, pdev));
									}
									else
									{
										iter.add(getReference1Instrumentation().generateInstance(newOP, false, includeClassOrigin, propertyList, pdev));
									}
								}
							}
						}
					}
				}						
			}
			if (null != iter)
			{
				iter.done();
			}
		}
		catch (WBEMException we)
		{
			// The iterator is closed with the error attached before the exception is rethrown, so
			// a consumer reading it sees the failure as well as the caller.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Any other failure, including a runtime exception from the lookups, is wrapped as
			// CIM_ERR_FAILED with the original as cause.
			WBEMException			we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter)
		{
			iter.done();
		}
	}
	
	/**
	 * Builds every association by taking each PDEVInfoEntry of each mapped device and running
	 * assocEnumerate from its drive path into a private iterator. Each volume path it yields is
	 * then paired with that drive. With -1 for both arguments, assocEnumerate decides which drives
	 * contribute, and drives whose Fb4 or Pg is -1 contribute nothing.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
		throws WBEMException
	{
		try
		{
			Collection<RMIObjectMapping>	devices = RMIObjectMapping.getAllRMIObjectMappings();
			
			for (RMIObjectMapping device: devices)
			{
				CommonClassAsList<PDEVInfoEntry>	callback = new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
				LinkedList<PDEVInfoEntry>	pdevs = callback.getReturnValue();
				callback = null;

				PDEVInfoEntry				pdev;

				// for every disk drive, collect the storage volumes associated with it
				while (null != (pdev = pdevs.poll()))
				{
					// The drive path is built from op, the path the caller asked to enumerate, so
					// its namespace and host are those of the request.
					CIMObjectPath				opDiskExtent = getReference1Instrumentation().generateObjectPath(op, pdev);
					CIMObjectPath						 assocName = new CIMObjectPath("HITACHI_StorageVolumeDiskDrive");
					CustomCloseableIterator<CIMObjectPath> objs = new CustomCloseableIterator<CIMObjectPath>();
					// Requests paths only (isObjectPath true) and no role filter; assocEnumerate
					// marks objs done before returning, so the following loop reads a finished
					// list.
					assocEnumerate(objs, assocName, opDiskExtent, null, null, null, true, null, null, null, true, true);
			
					while (objs.hasNext())
					{
						CIMObjectPath	opSP = objs.next();
			
						if (isObjectPath)
						{
							iter.add(generateObjectPath(op, opDiskExtent, opSP));
						}
						else
						{
							iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, opDiskExtent, opSP));
						}
					}
				}
			}
		}
		catch (WBEMException we)
		{
			// Errors, including those rethrown by the inner assocEnumerate, are reported only
			// through iter: it is closed with the exception and the method returns normally
			// instead of throwing.
			iter.setException(we);
			iter.close();
			return;
		}
		catch (Throwable we)
		{
			WBEMException exception =
			new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + we, null, we);
			iter.setException(exception);
			iter.close();
			return;
		}
		finally
		{
			// Runs on success and after the catch blocks, but only finishes an iterator that is
			// neither done nor closed, so an error already recorded is not overwritten by done().
			if (iter != null && !iter.isDone() && !iter.isClosed())
				iter.done();
		}
	}

	/**
	 * Confirms one association by reading the drive and volume paths from the Antecedent and
	 * Dependent keys, checking both exist, and recomputing the drive's volumes to see if the named
	 * one is among them. Every case that does not reach a match ends in CIM_ERR_NOT_FOUND rather
	 * than returning null.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
		throws WBEMException
	{
		try
		{
			String	  svPropName = getReference2PropertyName();
			CIMObjectPath		opStorVol = (null != op.getKey(svPropName))?(CIMObjectPath)op.getKey(svPropName).getValue():null;

			String	  dePropName = getReference1PropertyName();
			CIMObjectPath		opDiskExtent = (null != op.getKey(dePropName))?(CIMObjectPath)op.getKey(dePropName).getValue():null;
			
			if (null != opStorVol && null != opDiskExtent && getReference1Instrumentation().instanceExists(opDiskExtent) && getReference2Instrumentation().instanceExists(opStorVol))
			{
				// The device comes from the volume's SystemName, and the drive's SystemName must
				// equal that device's storage system name. A pair spanning two systems therefore
				// is not found.
				RMIObjectMapping		 device = ProviderLibs.getManagedDeviceFromObjectPath(opStorVol, "SystemName");
				String		  deDeviceID = (null != opDiskExtent.getKey("DeviceID"))?(String)opDiskExtent.getKey("DeviceID").getValue():null;
				String		  deSystemName = (null != opDiskExtent.getKey("SystemName") && null != opDiskExtent.getKey("SystemName").getValue())?(String)opDiskExtent.getKey("SystemName").getValue():null;
				String		  svDeviceID = (null != opStorVol.getKey("DeviceID"))?(String)opStorVol.getKey("DeviceID").getValue():null;

				if (null != deDeviceID && null != svDeviceID && null != deSystemName && deSystemName.equals(device.getStorageSystemName()))
				{
					int[]		deviceIDValues = PDEVInfoEntry.parseDeviceID(deDeviceID);
					if (null != deviceIDValues)
					{
						PDEVInfoEntry		entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);

						if (null != entry)
						{
							CommonClassAsList<DeviceNumber>		callback = new CommonClassAsList<DeviceNumber>();
							DeviceNumber.getDNs(device.getRMIObject(), callback, true, false, null, entry.getFb4(), entry.getPg(), -1);
							LinkedList<DeviceNumber>			dns = callback.getReturnValue();
							callback = null;
							DeviceNumber				   dn;
							CIMInstance								inst = null;

							while (null != (dn = dns.poll()))
							{
								// Volume DeviceIDs are compared with the string form of each
								// DeviceNumber, ignoring case; the first match builds the instance
								// and stops the scan.
								String		dnVal = dn.getDNAsString();
								if (svDeviceID.equalsIgnoreCase(dnVal))
								{
									inst = generateInstance(op, localOnly, includeClassOrigin, propertyList, opDiskExtent, opStorVol);
									break;
								}
							}
							if (null != inst)
							{
								return inst;
							}
						}
					}
				}
			}
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/**
	 * Works like assocEnumerate but returns association objects linking objectName to each related
	 * object instead of the related objects themselves; only role is checked because there is no
	 * far-side role.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
		throws WBEMException
	{
		
		try
		{
			if (null != assocName && "HITACHI_StorageVolumeDiskDrive".equalsIgnoreCase(assocName.getObjectName()))
			{
				RMIObjectMapping	device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && getReference1Instrumentation().instanceExists(objectName))
				{
					CIMProperty<?>		   deDeviceID = objectName.getKey("DeviceID");
					if (null != deDeviceID)
					{
						int[]				deviceIDValues = PDEVInfoEntry.parseDeviceID((String)deDeviceID.getValue());
						if (null != deviceIDValues)
						{
							PDEVInfoEntry		entry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);
							if (null != entry)
							{
								CommonClassAsList<DeviceNumber>		callback = new CommonClassAsList<DeviceNumber>();
								DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, false, null, entry.getFb4(), entry.getPg(), -1);
								LinkedList<DeviceNumber>			dns = callback.getReturnValue();
								callback = null;
								DeviceNumber					  dn;
								CIMObjectPath						  newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

								while (null != (dn = dns.poll()))
								{
									// The volume path is always generated, even when full
									// instances are requested, because the association instance
									// references it by path.
									CIMObjectPath		 opSV = getReference2Instrumentation().generateObjectPath(newOP, dn);

									if (isObjectPath)
									{
										// The drive comes first and the volume second, matching
										// the Antecedent and Dependent order used by enumerate and
										// getInstance.
										iter.add(generateObjectPath(assocName, newOP, opSV));
									}
									else
									{
										iter.add(generateInstance(assocName, false, includeClassOrigin, propertyList, newOP, opSV));
									}
								}
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation().instanceExists(objectName))
				{
					String			cpvDeviceID = (String)objectName.getKey("DeviceID").getValue();
					DeviceNumber		dn = DeviceNumber.find(cpvDeviceID, device.getRMIObject());
					if (null != dn)
					{
						CommonClassAsList<PDEVInfoEntry>  callback = new CommonClassAsList<PDEVInfoEntry>();
						PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1);
						LinkedList<PDEVInfoEntry>		  pdevs = callback.getReturnValue();
						callback = null;
						PDEVInfoEntry						pdev;
						CIMObjectPath						newOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

						while (null != (pdev = pdevs.poll()))
						{
							if (dn.getFb4() == pdev.getFb4() && dn.getPg() == pdev.getPg())
							{
								// The drive path is built from the incoming volume path, while
								// newOP, the copy of that volume path, fills the volume side of
								// the association.
								CIMObjectPath		 opDiskExtent = getReference1Instrumentation().generateObjectPath(objectName, pdev);

								if (isObjectPath)
								{
									iter.add(generateObjectPath(assocName, opDiskExtent, newOP));
								}
								else
								{
									iter.add(generateInstance(assocName, false, includeClassOrigin, propertyList, opDiskExtent, newOP));
								}
							}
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
			WBEMException	we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			// Finishes the iterator after success or after an error path has closed it; the
			// isClosed check keeps done() from running on an iterator that already holds an
			// exception.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}
}
