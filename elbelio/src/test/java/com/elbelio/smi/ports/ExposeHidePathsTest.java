/*
 * Exercises ExposePaths and HidePaths on the controller configuration service of the running
 * program. runJob calls a method, takes the job path from the output and polls that job until it
 * reports no error. The tests then read host groups, privileges and hardware IDs to see what the
 * job wrote. HidePaths needs the host group made by the ExposePaths before it, found through the
 * volume's HITACHI_SCSIPCForStorageVolume association, so expose must run first.
 * refusesBadArguments checks the answers given before any job starts.
 */
package com.elbelio.smi.ports;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** ExposePaths and HidePaths on the controller configuration service. */
public class ExposeHidePathsTest {
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String SERVICE = "HITACHI_ControllerConfigurationService.CreationClassName=\"HITACHI_ControllerConfigurationService\","
			+ "Name=\"ControllerConfigurationService\",SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\"";
	/**
	 * Escaped for use inside a quoted reference argument; %s takes the host group id, and the
	 * system name ends in .0, the storage processor that holds the group.
	 */
	private static final String HOST_GROUP = "root/hitachi/smis:HITACHI_SCSIProtocolController.CreationClassName=\\\"HITACHI_SCSIProtocolController\\\","
			+ "DeviceID=\\\"%s\\\",SystemCreationClassName=\\\"HITACHI_StorageProcessorSystem\\\",SystemName=\\\"" + SYSTEM + ".0\\\"";
	private static final String VOLUME_2 = "HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\",DeviceID=\"2\"";
	/** Volumes 0:02 and 0:03, two new initiators, the port CL3-A. */
	private static final String PATHS = " LUNames:string[]=\"HITACHI 503641910002\" LUNames:string[]=\"HITACHI 503641910003\""
			+ " InitiatorPortIDs:string[]=210000E08B0000A1 InitiatorPortIDs:string[]=210000E08B0000A2 TargetPortIDs:string[]=50060E8010000020";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		// Fetched once for the class and used by every test in it.
		program = RunningProgram.get();
	}

	/** Runs the method, checks that it started a job and waits (bounded) for the job to complete. */
	private static void runJob(String method, String args) throws Exception {
		String out = program.run("InvokeMethod " + SERVICE + " " + method + args);
		// The trailing newline stops 4096 from matching a longer number.
		assertTrue(out, out.contains("ReturnValue = 4096\n"));
		Matcher m = Pattern.compile("Job = (\\S+)").matcher(out);
		assertTrue(out, m.find());
		// The poll is bounded by the last argument; afterwards the state and error code are
		// checked with line ends, so longer values cannot match.
		out = program.waitFor("GetInstance " + m.group(1), "JobState = 7", 120);
		assertTrue(out, out.contains("JobState = 7\n") && out.contains("ErrorCode = 0\n"));
	}

	/**
	 * A new host group on CL3-A (on a free id: ids handed out for CL3-A before stay taken) with two
	 * WWNs and two LU paths shows on the next read, and is gone after HidePaths.
	 */
	@Test
	public void exposesThenHidesPaths() throws Exception {
		runJob("ExposePaths", PATHS);
		String out = program.run("Associators " + VOLUME_2 + " HITACHI_SCSIPCForStorageVolume");
		// Host group ids have the form port.number; the new group's id starts with 2, and exactly
		// one group may reach volume 0:02.
		Matcher m = Pattern.compile("DeviceID = (2\\.\\d+)\n").matcher(out);
		assertTrue(out, m.find() && out.contains("1 instance(s)"));
		String group = m.group(1);
		out = program.run("EnumerateInstances HITACHI_AuthorizedPrivilege");
		// A privilege id is system, processor, host group and WWN: group 2.1 would give VSP
		// G1000.410001.0.2.1.210000E08B0000A1.
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".0." + group + ".210000E08B0000A1\n")
				&& out.contains("InstanceID = " + SYSTEM + ".0." + group + ".210000E08B0000A2\n"));

		// HidePaths gets the same volumes, initiators and port, plus the group as a reference.
		runJob("HidePaths", PATHS + " ProtocolControllers:ref[]=\"" + String.format(HOST_GROUP, group) + "\"");
		out = program.run("EnumerateInstances HITACHI_SCSIProtocolController");
		assertFalse(out, out.contains("DeviceID = " + group + "\n"));
		out = program.run("Associators " + VOLUME_2 + " HITACHI_SCSIPCForStorageVolume");
		assertTrue(out, out.contains("0 instance(s)"));
		// Hiding also removes the hardware IDs made for the two initiators.
		out = program.run("EnumerateInstances HITACHI_StorageHardwareID");
		assertFalse(out, out.contains("210000E08B0000A1") || out.contains("210000E08B0000A2"));
	}

	/** The NAA name that volume 0:02 reports in OtherIdentifyingInfo names it to ExposePaths and HidePaths as well. */
	@Test
	public void exposesThenHidesByTheNaaName() throws Exception {
		String out = program.run("GetInstance " + VOLUME_2);
		// The name is 60060E80 followed by 24 word characters, 32 in all, captured without its
		// braces.
		Matcher m = Pattern.compile("OtherIdentifyingInfo = \\{(60060E80\\w{24})\\}").matcher(out);
		assertTrue(out, m.find());
		String paths = " LUNames:string[]=\"" + m.group(1) + "\" InitiatorPortIDs:string[]=210000E08B0000A3 TargetPortIDs:string[]=50060E8010000020";
		runJob("ExposePaths", paths);
		out = program.run("Associators " + VOLUME_2 + " HITACHI_SCSIPCForStorageVolume");
		m = Pattern.compile("DeviceID = (2\\.\\d+)\n").matcher(out);
		assertTrue(out, m.find() && out.contains("1 instance(s)"));
		runJob("HidePaths", paths + " ProtocolControllers:ref[]=\"" + String.format(HOST_GROUP, m.group(1)) + "\"");
		out = program.run("Associators " + VOLUME_2 + " HITACHI_SCSIPCForStorageVolume");
		assertTrue(out, out.contains("0 instance(s)"));
	}

	/** The checks before any job: each refused with its return code, and nothing written. */
	@Test
	public void refusesBadArguments() {
		// Each row pairs an argument list with the ReturnValue it must give: two DeviceNumbers for
		// one LU name, a lower-case WWN, an unknown target port, no target port, an initiator
		// already in host group 0.1 on CL1-A, an unknown LU name, HidePaths without controllers, a
		// Hosts argument, and DeviceNumbers 800.
		String[][] cases = {
			{ "ExposePaths LUNames:string[]=\"HITACHI 503641910002\" DeviceNumbers:string[]=5 DeviceNumbers:string[]=6"
					+ " TargetPortIDs:string[]=50060E8010000020", "5" },
			{ "ExposePaths InitiatorPortIDs:string[]=210000e08b0000a1 TargetPortIDs:string[]=50060E8010000020", "4098" },
			{ "ExposePaths InitiatorPortIDs:string[]=210000E08B0000A1 TargetPortIDs:string[]=50060E80100000FF", "4099" },
			{ "ExposePaths InitiatorPortIDs:string[]=210000E08B0000A1", "5" },
			{ "ExposePaths InitiatorPortIDs:string[]=210000E08B000001 TargetPortIDs:string[]=50060E8010000000", "4101" },
			{ "ExposePaths LUNames:string[]=\"HITACHI 503641990002\" TargetPortIDs:string[]=50060E8010000020", "4097" },
			{ "HidePaths InitiatorPortIDs:string[]=210000E08B000001", "5" },
			{ "ExposePaths Hosts:string[]=x TargetPortIDs:string[]=50060E8010000020", "4" },
			{ "ExposePaths LUNames:string[]=\"HITACHI 503641910002\" DeviceNumbers:string[]=800 InitiatorPortIDs:string[]=210000E08B0000A1"
					+ " TargetPortIDs:string[]=50060E8010000020", "5" },
		};
		for (String[] c : cases) {
			String out = program.run("InvokeMethod " + SERVICE + " " + c[0]);
			// Putting the case before the output in the failure message lets a failing row name
			// itself.
			assertTrue(c[0] + "\n" + out, out.contains("ReturnValue = " + c[1] + "\n"));
		}
		String out = program.run("EnumerateInstances HITACHI_SCSIProtocolController");
		// No host group starting with 2. may exist afterwards, so none of the refused calls wrote
		// one.
		assertFalse(out, out.contains("DeviceID = 2."));
	}
}
