package com.elbelio.smi.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J35 component inventory, J36 SIM and SSB logs, J37 maintenance information data: the maintenance
 * namespace in embedded mode, read from the device stand-in and the DsvphdsJNI stand-in.
 */
public class MaintenanceNamespaceTest {
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String AG = "HITACHI_ArrayGroupMaintenance.InstanceID=\"HITACHI_ArrayGroupMaintenance.%s.HITACHI_StorageSystem."
			+ SYSTEM + "\"";
	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.getEmbedded();
		// the maintenance classes are cached after the array's own
		program.waitFor("EnumerateInstances HITACHI_ArrayGroupMaintenance", "RAIDConcatenation0 = 1.16", 60);
	}

	/** J35: the parity groups of the array (two internal, two external), with their cached PGNumber, and their array groups. */
	@Test
	public void inventoriesTheArrayGroups() throws Exception {
		String out = program.run("EnumerateInstances HITACHI_ArrayGroupMaintenance");
		assertTrue(out, out.contains("4 instance(s)"));
		assertTrue(out, out.contains("RAIDConcatenation0 = 1.0\n"));
		assertTrue(out, out.contains("RAIDConcatenation0 = 1.16\n"));
		out = program.run("Associators " + String.format(AG, "1.16") + " HITACHI_ArrayGroupMaintenanceArrayGroup");
		assertTrue(out, out.contains("DeviceID = 1.16") && out.contains("ErrorMethodology = RAID6(6D+2P)"));
		assertTrue(out, out.contains("1 instance(s)"));
	}

	/** J36: the SIM log manages one entry per record of the control block; the SSB log likewise. */
	@Test
	public void readsTheSimAndSsbLogs() {
		String out = program.run("Associators HITACHI_SIMLog.InstanceID=\"SIM Log\" HITACHI_SIMLogManagesRecord");
		assertTrue(out, out.contains("3 instance(s)"));
		assertTrue(out, out.contains("HITACHI_SIMLogEntry.InstanceID=\"2\"") && out.contains("EntryData = {32, 36, 4, 2, 7, 48"));
		out = program.run("Associators HITACHI_SSBLog.InstanceID=\"SSB Log\" HITACHI_SSBLogManagesRecord");
		assertTrue(out, out.contains("2 instance(s)"));
	}

	/** J37: one data instance per storage data index, with the data read for it. */
	@Test
	public void readsTheMaintenanceInformationData() {
		String out = program.run("EnumerateInstances HITACHI_MaintenanceInformationData");
		assertTrue(out, out.contains("3 instance(s)"));
		assertTrue(out, out.contains("Data = CL1-A=Online,CL1-B=Online,CL2-A=Online,CL2-B=Offline"));
		out = program.run("Associators HITACHI_MaintenanceInformation.InstanceID=\"" + SYSTEM
				+ "\" HITACHI_MaintenanceInformationMaintenanceInformationData");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".CacheStatus") && out.contains("3 instance(s)"));
	}

	/** The cache maintenance classes (InstanceIDs built on the cache memory's) reach the cache memory. */
	@Test
	public void cacheMaintenanceClassesReachTheCacheMemory() {
		for (String assoc : new String[] { "CacheMemoryMaintenanceCacheMemory 1", "CacheLogicalPartitionMaintenanceCacheMemory 1",
				"CachePackageMaintenanceCacheMemory 4" }) {
			String[] a = assoc.split(" ");
			String out = program.run("EnumerateInstances HITACHI_" + a[0]);
			assertTrue(out, out.contains(a[1] + " instance(s)") && out.contains("SystemName=\\\"" + SYSTEM + "\\\""));
		}
	}

	/** Each storage processor's maintenance instance leads to that storage processor only. */
	@Test
	public void storageProcessorMaintenanceLeadsToItsOwnProcessor() {
		String out = program.run("EnumerateInstances HITACHI_StorageProcessorSystemMaintenanceStorageProcessorSystem");
		assertTrue(out, out.contains("2 instance(s)"));
		for (String ctl : new String[] { "0", "8" }) {
			assertTrue(out, out.contains("InstanceID=\\\"" + SYSTEM + "." + ctl + "\\\"\",Dependent=\"root/hitachi/maintenance:"
					+ "HITACHI_StorageProcessorSystem.CreationClassName=\\\"HITACHI_StorageProcessorSystem\\\",Name=\\\"" + SYSTEM + "." + ctl));
		}
	}

	/** Each cluster's batteries report their own battery life slots (cluster 2: slots 8 - 15). */
	@Test
	public void batteriesReportTheirClustersLife() {
		String out = program.run("GetInstance HITACHI_DKCBatteryMaintenance.InstanceID=\"HITACHI_StorageSystem." + SYSTEM + ".Cluster2\"");
		assertTrue(out, out.contains("EquipmentInfo = {BAT-CL2-1, BAT-CL2-2}"));
		assertTrue(out, out.contains("UsedDay = {336, 336}"));
	}

	/** Harmless mistakes: an InstanceID not written as the program writes it, or naming nothing, is NOT_FOUND. */
	@Test
	public void unknownInstanceIdsAreNotFound() {
		String out = program.run("GetInstance " + String.format(AG, "01.16"));
		assertTrue(out, out.startsWith("Error: ") && out.contains("CIM_ERR_NOT_FOUND"));
		assertTrue(program.run("GetInstance " + String.format(AG, "1.16")).contains("RAIDConcatenation0 = 1.16"));
		out = program.run("GetInstance HITACHI_SIMLogEntry.InstanceID=\"7\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = program.run("GetInstance HITACHI_MaintenanceInformationData.IndexName=\"PortStatus\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		assertEquals(-1, program.run("GetInstance HITACHI_SIMLogEntry.InstanceID=\"1\"").indexOf("Error"));
	}
}
