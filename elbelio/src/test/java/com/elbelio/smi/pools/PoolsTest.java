/*
 * Checks the pools of the parity groups, the capabilities that follow each group's RAID level, and
 * the size and stripe queries. The queries are run with different element types, on the primordial
 * pool, on an unknown pool, and with a Goal setting made by CreateSetting. Results are read from
 * "name = value" lines in the program's output with the value helper.
 */
package com.elbelio.smi.pools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/** The pools of the array groups, their capabilities and the size queries. */
public class PoolsTest {
	private static final String POOL_1_1 = "HITACHI_StoragePool.InstanceID=\"VSP G1000.410001.1.0\"";
	private static final String CAPS_1_2 = "HITACHI_StorageCapabilities.InstanceID=\"VSP G1000.410001.1.16\"";

	@Test
	public void bothParityGroupsArePoolsWithASizeRange() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("EnumerateInstances HITACHI_StoragePool");
		// Parity groups 1-1 and 1-2 each appear as a pool.
		assertTrue(out, out.contains("Name = StoragePool:VSP G1000.410001.1-1"));
		assertTrue(out, out.contains("Name = StoragePool:VSP G1000.410001.1-2"));
		// The free space is read first so the reported maximum can be compared with it.
		String free = value(p.run("GetInstance " + POOL_1_1), "RemainingManagedSpace");

		out = p.run("InvokeMethod " + POOL_1_1 + " GetSupportedSizeRange ElementType:uint16=3");
		assertTrue(out, out.contains("ReturnValue = 0"));
		// 49152000 bytes is 96000 blocks of 512 bytes.
		assertEquals(out, "49152000", value(out, "MinimumVolumeSize"));
		// the one free area of the array group is the largest volume it takes
		assertEquals(out, free, value(out, "MaximumVolumeSize"));
		assertEquals(out, "1048576", value(out, "VolumeSizeDivisor"));
	}

	@Test
	public void capabilitiesAndStripeQueriesFollowTheRaidLevel() throws Exception {
		RunningProgram p = RunningProgram.get();
		// 1-2 is RAID6(6D+2P)
		String out = p.run("GetInstance " + CAPS_1_2);
		// In RAID6(6D+2P), redundancy 2 is the two parity drives and stripe length 8 is 6 data
		// plus 2 parity drives.
		assertTrue(out, out.contains("PackageRedundancyDefault = 2"));
		assertTrue(out, out.contains("ExtentStripeLengthDefault = 8"));
		assertTrue(out, out.contains("ParityLayoutDefault = 2"));
		out = p.run("InvokeMethod " + CAPS_1_2 + " GetSupportedStripeLengths");
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("StripeLengths = {8}"));
		out = p.run("InvokeMethod " + CAPS_1_2 + " GetSupportedParityLayouts");
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("ParityLayout = {3}"));
		out = p.run("InvokeMethod " + CAPS_1_2 + " GetSupportedStripeDepths");
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("StripeDepths = {}"));
		// The two range queries fail with codes 2 and 3.
		assertTrue(p.run("InvokeMethod " + CAPS_1_2 + " GetSupportedStripeDepthRange").contains("ReturnValue = 2"));
		assertTrue(p.run("InvokeMethod " + CAPS_1_2 + " GetSupportedStripeLengthRange").contains("ReturnValue = 3"));
	}

	@Test
	public void sizeQueriesAnswerDefaultsOrNotFound() throws Exception {
		RunningProgram p = RunningProgram.get();
		// With no ElementType, or with ElementType 2, the query succeeds but reports a maximum of
		// 0; only type 3 gives a real range.
		for (String args : new String[] { "", " ElementType:uint16=2" }) {
			String out = p.run("InvokeMethod " + POOL_1_1 + " GetSupportedSizeRange" + args);
			assertTrue(out, out.contains("ReturnValue = 0") && out.contains("MaximumVolumeSize = 0"));
		}
		String out = p.run("InvokeMethod " + POOL_1_1 + " GetSupportedSizes");
		// GetSupportedSizes answers 2 with an empty list.
		assertTrue(out, out.contains("ReturnValue = 2") && out.contains("Sizes = {}"));
		out = p.run("InvokeMethod HITACHI_StoragePoolPrimordial.InstanceID=\"VSP G1000.410001.Primordial\" GetSupportedSizeRange ElementType:uint16=3");
		assertTrue(out, out.contains("ReturnValue = 2"));
		// No pool has InstanceID 1.5, so both the method call and GetInstance are not found.
		String unknown = "HITACHI_StoragePool.InstanceID=\"VSP G1000.410001.1.5\"";
		out = p.run("InvokeMethod " + unknown + " GetSupportedSizeRange ElementType:uint16=3");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = p.run("GetInstance " + unknown);
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	@Test
	public void aGoalOfAnotherRaidLevelGivesNoSizes() throws Exception {
		RunningProgram p = RunningProgram.get();
		// A setting made from 1-2's RAID6 capabilities and one made from 1-1's own; value picks
		// each new setting's path from the NewSetting output line.
		String raid6 = value(p.run("InvokeMethod " + CAPS_1_2 + " CreateSetting SettingType:uint16=3"), "NewSetting");
		String raid5 = value(p.run("InvokeMethod HITACHI_StorageCapabilities.InstanceID=\"VSP G1000.410001.1.0\" CreateSetting SettingType:uint16=3"), "NewSetting");
		// A Goal of a RAID level other than pool 1-1's gives a maximum of 0, while 1-1's own
		// setting gives the usual range.
		String out = p.run("InvokeMethod " + POOL_1_1 + " GetSupportedSizeRange ElementType:uint16=3 Goal:ref=" + raid6);
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("MaximumVolumeSize = 0"));
		out = p.run("InvokeMethod " + POOL_1_1 + " GetSupportedSizeRange ElementType:uint16=3 Goal:ref=" + raid5);
		assertTrue(out, out.contains("MinimumVolumeSize = 49152000") && !out.contains("MaximumVolumeSize = 0"));
	}

	/** The value printed for a property or out-argument, or null. */
	static String value(String out, String name) {
		// Both sides are trimmed, and the " = " in the prefix keeps "Size" from matching "SizeX =
		// ". For "  Size = 49152000" and name Size, the text after 4 + 3 characters, "49152000",
		// is returned. The first matching line wins.
		for (String line : out.split("\n")) {
			if (line.trim().startsWith(name + " = ")) {
				return line.trim().substring(name.length() + 3);
			}
		}
		// When no line matches, the null makes the caller's assertEquals fail with the output as
		// its message.
		return null;
	}
}
