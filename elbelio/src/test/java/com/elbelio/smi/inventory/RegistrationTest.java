package com.elbelio.smi.inventory;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server and profile registration, software identity; access points: the interop profiles
 * the host holds joined to the array, the array's microcode and the management console.
 */
public class RegistrationTest {
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String STORAGE_SYSTEM = "HITACHI_StorageSystem.CreationClassName=\"HITACHI_StorageSystem\",Name=\"" + SYSTEM + "\"";
	private static final String CONSOLE = "HITACHI_RemoteServiceAccessPoint.Name=\"%s\",CreationClassName=\"HITACHI_RemoteServiceAccessPoint\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\"";
	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	/** Both array profiles lead to the array and back; the microcode is its software identity. */
	@Test
	public void registersTheArrayProfilesAndItsMicrocode() {
		String out = program.run("Associators interop:HITACHI_Array16Profile.InstanceID=\"Array:1.6.0\" HITACHI_StorageSystemConformsToProfile");
		assertTrue(out, out.contains("Name = " + SYSTEM + "\n") && out.contains("1 instance(s)"));
		out = program.run("Associators " + STORAGE_SYSTEM + " HITACHI_StorageSystemConformsToProfile");
		assertTrue(out, out.contains("InstanceID = Array:1.5.0") && out.contains("InstanceID = Array:1.6.0") && out.contains("2 instance(s)"));
		out = program.run("References interop:HITACHI_ObjectManager.Name=\"hostexample\" HITACHI_ObjectManagerConformsToProfile");
		assertTrue(out, out.contains("HITACHI_RegisteredProfile.InstanceID=\"Server:1.5.0\"") && out.contains("1 instance(s)"));
		out = program.run("Associators " + STORAGE_SYSTEM + " HITACHI_InstalledSoftwareIdentity");
		assertTrue(out, out.contains("VersionString = " + SYSTEM + ".80-01-22/00") && out.contains("1 instance(s)"));
	}

	/** The WBEM server system's path names the class its provider serves, so a client can read it back. */
	@Test
	public void theServerSystemIsReachableByItsOwnPath() {
		String out = program.run("EnumerateInstances HITACHI_WBEMServerSystem");
		assertTrue(out, out.contains("1 instance(s)"));
		String path = out.substring(0, out.indexOf('\n'));
		out = program.run("GetInstance " + path);
		assertTrue(out, out.contains("Name = " + SYSTEM + ".localhost") && out.contains("Dedicated = {28}"));
		out = program.run("Associators " + path + " HITACHI_SAPAvailableForComputerSystem");
		assertTrue(out, out.contains("Name = Storage Navigator") && out.contains("1 instance(s)"));
	}

	/** A stale microcode InstanceID, an unknown object manager or profile version: not found. */
	@Test
	public void staleOrUnknownRegistrationsAreNotFound() {
		String out = program.run("GetInstance HITACHI_SoftwareIdentity.InstanceID=\"" + SYSTEM + ".80-01-21/00\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = program.run("GetInstance interop:HITACHI_ObjectManagerConformsToProfile.ManagedElement=\"interop:HITACHI_ObjectManager.Name=\\\"other\\\"\","
				+ "ConformantStandard=\"interop:HITACHI_RegisteredProfile.InstanceID=\\\"Server:1.5.0\\\"\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = program.run("GetInstance HITACHI_StorageSystemConformsToProfile.ConformantStandard=\"interop:HITACHI_Array16Profile.InstanceID=\\\"Array:1.7.0\\\"\","
				+ "ManagedElement=\"root/hitachi/smis:" + STORAGE_SYSTEM.replace("\"", "\\\"") + "\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	/** References from a storage system path lead to that system alone; another system's path has none. */
	@Test
	public void onlyTheGivenStorageSystemConformsToTheProfiles() {
		String out = program.run("References " + STORAGE_SYSTEM + " HITACHI_StorageSystemConformsToProfile");
		assertTrue(out, out.contains("2 instance(s)"));
		out = program.run("References " + STORAGE_SYSTEM.replace(SYSTEM, "VSP G1000.410002") + " HITACHI_StorageSystemConformsToProfile");
		assertTrue(out, out.equals("0 instance(s)\n"));
	}

	/** The array hosts its management console's access point. */
	@Test
	public void offersTheManagementConsole() {
		String out = program.run("EnumerateInstances HITACHI_RemoteServiceAccessPoint");
		assertTrue(out, out.contains("Name = Storage Navigator") && out.contains("InfoFormat = 200") && out.contains("1 instance(s)"));
		out = program.run("Associators " + STORAGE_SYSTEM + " HITACHI_HostedAccessPoint");
		assertTrue(out, out.contains("Name = Storage Navigator") && out.contains("1 instance(s)"));
		out = program.run("GetInstance " + String.format(CONSOLE, "Storage Navigator"));
		assertTrue(out, out.contains("SystemName = " + SYSTEM));
	}

	/** An access point whose keys were not generated for the array is not found. */
	@Test
	public void anotherConsoleIsNotFound() {
		String out = program.run("GetInstance " + String.format(CONSOLE, "Other Console"));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}
}
