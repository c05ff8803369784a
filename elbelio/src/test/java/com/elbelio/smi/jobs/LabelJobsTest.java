/*
 * Renames volumes in two ways and checks the result: through CreateOrModifyVolumeLabel, which runs
 * as a job, and through ModifyInstance. The job is then traced to the volume it affected and to
 * the service that owns it, and from the volume back to the job. The tests build paths from
 * VolumeJobsTest's SERVICE and VOLUME strings; VOLUME ends in "DeviceID=", so each caller appends
 * a quoted device number.
 */
package com.elbelio.smi.jobs;

import static com.elbelio.smi.jobs.VolumeJobsTest.SERVICE;
import static com.elbelio.smi.jobs.VolumeJobsTest.VOLUME;
import static com.elbelio.smi.jobs.VolumeJobsTest.completed;
import static com.elbelio.smi.jobs.VolumeJobsTest.ref;
import static com.elbelio.smi.jobs.VolumeJobsTest.value;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/** A rename followed as a job with its affected and owning elements; renames by ModifyInstance. */
public class LabelJobsTest {
	/**
	 * Written unescaped because it is used as a whole path, not placed inside a quoted ref
	 * argument.
	 */
	private static final String THIN_POOL_1 = "HITACHI_ThinProvisioningPool.InstanceID=\"VSP G1000.410001.1\"";

	@Test
	public void followsTheJobToItsElements() throws Exception {
		RunningProgram p = RunningProgram.get();
		// ref escapes the quotes of the volume path because the path sits inside the quoted
		// TargetVolume value.
		String out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyVolumeLabel TargetVolume:ref=\"" + ref(VOLUME + "\"2\"") + "\" Label=label-2");
		assertTrue(out, out.contains("ReturnValue = 4096"));
		String job = value(out, "Job");
		completed(p, job);
		out = p.run("EnumerateInstances HITACHI_ConcreteJob");
		// Only the text from InstanceID= onward is matched, so the check does not depend on how
		// the part before the key is printed.
		assertTrue(out, out.contains(job.substring(job.indexOf("InstanceID="))));
		out = p.run("Associators " + job + " HITACHI_AffectedJobElementStorageVolume");
		assertTrue(out, out.contains("DeviceID = 2") && out.contains("ElementName = label-2") && out.contains("1 instance(s)"));
		out = p.run("Associators " + job + " HITACHI_StorageCSOwningJobElement");
		assertTrue(out, out.contains("HITACHI_StorageConfigurationService.") && out.contains("1 instance(s)"));
		// and back from the volume to its job
		out = p.run("References " + VOLUME + "\"2\" HITACHI_AffectedJobElementStorageVolume");
		assertTrue(out, out.contains("AffectingElement = ") && out.contains(job.substring(job.indexOf("InstanceID="))));
	}

	@Test
	public void renamesAVolumeAndAThinPool() throws Exception {
		RunningProgram p = RunningProgram.get();
		// ModifyInstance answers Modified at once; the new names are then read back with polling,
		// for up to 30 seconds each.
		String out = p.run("ModifyInstance " + VOLUME + "\"3\" ElementName=renamed-3");
		assertTrue(out, out.contains("Modified"));
		out = p.run("ModifyInstance " + THIN_POOL_1 + " ElementName=renamed-pool");
		assertTrue(out, out.contains("Modified"));
		out = p.waitFor("GetInstance " + VOLUME + "\"3\"", "ElementName = renamed-3", 30);
		assertTrue(out, out.contains("ElementName = renamed-3"));
		out = p.waitFor("GetInstance " + THIN_POOL_1, "ElementName = renamed-pool", 30);
		assertTrue(out, out.contains("ElementName = renamed-pool"));
	}

	@Test
	public void renameMistakes() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("ModifyInstance " + VOLUME + "\"3\" Caption=other");
		// Only ElementName may be changed; any other property is refused with CIM_ERR_FAILED.
		assertTrue(out, out.contains("CIM_ERR_FAILED") && out.contains("can not modify Caption"));
		out = p.run("ModifyInstance " + VOLUME + "\"3\" ElementName=bad*name");
		// The '*' makes the name invalid.
		assertTrue(out, out.contains("is not valid"));
		// a TargetVolume without DeviceID: 5
		out = p.run("InvokeMethod " + SERVICE + " CreateOrModifyVolumeLabel TargetVolume:ref=\"HITACHI_StorageVolume.SystemName=\\\"VSP G1000.410001\\\"\" Label=x");
		assertTrue(out, out.contains("ReturnValue = 5"));
	}
}
