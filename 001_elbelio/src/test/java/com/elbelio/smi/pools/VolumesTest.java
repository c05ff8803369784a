package com.elbelio.smi.pools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/** J14: volumes and the extents, array groups and pools they come from. */
public class VolumesTest {
	private static final String VOLUME_0_01 = "HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\",DeviceID=\"1\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"VSP G1000.410001\"";

	@Test
	public void volumesAreAllocatedFromThePoolOfTheirArrayGroup() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("EnumerateInstances HITACHI_StorageVolume");
		assertTrue(out, out.contains("ElementName = boot-vol") && out.contains("ElementName = data-vol"));
		out = p.run("Associators HITACHI_StoragePool.InstanceID=\"VSP G1000.410001.1.0\" HITACHI_AllocatedFromStoragePool");
		for (String ldev : new String[] { "0", "1", "2", "3" }) {
			assertTrue(out, out.contains("DeviceID=\"" + ldev + "\""));
		}
		assertFalse(out, out.contains("DeviceID=\"16\""));
		out = p.run("Associators HITACHI_StoragePool.InstanceID=\"VSP G1000.410001.1.16\" HITACHI_AllocatedFromStoragePool");
		assertTrue(out, out.contains("DeviceID=\"16\"") && !out.contains("DeviceID=\"1\""));
	}

	@Test
	public void aVolumeLeadsToItsExtentArrayGroupAndDrives() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("Associators " + VOLUME_0_01 + " HITACHI_StorageVolumeBasedOnCompositeLDEVExtent");
		assertTrue(out, out.contains("HITACHI_CompositeLDEVExtent.") && out.contains("1 instance(s)"));
		out = p.run("Associators " + VOLUME_0_01 + " HITACHI_StorageVolumeArrayGroup");
		assertTrue(out, out.contains("HITACHI_ArrayGroup.") && out.contains("DeviceID=\"1.0\""));
		out = p.run("Associators " + VOLUME_0_01 + " HITACHI_StorageVolumeDiskDrive");
		assertTrue(out, out.contains("4 instance(s)"));
	}

	@Test
	public void unknownOrIncompleteVolumePathIsNotFound() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("GetInstance " + VOLUME_0_01.replace("DeviceID=\"1\"", "DeviceID=\"999\""));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = p.run("GetInstance " + VOLUME_0_01.replace("DeviceID=\"1\",", ""));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = p.run("GetInstance " + VOLUME_0_01);
		assertTrue(out, out.contains("NumberOfBlocks = 20971520"));
	}
}
