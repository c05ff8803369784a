package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.PDEVInfoEntry;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * Associates a physical disk (Antecedent) with the disk drive it realizes (Dependent). The disk's
 * Tag is "<storage system name>.<cdev>.<rdev>", the drive's DeviceID is "<cdev>.<rdev>".
 */
public class PhysicalDiskRealizesDiskDriveInstrumentation extends BaseAssocInstrumentation
{
	protected PhysicalDiskRealizesDiskDriveInstrumentation()
	{
		super("HITACHI_PhysicalDiskRealizesDiskDrive",
		"HITACHI_PhysicalDisk",
		"Antecedent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.PhysicalDiskInstrumentation"),
		"HITACHI_DiskDrive",
		"Dependent",
		BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveInstrumentation"));
	}

	/**
	 * The drive of the disk: the system name and device numbers of the disk's Tag.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opDisk)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String[] sysName = new String[1];
		int[] devNums = PDEVInfoEntry.parseTag(getKeyValue(opDisk, "Tag"), sysName);
		if (null != devNums && null != sysName[0]) {
			hTable.put("SystemName", sysName[0]);
			hTable.put("CDevNum", Integer.valueOf(devNums[0]));
			hTable.put("RDevNum", Integer.valueOf(devNums[1]));
		}
		return hTable;
	}

	/**
	 * The disk of the drive: the drive's SystemName and the device numbers of its DeviceID.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opDrive)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		String sysName = getKeyValue(opDrive, "SystemName");
		int[] devNums = PDEVInfoEntry.parseDeviceID(getKeyValue(opDrive, "DeviceID"));
		if (null != devNums && null != sysName) {
			hTable.put("SystemName", sysName);
			hTable.put("CDevNum", Integer.valueOf(devNums[0]));
			hTable.put("RDevNum", Integer.valueOf(devNums[1]));
		}
		return hTable;
	}

	/**
	 * The value of a key of the path, or null if the path or the key is missing.
	 */
	private static String getKeyValue(CIMObjectPath op, String keyName)
	{
		CIMProperty<?> key = (null != op) ? op.getKey(keyName) : null;
		return (null != key) ? (String) key.getValue() : null;
	}
}
