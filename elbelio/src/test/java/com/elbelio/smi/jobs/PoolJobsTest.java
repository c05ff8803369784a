/*
 * Appends an empty parity group and a path-less 10 GiB volume to the array's data file once, then
 * waits until the program shows both. With them it checks that a thin pool can be made from that
 * volume and deleted, each step as a job. It also checks that deleting the empty normal pool only
 * hides it, that it stays hidden after another data change and a restart, and that creating a pool
 * from the primordial pool shows it again. All tests share one RunningProgram and its data file,
 * so each change made here stays for the later tests.
 */
package com.elbelio.smi.jobs;

import static com.elbelio.smi.jobs.VolumeJobsTest.SERVICE;
import static com.elbelio.smi.jobs.VolumeJobsTest.VOLUME;
import static com.elbelio.smi.jobs.VolumeJobsTest.completed;
import static com.elbelio.smi.jobs.VolumeJobsTest.ref;
import static com.elbelio.smi.jobs.VolumeJobsTest.value;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A thin pool created from a volume and deleted, as jobs; a normal pool (an empty array group)
 * hidden, still hidden after a change on the array and a restart, and made visible again.
 */
public class PoolJobsTest {
	/**
	 * Its quotes are escaped already because it is only ever placed inside a quoted string[]
	 * argument; POOL_1_3 is plain and goes through ref where needed.
	 */
	private static final String PRIMORDIAL = "HITACHI_StoragePoolPrimordial.InstanceID=\\\"VSP G1000.410001.Primordial\\\"";
	private static final String POOL_1_3 = "HITACHI_StoragePool.InstanceID=\"VSP G1000.410001.1.32\"";

	/** Made on the array: an empty parity group 1-3, and a 10 GiB volume 0:40 in 1-1 without paths. */
	@BeforeClass
	public static void addAnEmptyGroupAndAFreeVolume() throws Exception {
		RunningProgram p = RunningProgram.get();
		// Appending keeps the array's existing data; the leading newline separates the first new
		// key from the file's last line. Volume SLDEV 64 has 20971520 LBAs × 512 bytes =
		// 10737418240 bytes.
		Files.write(p.dataFile.toPath(), ("\npg.90.IPG=3\npg.90.IRaidLevel=1\npg.90.SPDEVCount=2\npg.90.LPDEVSize=1258291200\npg.90.LPGLBASize=2516582400\n"
				+ "vdev.90.IPG=3\nvdev.90.IVDEV=1\nvdev.90.LVDEVLBASize=2516582400\n"
				+ "ldev.90.SCU=0\nldev.90.SLDEV=64\nldev.90.IFB4=1\nldev.90.IPG=1\nldev.90.IVDEV=1\nldev.90.LLDEVSize=10485760\nldev.90.LLDEVLBASize=20971520\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// The two waits make sure the program has reloaded the file before any test runs; if
		// either times out, the tests that rely on it fail later.
		p.waitFor("GetInstance " + VOLUME + "\"64\"", "DeviceID = 64", 60);
		p.waitFor("GetInstance " + POOL_1_3, "InstanceID = ", 60);
	}

	@Test
	public void createsAndDeletesAThinPool() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyStoragePool InExtents:string[]=\"" + ref(VOLUME + "\"64\"")
				+ "\" ElementName=pool-new");
		assertTrue(out, out.contains("ReturnValue = 4096"));
		String job = value(out, "Job");
		completed(p, job);
		out = p.run("Associators " + job + " HITACHI_AffectedJobElementThinProvisioningPool");
		// 10737418240 bytes is the whole of volume 64, so the new pool is made of that one volume.
		assertTrue(out, out.contains("ElementName = pool-new") && out.contains("TotalManagedSpace = 10737418240"));
		// Takes the pool's object path from the output's first line.
		String pool = out.substring(out.indexOf("HITACHI_ThinProvisioningPool."), out.indexOf('\n'));

		out = p.run("InvokeMethod " + SERVICE + " DeleteStoragePool Pool:ref=\"" + ref(pool) + "\"");
		assertTrue(out, out.contains("ReturnValue = 4096"));
		completed(p, value(out, "Job"));
		out = p.run("EnumerateInstances HITACHI_ThinProvisioningPool");
		assertFalse(out, out.contains("pool-new"));
	}

