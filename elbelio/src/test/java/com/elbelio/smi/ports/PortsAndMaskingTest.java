package com.elbelio.smi.ports;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Target ports, masking and mapping (read side), LUN-mask privileges. */
public class PortsAndMaskingTest {
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String PORT_CL1A = "HITACHI_FCPort.CreationClassName=\"HITACHI_FCPort\",DeviceID=\"50060E8010000000\","
			+ "SystemCreationClassName=\"%s\",SystemName=\"" + SYSTEM + ".0\"";
	private static final String HOST_GROUP_01 = "HITACHI_SCSIProtocolController.CreationClassName=\"HITACHI_SCSIProtocolController\","
			+ "DeviceID=\"0.1\",SystemCreationClassName=\"HITACHI_StorageProcessorSystem\",SystemName=\"" + SYSTEM + ".0\"";
	private static final String LU = "HITACHI_SCSIArbitraryLogicalUnit.CreationClassName=\"HITACHI_SCSIArbitraryLogicalUnit\","
			+ "DeviceID=\"%s\",SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"%s\"";
	private static final String LUN_MASK_SERVICE = "HITACHI_LunMaskPrivilegeService.CreationClassName=\"HITACHI_LunMaskPrivilegeService\","
			+ "Name=\"LunMaskPrivilegeService\",SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\"";
	private static final String NOT_FOUND = "CIM_ERR_NOT_FOUND";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	/** The ports with their endpoints and controllers; CL4-A also has its FCoE port. */
	@Test
	public void listsThePortsAndTheirEndpoints() {
		String out = program.run("EnumerateInstances HITACHI_FCPort");
		for (String name : new String[] { "CL1-A", "CL2-A", "CL3-A", "CL4-A" }) {
			assertTrue(out, out.contains("Name = " + name + "\n"));
		}
		out = program.run("Associators " + String.format(PORT_CL1A, "HITACHI_StorageProcessorSystem")
				+ " HITACHI_FCPortForSCSIProtocolEndpointImplementation");
		assertTrue(out, out.contains("HITACHI_SCSIProtocolEndpoint.CreationClassName=\"HITACHI_SCSIProtocolEndpoint\",Name=\"50060E8010000000\"")
				&& out.contains("1 instance(s)"));
		out = program.run("EnumerateInstances HITACHI_HostedDependencyFCoEEthernetPortFCPort");
		assertTrue(out, out.contains("HITACHI_FCoEEthernetPort.DeviceID=\\\"3\\\"") && out.contains("DeviceID=\\\"50060E8010000030\\\"")
				&& out.contains("1 instance(s)"));
	}

	/** A port path naming another system class, or an unknown port, is not found. */
	@Test
	public void portPathsMustMatch() {
		assertTrue(program.run("GetInstance " + String.format(PORT_CL1A, "HITACHI_StorageProcessorSystem")).contains("Name = CL1-A"));
		String out = program.run("GetInstance " + String.format(PORT_CL1A, "HITACHI_StorageSystem"));
		assertTrue(out, out.contains(NOT_FOUND));
		out = program.run("GetInstance " + String.format(PORT_CL1A, "HITACHI_StorageProcessorSystem").replace("50060E8010000000", "50060E80100000FF"));
		assertTrue(out, out.contains(NOT_FOUND));
	}

	/** A port and endpoint pair named with another controller's system name is not found. */
	@Test
	public void portEndpointPairMustNameItsController() {
		String pair = "GetInstance HITACHI_FCPortForSCSIProtocolEndpointImplementation.Antecedent=\"" + String.format(PORT_CL1A, "HITACHI_StorageProcessorSystem").replace("\"", "\\\"")
				+ "\",Dependent=\"HITACHI_SCSIProtocolEndpoint.CreationClassName=\\\"HITACHI_SCSIProtocolEndpoint\\\",Name=\\\"50060E8010000000\\\","
				+ "SystemCreationClassName=\\\"HITACHI_StorageProcessorSystem\\\",SystemName=\\\"" + SYSTEM + ".0\\\"\"";
		assertTrue(program.run(pair).contains("FCPortForSCSIProtocolEndpointImplementation.Antecedent="));
		String out = program.run(pair.replace(SYSTEM + ".0", SYSTEM + ".1"));
		assertTrue(out, out.contains(NOT_FOUND));
	}

