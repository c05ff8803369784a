/*
 * Checks imported (external) storage through path-based operations on the shared proxy-mode
 * program: Associators from the external FC port and the importing controller, and GetInstance on
 * associations and extents. Object paths are built from format strings that fill in the namespace,
 * the system name and a DeviceID or InstanceID. One test appends external groups to the data file,
 * and that change stays for the other tests of the class.
 */
package com.elbelio.smi.imported;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Imported (external) storage, reached through the external port and the importing controller. */
public class ImportedStorageTest {
	private static final String NS = "root/hitachi/smis:";
	private static final String SYSTEM = "VSP G1000.410001";
	/**
	 * Format string of an FC port path. %s takes the port WWN, and the owning system is storage
	 * processor 0 of the array.
	 */
	private static final String PORT = NS + "HITACHI_FCPort.CreationClassName=\"HITACHI_FCPort\",DeviceID=\"%s\","
			+ "SystemCreationClassName=\"HITACHI_StorageProcessorSystem\",SystemName=\"" + SYSTEM + ".0\"";
	/**
	 * Path of the array's importing controller. Its keys are fixed, so it takes no format
	 * argument.
	 */
	private static final String CONTROLLER = NS + "HITACHI_ImportingSCSIProtocolController.DeviceID=\"Importing SCSI Protocol Controller\","
			+ "CreationClassName=\"HITACHI_ImportingSCSIProtocolController\",SystemName=\"" + SYSTEM + "\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\"";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	/**
	 * The external port leads to the importing controller, which imports both external groups,
	 * and a group added or resized on the array with its size.
	 */
	@Test
	public void importsTheExternalGroups() throws Exception {
		// From the external port, the association must lead to exactly one controller.
		String out = program.run("Associators " + String.format(PORT, "50060E8010000040") + " HITACHI_ImportingSCSIPCForFCPort");
		assertTrue(out, out.contains("DeviceID = Importing SCSI Protocol Controller") && out.contains("1 instance(s)"));
		out = program.run("Associators " + CONTROLLER + " HITACHI_ImportingSCSIPCForImportedStorageExtent");
		// The two external groups show as extents 65.0 and 65.1, each with its block count.
		assertTrue(out, out.contains("DeviceID = 65.0\n") && out.contains("NumberOfBlocks = 41943040"));
		assertTrue(out, out.contains("DeviceID = 65.1\n") && out.contains("NumberOfBlocks = 83886080") && out.contains("2 instance(s)"));
		out = program.run("EnumerateInstances HITACHI_ImportedStoragePoolPrimordialComponentImportedStorageExtent");
		assertTrue(out, out.contains("2 instance(s)"));

		// Opens the data file in append mode to add a third external group (pg 5 and vdev 5, with
		// external volume 3). It also repeats the pg.3 and vdev.3 sizes with a new value, which
		// the test expects extent 65.0 to take.
		try (FileWriter w = new FileWriter(program.dataFile, true)) {
			w.write("\npg.5.IFB4=0x41\npg.5.IPG=3\npg.5.ExternalVolume=true\npg.5.NormalVolume=false\npg.5.SPDEVCount=0\n"
					+ "pg.5.LPGLBASize=62914560\nvdev.5.IFB4=0x41\nvdev.5.IPG=3\nvdev.5.IVDEV=1\nvdev.5.ExternalVolume=true\n"
					+ "vdev.5.NormalVolume=false\nvdev.5.LVDEVLBASize=62914560\nextvol.3.IFB4=0x41\nextvol.3.IPG=3\nextvol.3.ExG=3\n"
					+ "extvol.3.DeviceId=HITACHI 50406621000C\nextpath.3.ExG=3\nextpath.3.ExtLUN=2\n"
					+ "pg.3.LPGLBASize=62914560\nvdev.3.LVDEVLBASize=62914560\n");
		}
		// The new group is expected as extent 65.2, making three.
		out = program.waitFor("Associators " + CONTROLLER + " HITACHI_ImportingSCSIPCForImportedStorageExtent", "DeviceID = 65.2\n", 30);
		assertTrue(out, out.contains("DeviceID = 65.2\n") && out.contains("NumberOfBlocks = 62914560") && out.contains("3 instance(s)"));
		// Polls extent 65.0 directly until it reports the resized block count.
		out = program.waitFor("GetInstance " + NS + "HITACHI_ImportedStorageExtent.DeviceID=\"65.0\",CreationClassName=\"HITACHI_ImportedStorageExtent\","
				+ "SystemName=\"" + SYSTEM + "\",SystemCreationClassName=\"HITACHI_StorageSystem\"", "NumberOfBlocks = 62914560", 30);
		assertTrue(out, out.contains("NumberOfBlocks = 62914560"));
		out = program.run("Associators " + CONTROLLER + " HITACHI_ImportingSCSIPCForImportedStorageExtent");
		// No extent may keep the old 41943040 size, while 65.1 keeps its 83886080.
		assertTrue(out, !out.contains("NumberOfBlocks = 41943040") && out.contains("NumberOfBlocks = 83886080"));
	}

	/** Only back-end ports take part: a front-end port has no importing controller, and the controller lists only the external port. */
	@Test
	public void onlyTheExternalPortImports() {
		String out = program.run("Associators " + String.format(PORT, "50060E8010000000") + " HITACHI_ImportingSCSIPCForFCPort");
		assertTrue(out, out.contains("0 instance(s)"));
		out = program.run("Associators " + CONTROLLER + " HITACHI_ImportingSCSIPCForFCPort");
		assertTrue(out, out.contains("DeviceID = 50060E8010000040") && out.contains("1 instance(s)"));
	}

	/** The imported primordial pool is allocated to the external pools only: an internal pool's association is not found. */
	@Test
	public void onlyExternalPoolsAreAllocatedFromThePrimordialPool() {
		// The association path's Antecedent and Dependent are nested object paths, so their inner
		// quotes are escaped with backslashes. %s takes the suffix of the pool's InstanceID.
		String assoc = NS + "HITACHI_AllocatedFromImportedStoragePoolPrimordial.Antecedent=\"" + (NS
				+ "HITACHI_ImportedStoragePoolPrimordial.InstanceID=\"" + SYSTEM + ".ImportedPrimordial\"").replace("\"", "\\\"")
				+ "\",Dependent=\"" + (NS + "HITACHI_StoragePool.InstanceID=\"" + SYSTEM + ".%s\"").replace("\"", "\\\"") + "\"";
		// External pool 65.1 yields the association with its SpaceConsumed, while internal pool
		// 1.0 yields CIM_ERR_NOT_FOUND.
		String out = program.run("GetInstance " + String.format(assoc, "65.1"));
		assertTrue(out, out.contains("SpaceConsumed = "));
		out = program.run("GetInstance " + String.format(assoc, "1.0"));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	/** An association whose port can not be resolved is not found. */
	@Test
	public void anUnknownPortIsNotFound() {
		// The path names the real controller but a port WWN the array does not have, so only the
		// port side can fail to resolve.
		String out = program.run("GetInstance " + NS + "HITACHI_ImportingSCSIPCForFCPort.Antecedent=\"" + CONTROLLER.replace("\"", "\\\"")
				+ "\",Dependent=\"" + String.format(PORT, "50060E80100000FF").replace("\"", "\\\"") + "\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}
}
