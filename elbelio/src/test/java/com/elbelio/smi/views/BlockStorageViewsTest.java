package com.elbelio.smi.views;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.BeforeClass;
import org.junit.Test;

/** Block storage views of the volumes and disk drives. */
public class BlockStorageViewsTest {
	private static final String NS = "root/hitachi/smis:";
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String VIEW = NS + "HITACHI_VolumeView.SPInstanceID=\"" + SYSTEM + ".1.0\",SVSystemCreationClassName=\"HITACHI_StorageSystem\","
			+ "SVDeviceID=\"2\",SVCreationClassName=\"%s\",SVSystemName=\"" + SYSTEM + "\"";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	/** One view per volume of the array groups, joining the volume (and its size), its pool and its setting. */
	@Test
	public void viewsTheVolumes() {
		String out = program.run("EnumerateInstances HITACHI_VolumeView");
		assertTrue(out, out.contains("SVDeviceID = 0\n") && out.contains("SVDeviceID = 16\n"));
		assertTrue(out, out.contains("SPPoolID = StoragePool:" + SYSTEM + ".1-1") && out.contains("SSInstanceID = " + SYSTEM + ".2\n"));
		out = program.run("Associators " + NS + "HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\",SystemCreationClassName="
				+ "\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\",DeviceID=\"2\" HITACHI_StorageVolumeVolumeView");
		assertTrue(out, out.contains("SVDeviceID = 2\n") && out.contains("1 instance(s)"));
		assertTrue(out, out.contains("SVNumberOfBlocks = 10485760\n") && out.contains("SVConsumableBlocks = 10485760\n"));
	}

	/** One view per disk drive, reached from the drive. */
	@Test
	public void viewsTheDiskDrives() {
		String out = program.run("Associators " + NS + "HITACHI_DiskDrive.CreationClassName=\"HITACHI_DiskDrive\",SystemCreationClassName="
				+ "\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\",DeviceID=\"1.3\" HITACHI_DiskDriveDiskDriveView");
		assertTrue(out, out.contains("DDDeviceID = 1.3\n") && out.contains("1 instance(s)"));
		out = program.run("GetInstance " + NS + "HITACHI_DiskDriveView.DDSystemCreationClassName=\"HITACHI_StorageSystem\",DDSystemName=\""
				+ SYSTEM + "\",DDCreationClassName=\"HITACHI_DiskDrive\",DDDeviceID=\"9.9\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	/** A view path whose keys name the volume through another class is not found. */
	@Test
	public void aViewWithOtherKeysIsNotFound() {
		assertTrue(program.run("GetInstance " + String.format(VIEW, "HITACHI_StorageVolume")).contains("SVDeviceID = 2\n"));
		String out = program.run("GetInstance " + String.format(VIEW, "HITACHI_LDEVExtent"));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}
}