	/**
	 * All host groups from the start, the host groups of a port, their controllers, the masking
	 * capabilities; two command devices mapped on the array show as logical units of their host
	 * group, and the host group of a port added on the array shows.
	 */
	@Test
	public void showsTheHostGroupsAndTheirUnits() throws Exception {
		String out = program.run("EnumerateInstances HITACHI_SCSIProtocolController");
		assertTrue(out, out.contains("DeviceID = 1.0\n") && out.contains("3 instance(s)"));
		out = program.run("Associators " + String.format(PORT_CL1A, "HITACHI_StorageProcessorSystem") + " HITACHI_SCSIPCForFCPort");
		assertTrue(out, out.contains("DeviceID = 0.0\n") && out.contains("DeviceID = 0.1\n") && out.contains("2 instance(s)"));
		out = program.run("EnumerateInstances HITACHI_StorageProcessorSystemDeviceSCSIPC");
		assertTrue(out, out.contains("Name=\\\"" + SYSTEM + ".8\\\"\",PartComponent=") && out.contains("DeviceID=\\\"1.0\\\""));
		out = program.run("EnumerateInstances HITACHI_MaskingCapabilities");
		assertTrue(out, out.contains("ExposePathsSupported = true") && out.contains("1 instance(s)"));

		try (FileWriter w = new FileWriter(program.dataFile, true)) {
			for (int i = 0; i < 2; i++) {
				String n = String.valueOf(900 + i);
				w.write("\nldev." + n + ".SCU=0\nldev." + n + ".SLDEV=" + (112 + i) + "\nldev." + n + ".IFB4=1\nldev." + n + ".IPG=1\n"
						+ "ldev." + n + ".IVDEV=1\nldev." + n + ".LLDEVSize=46080\nldev." + n + ".LLDEVLBASize=92160\n"
						+ "ldev." + n + ".BLUPathCmdDev=true\nlupath." + n + ".SPort=0\nlupath." + n + ".SHostGroup=1\n"
						+ "lupath." + n + ".SLUN=" + (20 + i) + "\nlupath." + n + ".SCU=0\nlupath." + n + ".SLDEV=" + (112 + i) + "\n");
			}
			w.write("port.6.SPort=5\nport.6.StrPortDisplayName=CL6-A\nport.6.ByPortWWN=50060e8010000050\n"
					+ "hostgroup.4.SPort=5\nhostgroup.4.SHostgroupID=0\nhostgroup.4.StrHostgroupNickName=6A-G00\n");
		}
		out = program.waitFor("Associators " + HOST_GROUP_01 + " HITACHI_SCSIPCForSCSIArbitraryLogicalUnit", "2 instance(s)", 30);
		assertTrue(out, out.contains("DeviceID = 112\n") && out.contains("DeviceID = 113\n") && out.contains("2 instance(s)"));
		out = program.run("Associators " + String.format(LU, "113", SYSTEM) + " HITACHI_SCSIPCForSCSIArbitraryLogicalUnit");
		assertTrue(out, out.contains("DeviceID = 0.1\n") && out.contains("1 instance(s)"));
		out = program.waitFor("EnumerateInstances HITACHI_SCSIProtocolController", "DeviceID = 5.0\n", 30);
		assertTrue(out, out.contains("DeviceID = 5.0\n") && out.contains("4 instance(s)"));
	}

	/** The masking views of a hardware ID name its host group's endpoint once, however many LU paths the group has. */
	@Test
	public void maskingViewsNameEachEndOnce() {
		String out = program.run("Associators HITACHI_StorageHardwareID.InstanceID=\"" + SYSTEM + ".210000E08B000002\" HITACHI_MaskingMappingView");
		String endpoint = "HITACHI_SCSIProtocolEndpoint.CreationClassName=\"HITACHI_SCSIProtocolEndpoint\",Name=\"50060E8010000000\"";
		assertTrue(out, out.contains(endpoint) && out.indexOf(endpoint) == out.lastIndexOf(endpoint));
	}

	/** A logical unit path with the storage processor's name, or of a volume that is no command device, is not found. */
	@Test
	public void logicalUnitPathsMustNameACommandDevice() {
		String out = program.run("GetInstance " + String.format(LU, "0", SYSTEM + ".0"));
		assertTrue(out, out.contains(NOT_FOUND));
		out = program.run("GetInstance " + String.format(LU, "0", SYSTEM));
		assertTrue(out, out.contains(NOT_FOUND));
	}

	/** Each WWN of host group 0.1 holds its privilege; the service's methods are reached and not supported. */
	@Test
	public void showsThePrivilegesOfTheHostGroups() {
		String out = program.run("EnumerateInstances HITACHI_AuthorizedPrivilege");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".0.0.1.210000E08B000001\n")
				&& out.contains("InstanceID = " + SYSTEM + ".0.0.1.210000E08B000002\n") && out.contains("2 instance(s)"));
		out = program.run("Associators HITACHI_StorageHardwareID.InstanceID=\"" + SYSTEM + ".210000E08B000002\" HITACHI_AuthorizedSubject");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".0.0.1.210000E08B000002\n") && out.contains("1 instance(s)"));
		out = program.run("Associators HITACHI_AuthorizedPrivilege.InstanceID=\"" + SYSTEM + ".0.0.1.210000E08B000002\" HITACHI_AuthorizedTarget");
		assertTrue(out, out.contains("DeviceID = 0.1\n") && out.contains("1 instance(s)"));
		assertTrue(program.run("InvokeMethod " + LUN_MASK_SERVICE + " AssignAccess").contains("ReturnValue = 1\n"));
		assertTrue(program.run("InvokeMethod " + LUN_MASK_SERVICE + " RemoveAccess").contains("ReturnValue = 1\n"));
	}

	/** A privilege of another system or an unknown WWN is not found; an unknown method is not found. */
	@Test
	public void privilegeMistakesAreRefused() {
		String out = program.run("GetInstance HITACHI_AuthorizedPrivilege.InstanceID=\"VSP G1000.999999.0.0.1.210000E08B000001\"");
		assertTrue(out, out.contains(NOT_FOUND));
		out = program.run("GetInstance HITACHI_AuthorizedPrivilege.InstanceID=\"" + SYSTEM + ".0.0.1.210000E08B000009\"");
		assertTrue(out, out.contains(NOT_FOUND));
		out = program.run("InvokeMethod " + LUN_MASK_SERVICE + " GrantAll");
		assertTrue(out, out.contains("CIM_ERR_METHOD_NOT_FOUND"));
	}
}
