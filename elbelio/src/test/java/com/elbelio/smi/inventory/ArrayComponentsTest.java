package com.elbelio.smi.inventory;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The array system and its controllers, its physical package and components, its disk
 * drives, as the device stand-in's data file describes them.
 */
public class ArrayComponentsTest {
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String STORAGE_SYSTEM = "HITACHI_StorageSystem.CreationClassName=\"HITACHI_StorageSystem\",Name=\"%s\"";
	private static final String DRIVE = "HITACHI_DiskDrive.CreationClassName=\"HITACHI_DiskDrive\",DeviceID=\"%s\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"%s\"";
	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
		// the drives, and with them the DKU chassis, are cached after the array itself
		program.waitFor("EnumerateInstances HITACHI_DKUChassis", "Tag = " + SYSTEM + ".DKU-00", 60);
	}

	/** The array and its two storage processors, members of one redundancy set. */
	@Test
	public void theArrayHasTwoStorageProcessors() {
		String out = program.run("GetInstance " + String.format(STORAGE_SYSTEM, SYSTEM));
		assertTrue(out, out.contains("OperationalStatus = {2}") && out.contains("Dedicated = {3, 15, 21}"));
		out = program.run("Associators " + String.format(STORAGE_SYSTEM, SYSTEM) + " HITACHI_ComponentCS");
		assertTrue(out, out.contains("Name = " + SYSTEM + ".0\n") && out.contains("Caption = CHA-1PC"));
		assertTrue(out, out.contains("Name = " + SYSTEM + ".8\n") && out.contains("Caption = CHA-2PC") && out.contains("2 instance(s)"));
		out = program.run("Associators HITACHI_RedundancySet.InstanceID=\"" + SYSTEM + "\" HITACHI_MemberOfCollectionStorageProcessorSystem");
		assertTrue(out, out.contains("2 instance(s)"));
		out = program.run("Associators HITACHI_DKCChassis.CreationClassName=\"HITACHI_DKCChassis\",Tag=\"" + SYSTEM + ".DKC-0\" HITACHI_DKCProcessorCardInChassis");
		assertTrue(out, out.contains("Tag = " + SYSTEM + ".0\n") && out.contains("Tag = " + SYSTEM + ".8\n") && out.contains("2 instance(s)"));
	}

	/** The array's Name must match model and serial exactly, case included. */
	@Test
	public void aNameInOtherCaseIsNotFound() {
		String out = program.run("GetInstance " + String.format(STORAGE_SYSTEM, SYSTEM.toLowerCase()));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	/** The DKC and DKU chassis of the array, its product and its DKC/DKU components. */
	@Test
	public void packagesTheArrayInItsChassis() {
		String out = program.run("Associators " + String.format(STORAGE_SYSTEM, SYSTEM) + " HITACHI_StorageSystemPackageDKC");
		assertTrue(out, out.contains("Tag = " + SYSTEM + ".DKC-0") && out.contains("ChassisTypes = {17}") && out.contains("1 instance(s)"));
		out = program.run("Associators " + String.format(STORAGE_SYSTEM, SYSTEM) + " HITACHI_StorageSystemPackageDKU");
		assertTrue(out, out.contains("Tag = " + SYSTEM + ".DKU-00") && out.contains("ChassisTypes = {18}"));
		out = program.run("EnumerateInstances HITACHI_ProductPhysicalComponentDKC");
		assertTrue(out, out.contains("HITACHI_StorageProduct.InstanceID=\"410001.VSP G1000\"") && out.contains("1 instance(s)"));
		out = program.run("Associators " + String.format(STORAGE_SYSTEM, SYSTEM) + " HITACHI_StorageSystemDevicePowerSupply");
		assertTrue(out, out.contains("DeviceID = DKC Power Supply") && out.contains("DeviceID = DKU Power Supply") && out.contains("2 instance(s)"));
		for (String device : new String[] { "Battery", "Fan", "CacheMemory" }) {
			out = program.run("Associators " + String.format(STORAGE_SYSTEM, SYSTEM) + " HITACHI_StorageSystemDevice" + device);
			assertTrue(out, out.contains("OperationalStatus = {2}") && out.contains("1 instance(s)"));
		}
	}

	/** A chassis or component path not generated for the array is not found. */
	@Test
	public void unknownChassisAndComponentsAreNotFound() {
		for (String path : new String[] { "HITACHI_DKCChassis.CreationClassName=\"HITACHI_DKCChassis\",Tag=\"" + SYSTEM + ".DKC-3\"",
				"HITACHI_DKCChassis.CreationClassName=\"HITACHI_DKCChassis\",Tag=\"VSP G1000.410002.DKC-0\"",
				"HITACHI_Battery.DeviceID=\"DKU Battery\",CreationClassName=\"HITACHI_Battery\",SystemName=\"" + SYSTEM
						+ "\",SystemCreationClassName=\"HITACHI_StorageSystem\"" }) {
			String out = program.run("GetInstance " + path);
			assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		}
	}

	/** A drive added on the array in a new disk unit brings that DKU chassis with it. */
	@Test
	public void aDriveInANewDiskUnitAddsItsChassis() throws Exception {
		Files.write(program.dataFile.toPath(), ("\npdev.20.IPG=1\npdev.20.ICDEV=8\npdev.20.IRDEV=0\npdev.20.StrHDDLocation=HDD08-00\n"
				+ "pdev.20.StrHDDSerialNo=SN0800\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		String out = program.waitFor("EnumerateInstances HITACHI_DKUChassis", "Tag = " + SYSTEM + ".DKU-01", 30);
		assertTrue(out, out.contains("Tag = " + SYSTEM + ".DKU-00") && out.contains("2 instance(s)"));
		out = program.run("Associators HITACHI_DKUChassis.CreationClassName=\"HITACHI_DKUChassis\",Tag=\"" + SYSTEM + ".DKU-01\" HITACHI_PhysicalDiskDKU");
		assertTrue(out, out.contains("Tag = " + SYSTEM + ".8.0") && out.contains("SerialNumber = SN0800") && out.contains("1 instance(s)"));
	}

	/** Every drive of the data file, each with its firmware and its physical disk. */
	@Test
	public void listsTheDiskDrivesWithTheirFirmware() {
		String out = program.run("EnumerateInstances HITACHI_DiskDrive");
		assertTrue(out, out.contains("DeviceID = 0.0\n") && out.contains("DeviceID = 1.7\n"));
		String drive = String.format(DRIVE, "1.2", SYSTEM);
		out = program.run("GetInstance " + drive);
		assertTrue(out, out.contains("Location = HDD01-02") && out.contains("Caption = HDD01-02:1:2"));
		out = program.run("Associators " + drive + " HITACHI_ElementDiskFirmware");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".1.2") && out.contains("1 instance(s)"));
		out = program.run("Associators " + drive + " HITACHI_PhysicalDiskRealizesDiskDrive");
		assertTrue(out, out.contains("SerialNumber = SN0102") && out.contains("1 instance(s)"));
	}

	/** A drive path without DeviceID, with an unparsable one, of no drive, or of another array is not found. */
	@Test
	public void malformedDrivePathsAreNotFound() {
		for (String path : new String[] { String.format(DRIVE, "x", SYSTEM), String.format(DRIVE, "9.9", SYSTEM), String.format(DRIVE, "1.2", "VSP G1000.410002"),
				String.format(DRIVE, "1.2", SYSTEM).replace("DeviceID=\"1.2\",", "") }) {
			String out = program.run("GetInstance " + path);
			assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		}
	}
}
