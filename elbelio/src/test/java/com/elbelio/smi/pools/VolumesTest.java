/*
 * Checks how the running program links volumes to pools and to the chain below them: volume,
 * composite extent, LDEV extent, array group, disk extent and drive. path builds an object path
 * from a class name and a DeviceID, and leads asserts that an association from one object names
 * the expected object of the target class. Each link is tried from both ends. The last test shows
 * that paths with a wrong or missing key are not found, while the exact path is.
 */
package com.elbelio.smi.pools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.util.regex.Pattern;

import org.junit.Test;

/** Volumes and the extents, array groups and pools they come from. */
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
		// The closing quote in each match keeps DeviceID 1 from matching 16, so volume 16 must
		// come only from pool 1.16.
		assertFalse(out, out.contains("DeviceID=\"16\""));
		out = p.run("Associators HITACHI_StoragePool.InstanceID=\"VSP G1000.410001.1.16\" HITACHI_AllocatedFromStoragePool");
		assertTrue(out, out.contains("DeviceID=\"16\"") && !out.contains("DeviceID=\"1\""));
	}

	/** Volume 1 (pool 1.0) and volume 16 (pool 1.16): each step leads to the next and back. */
	@Test
	public void aVolumeLeadsToItsExtentArrayGroupAndDrives() throws Exception {
		RunningProgram p = RunningProgram.get();
		// Each row is volume, array group and disk: volume 16 must lead to array group 1.16 and to
		// disk extent and drive 1.5.
		for (String[] v : new String[][] { { "1", "1.0", "0.2" }, { "16", "1.16", "1.5" } }) {
			String out = p.run("GetInstance " + path("CompositeLDEVExtent", v[0]));
			assertTrue(out, out.contains("ElementName = CompositeLDEVExtent:" + v[0]));
			String[][] links = { { "StorageVolume", v[0], "StorageVolumeBasedOnCompositeLDEVExtent", "CompositeLDEVExtent", v[0] },
					{ "CompositeLDEVExtent", v[0], "CompositeLDEVExtentBasedOnLDEVExtent", "LDEVExtent", v[0] },
					{ "LDEVExtent", v[0], "LDEVExtentBasedOnArrayGroup", "ArrayGroup", v[1] },
					{ "ArrayGroup", v[1], "ArrayGroupBasedOnDiskExtent", "DiskExtent", v[2] },
					{ "DiskExtent", v[2], "DiskMediaPresent", "DiskDrive", v[2] },
					{ "StorageVolume", v[0], "StorageVolumeArrayGroup", "ArrayGroup", v[1] },
					{ "StorageVolume", v[0], "StorageVolumeDiskDrive", "DiskDrive", v[2] } };
			for (String[] l : links) {
				leads(p, l[0], l[1], l[2], l[3], l[4]);
				// The second call swaps the ends, so each association must resolve from either
				// side.
				leads(p, l[3], l[4], l[2], l[0], l[1]);
			}
		}
	}

	private static void leads(RunningProgram p, String from, String fromID, String assoc, String to, String toID) {
		String out = p.run("Associators " + path(from, fromID) + " HITACHI_" + assoc);
		// DOTALL lets the match span the whole output, the character class that excludes newline
		// keeps the class and the DeviceID on one line, and Pattern.quote stops the dot in an id
		// such as 1.0 from matching any character.
		assertTrue(out, out.matches("(?s).*HITACHI_" + to + "\\.[^\n]*DeviceID=\"" + Pattern.quote(toID) + "\".*"));
	}

	private static String path(String cls, String id) {
		// Keys are in the order CreationClassName, SystemCreationClassName, SystemName, DeviceID,
		// unlike VOLUME_0_01, which puts DeviceID second.
		return "HITACHI_" + cls + ".CreationClassName=\"HITACHI_" + cls + "\",SystemCreationClassName=\"HITACHI_StorageSystem\","
				+ "SystemName=\"VSP G1000.410001\",DeviceID=\"" + id + "\"";
	}

	@Test
	public void unknownOrIncompleteVolumePathIsNotFound() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("GetInstance " + VOLUME_0_01.replace("DeviceID=\"1\"", "DeviceID=\"999\""));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		// Removing the DeviceID key and its comma leaves a path with one key missing.
		out = p.run("GetInstance " + VOLUME_0_01.replace("DeviceID=\"1\",", ""));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		// The unchanged path still resolves, so the two failures come from the edits alone.
		out = p.run("GetInstance " + VOLUME_0_01);
		assertTrue(out, out.contains("NumberOfBlocks = 20971520"));
	}
}
