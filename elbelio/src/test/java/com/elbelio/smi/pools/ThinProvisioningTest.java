/*
 * Checks thin provisioning pools as the running program reports them: pool 1 with its two thin
 * volumes and size queries, a pool 3 that appears after records for it are appended to the
 * program's data file, and the capabilities and generated setting of a thin pool. The running
 * program picks up appended records, so that test polls with waitFor instead of reading once.
 * Unknown pool ids and a size query without ElementType are checked for their fixed answers.
 */
package com.elbelio.smi.pools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.io.FileWriter;

import org.junit.Test;

/** Thin provisioning pools, their volumes, capabilities and size queries. */
public class ThinProvisioningTest {
	private static final String POOL_1 = "HITACHI_ThinProvisioningPool.InstanceID=\"VSP G1000.410001.1\"";

	@Test
	public void thinPoolShowsItsVolumesAndSizeRange() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("GetInstance " + POOL_1);
		assertTrue(out, out.contains("ElementName = thin-pool-1"));
		// two pool volumes of 50 GiB
		assertTrue(out, out.contains("TotalManagedSpace = 107374182400"));
		// Volumes 32 and 33 come from pool 1, and the instance count rules out a third.
		out = p.run("Associators " + POOL_1 + " HITACHI_AllocatedFromThinProvisioningPool");
		assertTrue(out, out.contains("DeviceID=\"32\"") && out.contains("DeviceID=\"33\"") && out.contains("2 instance(s)"));

		out = p.run("InvokeMethod " + POOL_1 + " GetSupportedSizeRange ElementType:uint16=3");
		assertTrue(out, out.contains("ReturnValue = 0"));
		// The minimum size equals the divisor, so the smallest volume is one divisor step; the
		// maximum is checked as an exact number.
		assertEquals(out, "44040192", PoolsTest.value(out, "MinimumVolumeSize"));
		assertEquals(out, "3298467512320", PoolsTest.value(out, "MaximumVolumeSize"));
		assertEquals(out, "44040192", PoolsTest.value(out, "VolumeSizeDivisor"));
		// GetSupportedSizes gives a thin pool no list: ReturnValue 2 with an empty Sizes.
		out = p.run("InvokeMethod " + POOL_1 + " GetSupportedSizes");
		assertTrue(out, out.contains("ReturnValue = 2") && out.contains("Sizes = {}"));
	}

	@Test
	public void aThinPoolMadeOnTheArrayAppearsWithItsVolume() throws Exception {
		RunningProgram p = RunningProgram.get();
		// pool 3 on pool volume 0:05 (10 GiB in 1-1) with thin volume 0:22
		try (FileWriter w = new FileWriter(p.dataFile, true)) {
			// The leading newline puts the first ldev.90 key on a line of its own even if the file
			// does not end in one. Record 90 is the pool volume for pool 3, and record 91 is the
			// thin volume 0:22, which is SLDEV 34 in hex. In each record LLDEVLBASize is twice
			// LLDEVSize, for example 20971520 against 10485760.
			w.write("\nldev.90.SCU=0\nldev.90.SLDEV=5\nldev.90.IFB4=1\nldev.90.IPG=1\nldev.90.IVDEV=1\nldev.90.LLDEVSize=10485760\n"
					+ "ldev.90.LLDEVLBASize=20971520\nldev.90.BPoolVol=true\nldev.90.SPoolID=3\nldev.90.LPoolVolPages=238\n"
					+ "ldev.91.SCU=0\nldev.91.SLDEV=34\nldev.91.IFB4=0x10\nldev.91.IPG=3\nldev.91.IVDEV=0\nldev.91.ByVolumeType=3\n"
					+ "ldev.91.AOUVvol=true\nldev.91.Vvol=true\nldev.91.InternalVolume=false\nldev.91.SPoolID=3\n"
					+ "ldev.91.LLDEVSize=5242880\nldev.91.LLDEVLBASize=10485760\n"
					+ "pool.3.SPoolId=3\npool.3.ByPoolKind=2\npool.3.LPoolUsed=0\npool.3.LPoolUsedPages=0\n");
		}
		String pool3 = "HITACHI_ThinProvisioningPool.InstanceID=\"VSP G1000.410001.3\"";
		// Waits until pool 3 is listed; that listing then holds 10737418240 (10 GiB) for pool 3
		// beside 107374182400 for pool 1.
		String out = p.waitFor("EnumerateInstances HITACHI_ThinProvisioningPool", "VSP G1000.410001.3\"", 30);
		assertTrue(out, out.contains("TotalManagedSpace = 10737418240") && out.contains("TotalManagedSpace = 107374182400"));
		// The thin volume can show up after the pool, so the association is also polled until it
		// yields one volume, DeviceID 34.
		out = p.waitFor("Associators " + pool3 + " HITACHI_AllocatedFromThinProvisioningPool", "1 instance(s)", 10);
		assertTrue(out, out.contains("DeviceID=\"34\""));
		out = p.run("EnumerateInstances HITACHI_StorageCapabilitiesOfThinProvisioningPool");
		// Each thin pool, old or new, gets its own capabilities instance with the pool's
		// InstanceID.
		assertTrue(out, out.contains("InstanceID = VSP G1000.410001.3") && out.contains("InstanceID = VSP G1000.410001.1"));
	}

	@Test
	public void sizeRangeWithoutElementTypeOrOfAnUnknownPool() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("InvokeMethod " + POOL_1 + " GetSupportedSizeRange");
		// Without ElementType the call still succeeds but gives both sizes as 0.
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("MinimumVolumeSize = 0") && out.contains("MaximumVolumeSize = 0"));
		String unknown = "HITACHI_ThinProvisioningPool.InstanceID=\"VSP G1000.410001.9\"";
		out = p.run("InvokeMethod " + unknown + " GetSupportedSizeRange ElementType:uint16=3");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		// Pool 9 is not in the data, so the method call and a plain read both fail with not found.
		out = p.run("GetInstance " + unknown);
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	@Test
	public void thinCapabilitiesHaveNoStripesAndMakeAThinSetting() throws Exception {
		RunningProgram p = RunningProgram.get();
		String caps = "HITACHI_StorageCapabilitiesOfThinProvisioningPool.InstanceID=\"VSP G1000.410001.1\"";
		// Thin capabilities offer no parity layouts or stripe lengths: ReturnValue 2 and empty
		// lists.
		String out = p.run("InvokeMethod " + caps + " GetSupportedParityLayouts");
		assertTrue(out, out.contains("ReturnValue = 2") && out.contains("ParityLayout = {}"));
		out = p.run("InvokeMethod " + caps + " GetSupportedStripeLengths");
		assertTrue(out, out.contains("ReturnValue = 2") && out.contains("StripeLengths = {}"));

		String setting = PoolsTest.value(p.run("InvokeMethod " + caps + " CreateSetting SettingType:uint16=2"), "NewSetting");
		// CreateSetting on thin capabilities gives the thin setting class, not
		// HITACHI_GeneratedStorageSetting.
		assertTrue(setting, setting.contains("HITACHI_GeneratedThinProvisioningPoolSetting.InstanceID="));
		out = p.run("GetInstance " + setting);
		assertTrue(out, out.contains("ThinProvisionedPoolType = 9") && out.contains("PackageRedundancyGoal = 0"));
	}
}
