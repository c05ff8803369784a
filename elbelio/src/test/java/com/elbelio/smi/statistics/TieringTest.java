package com.elbelio.smi.statistics;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tiering, from the tier information of the array's tiered thin pool; its methods are not supported. */
public class TieringTest {
	private static final String NS = "root/hitachi/smis:";
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String SERVICE = NS + "HITACHI_TierService.SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\""
			+ SYSTEM + "\",CreationClassName=\"HITACHI_TierService\",Name=\"TierService\"";
	private static final String DOMAIN = NS + "HITACHI_TierDomain.CreationClassName=\"HITACHI_TierDomain\",Name=\"" + SYSTEM + ".1\"";

	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	/** The tiered pool 1 is a tier domain with two tiers, each holding the pool volume of its tier. */
	@Test
	public void theTieredPoolIsATierDomainWithItsTiers() {
		String out = program.run("EnumerateInstances HITACHI_TierDomain");
		assertTrue(out, out.contains("Name = " + SYSTEM + ".1\n") && out.contains("1 instance(s)"));
		out = program.run("Associators " + DOMAIN + " HITACHI_TierDomainStorageTier");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".1.0") && out.contains("InstanceID = " + SYSTEM + ".1.1"));
		assertTrue(out, out.contains("2 instance(s)"));
		out = program.run("Associators " + NS + "HITACHI_StorageTier.InstanceID=\"" + SYSTEM + ".1.1\" HITACHI_MemberOfStorageTier");
		assertTrue(out, out.contains("DeviceID = 17") && out.contains("1 instance(s)"));
		out = program.run("Associators " + DOMAIN + " HITACHI_TierDomainAssociatedStoragePool");
		assertTrue(out, out.contains("InstanceID = " + SYSTEM + ".1\n"));
	}

	/** The tier service's link to a tier is found by its path; the same link from another tier service is not. */
	@Test
	public void theTierServiceLinkToATierIsFoundOnlyFromTheTierService() {
		String link = NS + "HITACHI_TierServiceAffectsElementStorageTier.AffectingElement=\"" + SERVICE.replace("\"", "\\\"")
				+ "\",AffectedElement=\"" + (NS + "HITACHI_StorageTier.InstanceID=\"" + SYSTEM + ".1.0\"").replace("\"", "\\\"") + "\"";
		String out = program.run("GetInstance " + link);
		assertTrue(out, out.contains("AffectedElement = " + NS + "HITACHI_StorageTier.InstanceID=\"" + SYSTEM + ".1.0\""));
		out = program.run("GetInstance " + link.replace("Name=\\\"TierService\\\"", "Name=\\\"Other\\\""));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	/** The methods answer 1 (not supported); unknown methods, missing arguments and other keys are refused. */
	@Test
	public void methodsAreNotSupported() {
		assertTrue(program.run("InvokeMethod " + SERVICE + " CreateStorageTier").contains("ReturnValue = 1"));
		assertTrue(program.run("InvokeMethod " + DOMAIN + " RequestDataMovementStateChange RequestedState:uint16=2")
				.contains("ReturnValue = 1"));
		assertTrue(program.run("InvokeMethod " + DOMAIN + " RequestDataMovementStateChange").contains("ReturnValue = 5"));
		String out = program.run("InvokeMethod " + SERVICE + " MoveToTier");
		assertTrue(out, out.contains("CIM_ERR_METHOD_NOT_FOUND"));
		out = program.run("GetInstance " + SERVICE.replace("Name=\"TierService\"", "Name=\"Other\""));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = program.run("GetInstance " + NS + "HITACHI_StorageTier.InstanceID=\"" + SYSTEM + ".1.7\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}
}
