/*
 * Publishes physical disk media records as CIM instances or object paths, one for each disk entry
 * read from the managed storage devices. enumerate resolves devices from the request path,
 * collects each device's entries and sends every entry either to a reference collector, to the
 * iterator as a path, or to the iterator as a full instance. generateInstance starts from
 * generateObjectPath, so the key properties of a path and of an instance for the same entry agree.
 * getInstance works the other way: it parses the Tag key back into a system name and two device
 * numbers, checks the name against the resolved device and looks up that one entry.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class PhysicalDiskMediaInstrumentation extends BaseInstrumentation
	{

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
					throws WBEMException
		{
			try
			{
				// When expectedValues is supplied the block below requires this list to hold
				// exactly one device.
				List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues);
				// -1 means no filter on that device number; both stay -1 when expectedValues is
				// null or lacks the key, and are passed on unchanged to getPDEVInfoEntry.
				int expCDevNum = -1;
				int expRDevNum = -1;
				
				if (null != expectedValues)
				{
					// A targeted request is ambiguous with zero or several devices; the
					// WBEMException thrown here is caught below and recorded on the iterator
					// rather than propagated.
					if (1 != devices.size())
					{
						throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
					}
					
					// Values under these keys must be Integer; anything else raises
					// ClassCastException, which the Throwable catch turns into CIM_ERR_FAILED.
					Integer iCDevNum = (Integer) expectedValues.get("CDevNum");
					if (null != iCDevNum)
					{
						expCDevNum = iCDevNum.intValue();
					}
					
					Integer iRDevNum = (Integer) expectedValues.get("RDevNum");
					if (null != iRDevNum)
					{
						expRDevNum = iRDevNum.intValue();
					}
				}

				PDEVInfoEntry pdev = null;
				
				for (RMIObjectMapping device : devices)
				{
					// A fresh collector per device, so each device's entries are drained before
					// the next device is queried.
					CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
					
					PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, expCDevNum, expRDevNum);
					
					LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
					callback = null;
					
					// poll removes each entry as it is handled; the loop ends when the list is
					// empty.
					while (null != (pdev = pdevs.poll()))
					{
						// Reference collection wins over isObjectPath: with refInfo set, the path
						// goes to refInfo together with the iterator and nothing is added here.
						if (null != refInfo)
						{
							CIMObjectPath retOP = generateObjectPath(op, pdev);
							refInfo.addReference(iter, retOP);
							continue;
						}
						
						if (isObjectPath)
							{
							CIMObjectPath retOP = generateObjectPath(op, pdev);
							iter.add(retOP);
							continue;
							}	
						
						iter.add(generateInstance(op, localOnly, includeClassOrigin, propertyList, pdev));
					}
				} 
			}
			catch (WBEMException we)
			{
				// Errors are reported through the iterator, not thrown; closing it first makes the
				// finally block skip done().
				iter.setException(we);
				iter.close();
				return;
			}
			catch (Throwable th)
			{
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: " + th, null, th);
				iter.setException(we);
				iter.close();
				return;
			}
			finally
			{
				// Only a still-open iterator is marked done, so a failed run keeps its closed
				// state and stored exception.
				if (iter != null && !iter.isClosed())
				{
					iter.done();
				}
			}
		}

	/**
	 * generateObjectPath runs first and validates that o[0] is a PDEVInfoEntry, so a wrong
	 * argument fails before the cast below.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propList,
			Object... o) throws Exception
		{
		CIMObjectPath retOP = this.generateObjectPath(op, o);

		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		String deviceID = entry.getDeviceID();
		String model = entry.getHddKind();
		
		// keys[0] and keys[1] are CreationClassName and Tag, in the order generateObjectPath
		// builds them.
		CIMProperty<?>[] keys   = retOP.getKeys();
		
		int mediaType = 29;
		// Only Capacity, Model, VendorEquipmentType and the four name-like properties (Name,
		// Caption, Description, ElementName, all the device ID) come from the entry; every other
		// value is a fixed constant shared by all disks.
		CIMProperty<?>[] retProps =
			{
				keys[0], // CreationClassName
				keys[1], // Tag
				new CIMProperty<UnsignedInteger64>("Capacity", CIMDataType.UINT64_T, new UnsignedInteger64(entry.getHDDCapaInBytes()), false),
				new CIMProperty<UnsignedInteger16>("MediaType", CIMDataType.UINT16_T, new UnsignedInteger16(mediaType), false),
				new CIMProperty<String>("MediaDescription", CIMDataType.STRING_T, "Hard Disk", false),
				new CIMProperty<UnsignedInteger64>("MaxMounts", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<UnsignedInteger64>("MountCount", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<UnsignedInteger64>("TotalMountTime", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
				new CIMProperty<String>("Model", CIMDataType.STRING_T, model, false),
				new CIMProperty<Boolean>("PoweredOn", CIMDataType.BOOLEAN_T, true, false),
				new CIMProperty<String>("VendorEquipmentType", CIMDataType.STRING_T, model, false),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
					{
						ProviderConstants.UINT16_TWO
					}, false),
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]
					{ ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)
					}, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<UnsignedInteger16>("RemovalConditions", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, deviceID, false)
			};
		
		CIMInstance instance = new CIMInstance(retOP, retProps);
		// Filtering runs after the full property set is built, so propList only narrows what is
		// returned.
		instance = instance.filterProperties(propList);
		
		return instance;
		}

	/**
	 * Tag is the storage system name of the device mapped from the entry's serial number, a dot,
	 * then the device ID; for system S1 and device ID D7 it is S1.D7, the form parseTag reads
	 * back.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
		{
		ProviderLibs.validateVARArgs(new Class[]
			{ PDEVInfoEntry.class
			}, o, "HITACHI_PhysicalDiskMedia");

		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		String tag = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName() + "."
				+ entry.getDeviceID();
		
		CIMProperty<?>[] keys = new CIMProperty<?>[]
			{
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_PhysicalDiskMedia", true),
				new CIMProperty<String>("Tag", CIMDataType.STRING_T, tag, true)
			};
		
		// Scheme, host, port, namespace and schema name are copied from the request path, so
		// results stay in the caller's namespace.
		return new CIMObjectPath(op.getScheme(), op.getHost(),
				op.getPort(), op.getNamespace(),
				"HITACHI_PhysicalDiskMedia", keys, op.getXmlSchemaName());
		}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException
		{
		try
		{
			// The device is resolved from the Tag key before the key is checked; failures there
			// become CIM_ERR_FAILED unless already a WBEMException.
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
			
			CIMProperty<?> cpCCN = op.getKey("CreationClassName");
			String cvCCN = (cpCCN != null ? (String) cpCCN.getValue() : null);

			if ("HITACHI_PhysicalDiskMedia".equals(cvCCN))
			{
				CIMProperty<?> cpTag = op.getKey("Tag");
				String cpvTag = (cpTag != null ? (String) cpTag.getValue() : null);

				if (null != cpvTag)
				{
					// One-element array used as an out-parameter: parseTag returns the two device
					// numbers and writes the system name into sysName[0]; a null return means the
					// tag did not parse.
					String[] sysName = new String[1];
					int[] deviceIDValues = PDEVInfoEntry.parseTag(cpvTag, sysName);
					
					if (null != deviceIDValues)
					{
						String ssName = device.getStorageSystemName();
						
						// The tag must name the same system the device resolves to; otherwise
						// control falls through to NOT_FOUND.
						if ((null != ssName) && (ssName.equals(sysName[0])))
						{
							PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(),
									deviceIDValues[0], deviceIDValues[1]);
							
							return generateInstance(
									op, localOnly, includeClassOrigin, propertyList, infoEntry);
						}
					}
				}
			}
			
			// Reached on any mismatch: wrong class name, missing or unparseable Tag, or a
			// different system.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, (op != null) ? op.toString() : null);
		}
		catch (WBEMException we) { throw we; }
		catch (Throwable th) { throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th); }
		}
	};
