/*
 * Starts a program that manages two arrays, then checks that association instances cover both
 * arrays and that no single association joins one array's element to the other's. A second test
 * edits the first array's data file and checks that a volume keeps its own array's SSID, even
 * after volume-creation jobs on either array. Each test gets its program from
 * RunningProgram.getTwoArrays(), and the jobs are followed through VolumeJobsTest's completed and
 * value helpers.
 */
package com.elbelio.smi.inventory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elbelio.smi.jobs.VolumeJobsTest.completed;
import static com.elbelio.smi.jobs.VolumeJobsTest.value;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The program managing two arrays: each array's elements are listed, and each is joined only to its own. */
public class TwoArraysTest {
	/**
	 * Both serials appear inside object paths in the command output, so a plain substring test
	 * shows which array a line belongs to.
	 */
	private static final String FIRST = "VSP G1000.410001";
	private static final String SECOND = "VSP G1000.410002";

	@Test
	public void associationsListBothArraysAndJoinEachOnlyToItsOwn() throws Exception {
		RunningProgram p = RunningProgram.getTwoArrays();
		// Each name gets the HITACHI_ prefix to form the association class that is enumerated.
		for (String association : new String[] { "ElementViewCapabilities", "HostedStoragePool", "HostedThinProvisioningPool",
				"HostedSnapshotPool", "MemberOfCollectionStorageProcessorSystem", "StorageSystemComponentTierDomain",
				"StorageSystemDeviceDiskDrive", "StorageSystemDeviceLDEVExtent", "StorageSystemDeviceViewVolumeView",
				"StorageSystemPackageDKU", "MemberOfStatisticsCollectionStorageVolume", "ElementConfigurationCapabilitiesPrimordialPool",
				"ElementCapabilitiesBlockStatistics", "ElementCapabilitiesImportedStoragePoolPrimordial", "ElementCapabilitiesStoragePool",
				"ElementConfigurationCapabilitiesConcretePool", "ImportingSCSIPCForFCPort", "ProductPhysicalComponentDKC",
				"SAPAvailableForComputerSystem", "SCSIProtocolEndpointAvailableForImportingProtocolController" }) {
			String out = p.run("EnumerateInstances HITACHI_" + association);
			// Both serials must appear somewhere in the output, or the association would be
			// listing only one array's elements.
			assertTrue(association + ": " + out, out.contains(FIRST) && out.contains(SECOND));
			for (String line : out.split("\n")) {
				// No single output line may name both serials, since such a line would show one
				// instance tied to both arrays.
				assertFalse(association + ": " + line, line.contains(FIRST) && line.contains(SECOND));
			}
		}
	}

	@Test
	public void volumeShowsTheSSIDOfItsOwnArray() throws Exception {
		RunningProgram p = RunningProgram.getTwoArrays();
		// on the first array CU 0 gets SSID 9 (the second keeps 4) and 0:32 becomes a mainframe volume, which shows its SSID
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		// The file is rewritten rather than appended to because an existing value is replaced; the
		// leading newline keeps the added key on its own line.
		Files.write(p.dataFile.toPath(), (data.replace("ssid.1.ISSID=0x0004", "ssid.1.ISSID=0x0009") + "\nldev.8.ByVolumeFlag=1\n")
				.getBytes(StandardCharsets.UTF_8));
		String volume = "GetInstance HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\",SystemCreationClassName="
				+ "\"HITACHI_StorageSystem\",SystemName=\"" + FIRST + "\",DeviceID=\"32\"";
		// The program picks up the file change on its own, so the read is repeated for up to 60
		// seconds until the CUImage line appears.
		String out = p.waitFor(volume, "CUImage = 0", 60);
		assertTrue(out, out.contains("CUImage = 0"));
		// creating a volume reads the SSIDs of its array afresh: the first array's, then the second's
		for (String array : new String[] { FIRST, SECOND }) {
			// Creates a 10 GiB (10 × 2^30 = 10737418240 bytes) normal volume in the pool
			// "<array>.1.0" of the array being looped over; 4096 means a job was started.
			out = p.run("InvokeMethod HITACHI_StorageConfigurationService.CreationClassName=\"HITACHI_StorageConfigurationService\","
					+ "SystemCreationClassName=\"HITACHI_StorageSystem\",Name=\"StorageConfigurationService\",SystemName=\"" + array
					+ "\" CreateOrModifyElementFromStoragePool ElementType:uint16=2 Size:uint64=10737418240"
					+ " InPool:ref=\"HITACHI_StoragePool.InstanceID=\\\"" + array + ".1.0\\\"\"");
			assertTrue(out, out.contains("ReturnValue = 4096"));
			completed(p, value(out, "Job"));
			out = p.run(volume);
			// Volume 32 of the first array must still show SSID 9 after each array's creation, so
			// re-reading the second array's SSIDs (which keep 4) did not overwrite it.
			assertTrue(array + ": " + out, out.contains("SubsystemID = 9"));
		}
	}
}
