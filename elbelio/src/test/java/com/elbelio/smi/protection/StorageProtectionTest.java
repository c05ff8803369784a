/*
 * Sends Protect calls to the running program's storage protection service and checks the text
 * replies. protect fills a volume's DeviceID into the shared volume path and builds an
 * InvokeMethod line from it. A call that is accepted returns a job path. The test waits for that
 * job, then follows it to the volume it affected and reads the per-volume protection settings.
 * Calls that are refused must return 5 or a CIM error instead of a job.
 */
package com.elbelio.smi.protection;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Storage protection (data retention) of a volume through the Protect job. */
public class StorageProtectionTest {
	private static final String NS = "root/hitachi/smis:";
	private static final String SYSTEM = "VSP G1000.410001";
	private static final String SERVICE = NS + "HITACHI_StorageProtectionService.CreationClassName=\"HITACHI_StorageProtectionService\","
			+ "Name=\"StorageProtectionService\",SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\"";
	/**
	 * Holds one %s for the DeviceID, so String.format(VOLUME, "3") gives a path ending in
	 * DeviceID="3".
	 */
	private static final String VOLUME = NS + "HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"" + SYSTEM + "\",DeviceID=\"%s\"";

	/**
	 * Shared by every test in the class and set once in start, before any of them runs.
	 */
	private static RunningProgram program;

	@BeforeClass
	public static void start() throws Exception {
		program = RunningProgram.get();
	}

	private static String protect(String deviceID, String args) {
		// args follows the TheElement reference after one space, so each extra argument is written
		// in the same Name:type=value form.
		return program.run("InvokeMethod " + SERVICE + " Protect TheElement:ref=" + String.format(VOLUME, deviceID) + " " + args);
	}

	/** Protect makes volume 1 read only for 30 days and volume 3 with no limit; the job completes and the settings show it. */
	@Test
	public void protectsAVolume() throws Exception {
		// Volume 3's call only has to be accepted here; its job is not awaited, and its setting is
		// checked last through waitFor.
		assertTrue(protect("3", "Access:uint16=2 ProtectionExpirationSpecified:uint16=3").contains("ReturnValue = 4096"));
		String out = protect("1", "Access:uint16=2 ProtectionExpirationSpecified:uint16=2 RemainingProtectionTime:datetime=00000030000000.000000:000");
		assertTrue(out, out.contains("ReturnValue = 4096"));
		// Because the leading .* is greedy, the replacement keeps the token after the last "
		// Job = " in the reply, which is the job path used by the next two commands.
		String job = out.replaceAll("(?s).*    Job = (\\S+).*", "$1");
		// The reply from waitFor is asserted again, so if completion never shows, the assertion
		// fails and prints the last output.
		out = program.waitFor("GetInstance " + job, "JobState = 7", 30);
		assertTrue(out, out.contains("JobState = 7") && out.contains("ErrorCode = 0"));
		out = program.run("Associators " + job + " HITACHI_AffectedJobElementStorageVolume");
		// The newline after 1 stops DeviceID = 10 or 11 from matching, and one instance means the
		// job affected volume 1 only.
		assertTrue(out, out.contains("DeviceID = 1\n") && out.contains("1 instance(s)"));
		out = program.waitFor("GetInstance " + NS + "HITACHI_StorageProtectionSetting.InstanceID=\"" + SYSTEM + ".1\"", "Access = 2", 30);
		assertTrue(out, out.contains("Access = 2") && out.contains("ProtectionExpirationSpecified = 2")
				&& out.contains("RemainingProtectionTime = 00000030000000.000000:000"));
		// Volume 0 is not part of any call in this test, so its setting still shows Access 1 and
		// ProtectionExpirationSpecified 1.
		out = program.run("GetInstance " + NS + "HITACHI_StorageProtectionSetting.InstanceID=\"" + SYSTEM + ".0\"");
		assertTrue(out, out.contains("Access = 1") && out.contains("ProtectionExpirationSpecified = 1"));
		out = program.waitFor("GetInstance " + NS + "HITACHI_StorageProtectionSetting.InstanceID=\"" + SYSTEM + ".3\"", "Access = 2", 30);
		assertTrue(out, out.contains("Access = 2") && out.contains("ProtectionExpirationSpecified = 3"));
	}

	/** Arguments out of range and unknown methods are refused before any job is made. */
	@Test
	public void refusesWrongArguments() {
		// These calls use volume 2, which protectsAVolume does not touch, except the third, whose
		// DeviceID 99 names no volume; each must return 5 and no job.
		assertTrue(protect("2", "Access:uint16=3").contains("ReturnValue = 5"));
		assertTrue(protect("2", "Access:uint16=2 DenyAsCopyTarget:boolean=true LUNMappingConfigurable:boolean=true").contains("ReturnValue = 5"));
		assertTrue(protect("99", "Access:uint16=2").contains("ReturnValue = 5"));
		// Unprotect is not a method this service answers, so the reply is a CIM error rather than
		// a ReturnValue.
		String out = program.run("InvokeMethod " + SERVICE + " Unprotect");
		assertTrue(out, out.contains("CIM_ERR_METHOD_NOT_FOUND"));
	}

	/** A volume that is not an open volume (a mainframe LDEV added on the array) can not be protected. */
	@Test
	public void refusesAVolumeThatIsNotOpen() throws Exception {
		// The true argument opens the program's data file for appending, so these lines are added
		// after the existing data.
		try (FileWriter w = new FileWriter(program.dataFile, true)) {
			w.write("\ntable.EmulationID.13=3390-9A\ntable.Emulationtype.3390-9A=13\nldev.90.SCU=0\nldev.90.SLDEV=5\nldev.90.IFB4=1\n"
					+ "ldev.90.IPG=1\nldev.90.IVDEV=1\nldev.90.IEmulationType=13\nldev.90.OpenVolume=false\n"
					+ "ldev.90.LLDEVSize=5242880\nldev.90.LLDEVLBASize=10485760\n");
		}
		String line = "InvokeMethod " + SERVICE + " Protect TheElement:ref=" + String.format(VOLUME, "5") + " Access:uint16=2";
		// The Protect line itself is passed to waitFor, as is done elsewhere after the data file
		// changes, so the refusal is looked for until the appended volume is known; the limit is
		// 60 here against 30 for the settings.
		String out = program.waitFor(line, "which is OPEN", 60);
		assertTrue(out, out.contains("Must pass in a DeviceNumber which is OPEN"));
	}
}
