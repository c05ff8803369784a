package com.elbelio.smi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/**
 * Volumes created and deleted by the storage configuration service as jobs,
 * followed until they complete; the result shows on the next read.
 */
public class VolumeJobsTest {
	static final String SERVICE = "HITACHI_StorageConfigurationService.CreationClassName=\"HITACHI_StorageConfigurationService\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",Name=\"StorageConfigurationService\",SystemName=\"VSP G1000.410001\"";
	static final String VOLUME = "HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"VSP G1000.410001\",DeviceID=";
	private static final String POOL_1_1 = "HITACHI_StoragePool.InstanceID=\\\"VSP G1000.410001.1.0\\\"";
	private static final String THIN_POOL_1 = "HITACHI_ThinProvisioningPool.InstanceID=\\\"VSP G1000.410001.1\\\"";

	@Test
	public void createsNormalAndThinVolumes() throws Exception {
		RunningProgram p = RunningProgram.get();
		String normal = p.run("InvokeMethod " + SERVICE + " CreateOrModifyElementFromStoragePool ElementType:uint16=2"
				+ " Size:uint64=10737418240 InPool:ref=\"" + POOL_1_1 + "\" ElementName=new-vol");
		assertTrue(normal, normal.contains("ReturnValue = 4096"));
		String thin = p.run("InvokeMethod " + SERVICE + " CreateElementsFromStoragePool ElementType:uint16=5 Size:uint64=1073741824"
				+ " ElementCount:uint64=2 ElementNames:string[]=thin-a ElementNames:string[]=thin-b InPool:ref=\"" + THIN_POOL_1 + "\"");
		assertTrue(thin, thin.contains("ReturnValue = 4096"));

		String out = completed(p, value(normal, "Job"));
		out = p.run("Associators " + value(normal, "Job") + " HITACHI_AffectedJobElementStorageVolume");
		assertTrue(out, out.contains("ElementName = new-vol") && out.contains("NumberOfBlocks = 20971520"));
		completed(p, value(thin, "Job"));
		out = p.run("EnumerateInstances HITACHI_StorageVolume");
		assertTrue(out, out.contains("ElementName = thin-a") && out.contains("ElementName = thin-b"));
		// without ElementNames, ElementCount unnamed volumes
		String unnamed = p.run("InvokeMethod " + SERVICE + " CreateElementsFromStoragePool ElementType:uint16=5 Size:uint64=1073741824"
				+ " ElementCount:uint64=2 InPool:ref=\"" + THIN_POOL_1 + "\"");
		assertTrue(unnamed, unnamed.contains("ReturnValue = 4096"));
		completed(p, value(unnamed, "Job"));
	}

	@Test
	public void createsNormalVolumeOfTheRequestedSize() throws Exception {
		RunningProgram p = RunningProgram.get();
		// 49152000 bytes is 48000 KiB, not a whole number of MiB: the volume has 96000 blocks
		String normal = p.run("InvokeMethod " + SERVICE + " CreateOrModifyElementFromStoragePool ElementType:uint16=2"
				+ " Size:uint64=49152000 InPool:ref=\"" + POOL_1_1 + "\" ElementName=exact-vol");
		assertTrue(normal, normal.contains("ReturnValue = 4096"));
		completed(p, value(normal, "Job"));
		String out = p.run("Associators " + value(normal, "Job") + " HITACHI_AffectedJobElementStorageVolume");
		assertTrue(out, out.contains("ElementName = exact-vol"));
		assertEquals(out, "96000", value(out, "NumberOfBlocks"));
	}

	@Test
	public void deletesNormalAndThinVolumes() throws Exception {
		RunningProgram p = RunningProgram.get();
		// 0:04 is a normal volume in 1-1, 0:21 a thin volume in pool 1; neither has paths
		String normal = p.run("InvokeMethod " + SERVICE + " ReturnToStoragePool TheElement:ref=\"" + ref(VOLUME + "\"4\"") + "\"");
		assertTrue(normal, normal.contains("ReturnValue = 4096"));
		String thin = p.run("InvokeMethod " + SERVICE + " ReturnToStoragePool TheElement:ref=\"" + ref(VOLUME + "\"33\"") + "\"");
		assertTrue(thin, thin.contains("ReturnValue = 4096"));
		completed(p, value(normal, "Job"));
		completed(p, value(thin, "Job"));
		String out = p.run("GetInstance " + VOLUME + "\"4\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
		out = p.run("GetInstance " + VOLUME + "\"33\"");
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	@Test
	public void sizeAndArgumentChecks() throws Exception {
		RunningProgram p = RunningProgram.get();
		String create = "InvokeMethod " + SERVICE + " CreateOrModifyElementFromStoragePool ElementType:uint16=2 InPool:ref=\"" + POOL_1_1 + "\"";
		// too small: 4097 with the smallest size the pool takes, which is then accepted
		String out = p.run(create + " Size:uint64=1048576");
		assertTrue(out, out.contains("ReturnValue = 4097"));
		assertEquals(out, "49152000", value(out, "Size"));
		out = p.run(create + " Size:uint64=" + value(out, "Size"));
		assertTrue(out, out.contains("ReturnValue = 4096"));
		// larger than the free area of the array group: 4097
		out = p.run(create + " Size:uint64=2199023255552");
		assertTrue(out, out.contains("ReturnValue = 4097"));
		// an element type other than 2 or 5, and a Size missing: 5
		out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyElementFromStoragePool ElementType:uint16=3 Size:uint64=1073741824 InPool:ref=\""
				+ POOL_1_1 + "\"");
		assertTrue(out, out.contains("ReturnValue = 5"));
		out = p.run(create);
		assertTrue(out, out.contains("ReturnValue = 5"));
		// ElementNames that do not match ElementCount: 5
		out = p.run("InvokeMethod " + SERVICE + " CreateElementsFromStoragePool ElementType:uint16=5 Size:uint64=1073741824"
				+ " ElementCount:uint64=2 ElementNames:string[]=only-one InPool:ref=\"" + THIN_POOL_1 + "\"");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// a volume with LU paths (0:00) is not deleted: 6; no TheElement: 5
		out = p.run("InvokeMethod " + SERVICE + " ReturnToStoragePool TheElement:ref=\"" + ref(VOLUME + "\"0\"") + "\"");
		assertTrue(out, out.contains("ReturnValue = 6"));
		out = p.run("InvokeMethod " + SERVICE + " ReturnToStoragePool Pool:ref=\"" + THIN_POOL_1 + "\"");
		assertTrue(out, out.contains("ReturnValue = 5"));
	}

	/** Follows the job until it is completed (JobState 7), within two and a half minutes. */
	public static String completed(RunningProgram p, String job) throws InterruptedException {
		String out = p.waitFor("GetInstance " + job, "JobState = 7", 150);
		assertTrue(out, out.contains("JobState = 7") && out.contains("ErrorCode = 0"));
		return out;
	}

	/** A path as the value of a ref argument: its quotes escaped. */
	static String ref(String path) {
		return path.replace("\"", "\\\"");
	}

	public static String value(String out, String name) {
		for (String line : out.split("\n")) {
			if (line.trim().startsWith(name + " = ")) {
				return line.trim().substring(name.length() + 3);
			}
		}
		return null;
	}
}
