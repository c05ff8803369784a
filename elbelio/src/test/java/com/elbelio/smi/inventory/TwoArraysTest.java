package com.elbelio.smi.inventory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/** The program managing two arrays: each array's elements are listed, and each is joined only to its own. */
public class TwoArraysTest {
	private static final String FIRST = "VSP G1000.410001";
	private static final String SECOND = "VSP G1000.410002";

	@Test
	public void associationsListBothArraysAndJoinEachOnlyToItsOwn() throws Exception {
		RunningProgram p = RunningProgram.getTwoArrays();
		for (String association : new String[] { "ElementViewCapabilities", "HostedStoragePool", "HostedThinProvisioningPool",
				"HostedSnapshotPool", "MemberOfCollectionStorageProcessorSystem", "StorageSystemComponentTierDomain",
				"StorageSystemDeviceDiskDrive", "StorageSystemDeviceLDEVExtent", "StorageSystemDeviceViewVolumeView",
				"StorageSystemPackageDKU", "MemberOfStatisticsCollectionStorageVolume", "ElementConfigurationCapabilitiesPrimordialPool",
				"ElementCapabilitiesBlockStatistics", "ElementCapabilitiesImportedStoragePoolPrimordial", "ElementCapabilitiesStoragePool",
				"ElementConfigurationCapabilitiesConcretePool", "ImportingSCSIPCForFCPort", "ProductPhysicalComponentDKC",
				"SAPAvailableForComputerSystem", "SCSIProtocolEndpointAvailableForImportingProtocolController" }) {
			String out = p.run("EnumerateInstances HITACHI_" + association);
			assertTrue(association + ": " + out, out.contains(FIRST) && out.contains(SECOND));
			for (String line : out.split("\n")) {
				assertFalse(association + ": " + line, line.contains(FIRST) && line.contains(SECOND));
			}
		}
	}
}