	@Test
	public void hidesAndShowsANormalPool() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("InvokeMethod " + SERVICE + " DeleteStoragePool Pool:ref=\"" + ref(POOL_1_3) + "\"");
		// ReturnValue 0 with no job: a normal pool is hidden at once, not deleted on the array.
		assertTrue(out, out.contains("ReturnValue = 0"));
		out = p.run("EnumerateInstances HITACHI_StoragePool");
		assertFalse(out, out.contains(POOL_1_3));
		// hidden still after a change on the array (a volume 0:41 in 1-1) and a restart
		Files.write(p.dataFile.toPath(), "\nldev.91.SCU=0\nldev.91.SLDEV=65\nldev.91.IFB4=1\nldev.91.IPG=1\nldev.91.IVDEV=1\nldev.91.LLDEVSize=10485760\nldev.91.LLDEVLBASize=20971520\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// Seeing volume 65 proves the program has re-read the changed file before the restart.
		p.waitFor("GetInstance " + VOLUME + "\"65\"", "DeviceID = 65", 60);
		p.restart();
		// The trailing newline keeps the match to pool 1.0 exactly; once it is listed, the program
		// has reloaded after the restart.
		out = p.waitFor("EnumerateInstances HITACHI_StoragePool", "InstanceID = VSP G1000.410001.1.0\n", 60);
		assertTrue(out, out.contains("InstanceID = VSP G1000.410001.1.0\n") && !out.contains(POOL_1_3));
		out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyStoragePool InPools:string[]=\"" + PRIMORDIAL + "\" Size:uint64=1073741824");
		// The 1 GiB request is answered at once (0) by showing the hidden pool again, named in the
		// Pool output.
		assertTrue(out, out.contains("ReturnValue = 0") && out.contains("Pool = " + POOL_1_3));
		out = p.run("EnumerateInstances HITACHI_StoragePool");
		assertTrue(out, out.contains(POOL_1_3));
		// no hidden group is left to make a pool of: 4097
		out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyStoragePool InPools:string[]=\"" + PRIMORDIAL + "\" Size:uint64=1073741824");
		assertTrue(out, out.contains("ReturnValue = 4097"));
	}

	@Test
	public void poolMistakes() throws Exception {
		RunningProgram p = RunningProgram.get();
		// pools with volumes are not deleted: 6
		String out = p.run("InvokeMethod " + SERVICE + " DeleteStoragePool Pool:ref=\"HITACHI_StoragePool.InstanceID=\\\"VSP G1000.410001.1.0\\\"\"");
		assertTrue(out, out.contains("ReturnValue = 6"));
		// Thin pool 1 holds thin volumes, so it is refused in the same way as normal pool 1-1.
		out = p.run("InvokeMethod " + SERVICE + " DeleteStoragePool Pool:ref=\"HITACHI_ThinProvisioningPool.InstanceID=\\\"VSP G1000.410001.1\\\"\"");
		assertTrue(out, out.contains("ReturnValue = 6"));
		// two InPools, or neither InPools nor InExtents: 5
		out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyStoragePool InPools:string[]=\"" + PRIMORDIAL + "\" InPools:string[]=\""
				+ PRIMORDIAL + "\" Size:uint64=1073741824");
		assertTrue(out, out.contains("ReturnValue = 5"));
		out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyStoragePool ElementName=pool-x");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// a volume with paths (0:00) is no pool volume: 5
		out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyStoragePool InExtents:string[]=\"" + ref(VOLUME + "\"0\"") + "\"");
		assertTrue(out, out.contains("ReturnValue = 5"));
	}
}
