/*
 * Drives the running program through the life of a setting made on storage capabilities.
 * CreateSetting on a capabilities path returns the new setting's path, and PoolsTest.value pulls
 * it from the output so that GetInstance, ModifyInstance and DeleteInstance can address it. The
 * create call must therefore come before any read, change or delete of that setting. The tests
 * also cover the refusals: a SettingType other than 2 or 3, a value outside the allowed range, and
 * a path that names no setting.
 */
package com.elbelio.smi.pools;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/** A setting made by CreateSetting on the capabilities, read, changed and deleted. */
public class SettingsTest {
	/**
	 * Has the same InstanceID as storage pool 1.0 in VolumesTest; the key is quoted inside the
	 * object path given on the command line.
	 */
	private static final String CAPS_1_1 = "HITACHI_StorageCapabilities.InstanceID=\"VSP G1000.410001.1.0\"";

	@Test
	public void createdSettingIsReadModifiedAndDeleted() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("InvokeMethod " + CAPS_1_1 + " CreateSetting SettingType:uint16=3");
		assertTrue(out, out.contains("ReturnValue = 0"));
		String setting = PoolsTest.value(out, "NewSetting");
		assertTrue(out, setting.contains("HITACHI_GeneratedStorageSetting.InstanceID="));

		out = p.run("GetInstance " + setting);
		// A fresh type-3 setting starts with ChangeableType 1, stripe length 4 and the name
		// RAID5(3D+1P), and the modify below changes the first of these.
		assertTrue(out, out.contains("ChangeableType = 1") && out.contains("ExtentStripeLength = 4"));
		assertTrue(out, out.contains("ElementName = RAID5(3D+1P)"));
		out = p.run("ModifyInstance " + setting + " ChangeableType:uint16=2");
		assertTrue(out, out.contains("Modified"));
		out = p.run("GetInstance " + setting);
		assertTrue(out, out.contains("ChangeableType = 2"));

		assertTrue(p.run("DeleteInstance " + setting).contains("Deleted"));
		// Reading again after the delete shows the setting is really gone, not just that
		// DeleteInstance printed Deleted.
		out = p.run("GetInstance " + setting);
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	@Test
	public void aChangeKeepsTheEarlierChanges() throws Exception {
		RunningProgram p = RunningProgram.get();
		String setting = PoolsTest.value(p.run("InvokeMethod " + CAPS_1_1 + " CreateSetting SettingType:uint16=3"), "NewSetting");
		assertTrue(p.run("ModifyInstance " + setting + " ExtentStripeLengthMax:uint16=8").contains("Modified"));
		// The second modify names only ChangeableType, so ExtentStripeLengthMax still reading 8
		// shows that a change merges into the stored setting rather than replacing it.
		assertTrue(p.run("ModifyInstance " + setting + " ChangeableType:uint16=2").contains("Modified"));
		String out = p.run("GetInstance " + setting);
		assertTrue(out, out.contains("ChangeableType = 2") && out.contains("ExtentStripeLengthMax = 8"));
	}

	@Test
	public void createSettingWantsSettingTypeTwoOrThree() throws Exception {
		RunningProgram p = RunningProgram.get();
		// The empty string leaves SettingType out and 4 lies outside 2 and 3; each must give
		// ReturnValue 5 and no NewSetting.
		for (String args : new String[] { "", " SettingType:uint16=4" }) {
			String out = p.run("InvokeMethod " + CAPS_1_1 + " CreateSetting" + args);
			assertTrue(out, out.contains("ReturnValue = 5") && !out.contains("NewSetting"));
		}
	}

	@Test
	public void badValuesAndUnknownSettingsAreRefused() throws Exception {
		RunningProgram p = RunningProgram.get();
		String setting = PoolsTest.value(p.run("InvokeMethod " + CAPS_1_1 + " CreateSetting SettingType:uint16=2"), "NewSetting");
		String out = p.run("ModifyInstance " + setting + " DataRedundancyGoal:uint16=7");
		assertTrue(out, out.contains("CIM_ERR_INVALID_PARAMETER"));
		out = p.run("GetInstance " + setting);
		// The refused modify to 7 must leave the goal at its created value of 1.
		assertTrue(out, out.contains("DataRedundancyGoal = 1"));

		// A well-formed path whose number 999 matches no created setting.
		String unknown = "HITACHI_GeneratedStorageSetting.InstanceID=\"GeneratedStorageSetting.VSP G1000.410001.999.1.0\"";
		out = p.run("DeleteInstance " + unknown);
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	@Test
	public void primordialCapabilitiesMakeAPrimordialSetting() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("InvokeMethod HITACHI_StorageCapabilitiesOfPrimordialPool.InstanceID=\"VSP G1000.410001.Primordial\" CreateSetting SettingType:uint16=3");
		String setting = PoolsTest.value(out, "NewSetting");
		assertTrue(out, setting.contains("HITACHI_GeneratedStorageSettingOfPrimordialPool.InstanceID="));
		out = p.run("GetInstance " + setting);
		// A primordial setting allows redundancy from 1 to 2, so the goal of 2 below is inside the
		// range, unlike the 7 refused on an ordinary setting.
		assertTrue(out, out.contains("DataRedundancyMax = 2") && out.contains("DataRedundancyMin = 1"));
		assertTrue(p.run("ModifyInstance " + setting + " DataRedundancyGoal:uint16=2").contains("Modified"));
		assertTrue(p.run("GetInstance " + setting).contains("DataRedundancyGoal = 2"));
	}
}
