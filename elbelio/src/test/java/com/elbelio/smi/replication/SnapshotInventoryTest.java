/*
 * Reads the snapshot pairs, the pool of unpaired snapshot volumes and the replication capability
 * methods from the running program. It also provides volume and pair, the path builders that the
 * other replication tests import, so every test compares against the same path text. Some reads
 * first wait until a known pair path answers, because single pairs are found only once the program
 * has cached the array's pairs. The capability tests call methods on one fixed capabilities
 * instance and match the arrays and values in the reply.
 */
package com.elbelio.smi.replication;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/** Snapshot pairs and the unpaired snapshot volumes; the replication capability queries. */
public class SnapshotInventoryTest {
	/**
	 * Has no namespace, and its InstanceID is only the system name.
	 */
	private static final String CAPABILITIES = "HITACHI_ReplicationServiceCapabilities.InstanceID=\"VSP G1000.410001\"";

	/**
	 * Output lines such as "SyncedElement = " are followed by this exact path text, so tests
	 * compare against the returned string directly.
	 */
	static String volume(int deviceID) {
		return "root/hitachi/smis:HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\","
				+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"VSP G1000.410001\",DeviceID=\"" + deviceID + "\"";
	}

	/** The path of a pair association (HITACHI_SnapshotSynchronized or HITACHI_StorageSynchronized). */
	static String pair(String association, int system, int synced) {
		// A volume path becomes a quoted key value here, so its own quotes are escaped and
		// DeviceID="1" turns into DeviceID=\"1\"; callers pass the association both with and
		// without a namespace.
		return association + ".SystemElement=\"" + volume(system).replace("\"", "\\\"") + "\",SyncedElement=\""
				+ volume(synced).replace("\"", "\\\"") + "\"";
	}

	@Test
	public void snapshotPairsAndUnpairedSnapshotVolumesAreListed() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("EnumerateInstances HITACHI_SnapshotSynchronized");
		// The enumeration is read before the cache wait below, and it must already show two
		// snapshot pairs, with volumes 48 and 49 as targets.
		assertTrue(out, out.contains("2 instance(s)") && out.contains("SyncType = 7"));
		assertTrue(out, out.contains("SyncedElement = " + volume(48)) && out.contains("SyncedElement = " + volume(49)));
		// a pair is found once the program has cached the array's snapshot pairs
		out = p.waitFor("GetInstance " + pair("HITACHI_SnapshotSynchronized", 1, 49), "CopyState = 4", 60);
		assertTrue(out, out.contains("CopyState = 4"));
		out = p.run("Associators HITACHI_UnpairedSnapshotVolumePool.InstanceID=\"VSP G1000.410001.UnpairedSnapshotVolumePool\" "
				+ "HITACHI_AllocatedFromUnpairedSnapshotVolumePool");
		// The quoted DeviceID form matches the volume paths in the reply, and two instances means
		// that only volumes 50 and 51 are unpaired.
		assertTrue(out, out.contains("DeviceID=\"50\"") && out.contains("DeviceID=\"51\"") && out.contains("2 instance(s)"));
	}

	@Test
	public void aSnapshotVolumeReferencesItsPairAsSyncedElement() throws Exception {
		RunningProgram p = RunningProgram.get();
		// read once the program has cached the array's snapshot pairs
		p.waitFor("GetInstance " + pair("HITACHI_SnapshotSynchronized", 1, 49), "CopyState = 4", 60);
		String out = p.run("References " + volume(49) + " HITACHI_SnapshotSynchronized");
		// Seen from target volume 49, the one pair names volume 1 as its source.
		assertTrue(out, out.contains("SystemElement = " + volume(1)) && out.contains("SyncedElement = " + volume(49))
				&& out.contains("1 instance(s)"));
	}

	@Test
	public void unknownSnapshotPairOrUnpairedPoolIsNotFound() throws Exception {
		RunningProgram p = RunningProgram.get();
		// Volume 49's pair has source 1, so the same target with source 0 is not found.
		String out = p.run("GetInstance " + pair("HITACHI_SnapshotSynchronized", 0, 49));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		// Only the pool whose InstanceID ends in UnpairedSnapshotVolumePool exists, so another
		// suffix under the same system is refused.
		out = p.run("GetInstance HITACHI_UnpairedSnapshotVolumePool.InstanceID=\"VSP G1000.410001.Other\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	@Test
	public void capabilityQueriesAnswerLocalSnapshots() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("InvokeMethod " + CAPABILITIES + " GetSupportedFeatures ReplicationType:uint16=7");
		// The reply must hold exactly these two features in this order, because the array is
		// matched as printed text.
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("Features = {9, 12}"));
		out = p.run("InvokeMethod " + CAPABILITIES + " GetSupportedOperations ReplicationType:uint16=7");
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("SupportedOperations = {19}"));
		out = p.run("InvokeMethod " + CAPABILITIES + " GetSupportedCopyStates ReplicationType:uint16=6");
		// The two arrays line up position by position, so only the third state, 4, must be host
		// accessible.
		assertTrue(out, out.contains("SupportedCopyStates = {2, 3, 4, 5}") && out.contains("HostAccessible = {false, false, true, false}"));
		out = p.run("InvokeMethod " + CAPABILITIES + " ConvertSyncTypeToReplicationType LocalOrRemote:uint16=2 Mode:uint16=2 SyncType:uint16=7");
		// This call and the one below are inverses: SyncType 7, Mode 2 and LocalOrRemote 2 map to
		// ReplicationType 6, and 6 maps back to them.
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("SupportedReplicationTypes = 6"));
		out = p.run("InvokeMethod " + CAPABILITIES + " ConvertReplicationTypeToSyncType ReplicationType:uint16=6");
		assertTrue(out, out.contains("SyncType = 7") && out.contains("Mode = 2") && out.contains("LocalOrRemote = 2"));
	}

	@Test
	public void capabilityQueriesRefuseOtherTypesMissingArgumentsAndUnknownMethods() throws Exception {
		RunningProgram p = RunningProgram.get();
		// The same call with SyncType 6, the mirror type, has no conversion and returns 5.
		String out = p.run("InvokeMethod " + CAPABILITIES + " ConvertSyncTypeToReplicationType LocalOrRemote:uint16=2 Mode:uint16=2 SyncType:uint16=6");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// Without a ReplicationType argument the call is refused instead of being answered with
		// some default.
		out = p.run("InvokeMethod " + CAPABILITIES + " GetSupportedFeatures");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// ReplicationType 2 is not one the copy-state query answers, so it returns 5.
		out = p.run("InvokeMethod " + CAPABILITIES + " GetSupportedCopyStates ReplicationType:uint16=2");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// GetSupportedGroupFeatures is not among the methods answered, so the reply is a CIM error
		// rather than a return value.
		out = p.run("InvokeMethod " + CAPABILITIES + " GetSupportedGroupFeatures ReplicationType:uint16=7");
		assertTrue(out, out.contains("CIM_ERR_METHOD_NOT_FOUND"));
	}
}
