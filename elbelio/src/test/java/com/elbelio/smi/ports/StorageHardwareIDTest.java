/*
 * Checks creating and deleting storage hardware IDs through the management service of the running
 * program, and how the result shows in enumeration, associations, a restart and indications. IDs
 * are addressed through the ID pattern, and delete wraps that path as an escaped reference
 * argument. A created ID can be deleted and must stay gone after a restart, while the WWNs already
 * used by host groups can be neither created again nor deleted.
 */
package com.elbelio.smi.ports;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.BeforeClass;
import org.junit.Test;

/** CreateStorageHardwareID and DeleteStorageHardwareID, and their enumeration. */
public class StorageHardwareIDTest {
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String SERVICE = "HITACHI_StorageHardwareIDManagementService.CreationClassName=\"HITACHI_StorageHardwareIDManagementService\","
			+ "Name=\"StorageHardwareIDManagementService\",SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\"";
	/**
	 * The WWN fills %s, so the instance id is the system name, a dot and the WWN.
	 */
	private static final String ID = "HITACHI_StorageHardwareID.InstanceID=\"" + SYSTEM + ".%s\"";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	private static String delete(String wwn) {
		// The inner quotes are escaped because the path is itself quoted as a ref value.
		return program.run("InvokeMethod " + SERVICE + " DeleteStorageHardwareID HardwareID:ref=\""
				+ String.format(ID, wwn).replace("\"", "\\\"") + "\"");
	}

	/** Two new IDs (one with its client setting) list with those of the host groups; a deleted one is gone, after a restart too. */
	@Test
	public void createsAndDeletesIDs() throws Exception {
		// Setting ties the new ID to client setting 15, which is read back through the association
		// below.
		String out = program.run("InvokeMethod " + SERVICE + " CreateStorageHardwareID StorageID=10000000C9000001 IDType:uint16=2"
				+ " Setting:ref=\"HITACHI_StorageClientSettingData.InstanceID=\\\"" + SYSTEM + ".15\\\"\"");
		assertTrue(out, out.contains("ReturnValue = 0\n") && out.contains("HardwareID = root/hitachi/smis:" + String.format(ID, "10000000C9000001")));
		// This ID is given in lower case but is listed below in upper case.
		assertTrue(program.run("InvokeMethod " + SERVICE + " CreateStorageHardwareID StorageID=10000000c9000002").contains("ReturnValue = 0\n"));
		out = program.run("EnumerateInstances HITACHI_StorageHardwareID");
		// The two created IDs must appear beside the two that come from host group 0.1.
		for (String wwn : new String[] { "10000000C9000001", "10000000C9000002", "210000E08B000001", "210000E08B000002" }) {
			assertTrue(out, out.contains("StorageID = " + wwn + "\n"));
		}
		out = program.run("Associators " + String.format(ID, "10000000C9000001") + " HITACHI_ElementStorageClientSettingDataStorageHardwareID");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".15\n"));

		assertTrue(delete("10000000C9000001").contains("ReturnValue = 0\n"));
		out = program.run("EnumerateInstances HITACHI_StorageHardwareID");
		assertFalse(out, out.contains("10000000C9000001"));
		out = program.run("GetInstance " + String.format(ID, "10000000C9000001"));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));

		// After the restart the list is polled until the surviving ID is back, and the deleted one
		// must not return.
		program.restart();
		out = program.waitFor("EnumerateInstances HITACHI_StorageHardwareID", "StorageID = 10000000C9000002\n", 60);
		assertTrue(out, out.contains("StorageID = 10000000C9000002\n") && !out.contains("10000000C9000001"));
	}

	/** Deleting an ID is indicated to a client that subscribes to the deletion of IDs alone. */
	@Test
	public void aDeletedIDIsIndicated() {
		// The filter names only deletions of hardware IDs; the events must then show a
		// CIM_InstDeletion line followed later by the deleted WWN.
		String out = program.run("Subscribe SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageHardwareID");
		assertTrue(out, out.startsWith("Subscribed"));
		assertTrue(program.run("InvokeMethod " + SERVICE + " CreateStorageHardwareID StorageID=10000000C9000004").contains("ReturnValue = 0\n"));
		assertTrue(delete("10000000C9000004").contains("ReturnValue = 0\n"));
		String events = program.events();
		assertTrue(events, events.matches("(?s).*CIM_InstDeletion\\n.*10000000C9000004.*"));
	}

	/** Missing StorageID, other ID types, unknown arguments, duplicates, unknown and mapped IDs are refused. */
	@Test
	public void refusesBadRequests() {
		// Each row pairs arguments with the ReturnValue they must give. The last row is an
		// existing host-group WWN written in lower case, so the duplicate check ignores case.
		String[][] cases = {
			{ "CreateStorageHardwareID IDType:uint16=2", "5" },
			{ "CreateStorageHardwareID StorageID=10000000C9000003 IDType:uint16=3", "4097" },
			{ "CreateStorageHardwareID StorageID=10000000C9000003 Name=x", "5" },
			{ "CreateStorageHardwareID StorageID=210000e08b000001", "4096" },
		};
		for (String[] c : cases) {
			String out = program.run("InvokeMethod " + SERVICE + " " + c[0]);
			assertTrue(c[0] + "\n" + out, out.contains("ReturnValue = " + c[1] + "\n"));
		}
		// An unknown ID and one used by host group 0.1 are refused with different codes, and the
		// refused delete leaves the second one listed.
		assertTrue(delete("10000000C9000009").contains("ReturnValue = 4096\n"));
		assertTrue(delete("210000E08B000001").contains("ReturnValue = 4\n"));
		assertTrue(program.run("EnumerateInstances HITACHI_StorageHardwareID").contains("StorageID = 210000E08B000001\n"));
	}

	/** References from an element of neither end of HITACHI_ManagedStorageHardwareID end with no result. */
	@Test(timeout = 60000)
	public void referencesFromAnotherClassEnd() {
		// The storage system is neither end of the association; the timeout fails the test if the
		// query does not return within 60000 ms.
		String out = program.run("References HITACHI_StorageSystem.CreationClassName=\"HITACHI_StorageSystem\",Name=\"" + SYSTEM
				+ "\" HITACHI_ManagedStorageHardwareID");
		assertTrue(out, out.contains("0 instance(s)"));
	}
}
