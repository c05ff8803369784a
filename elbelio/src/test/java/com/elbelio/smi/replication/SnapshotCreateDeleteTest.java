/*
 * Creates and deletes snapshot pairs through the replication service and checks the pair list
 * after each job. create builds a CreateElementReplica call for a source volume. job checks that a
 * call started a job and polls that job until it completes or fails. pairs reads the current
 * snapshot pairs into a set of source:target device IDs. The tests compare these sets before and
 * after, look pairs up by path, and expect bad arguments to return 5, while a pool the array lacks
 * starts a job that then fails.
 */
package com.elbelio.smi.replication;

import static com.elbelio.smi.replication.SnapshotInventoryTest.pair;
import static com.elbelio.smi.replication.SnapshotInventoryTest.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** CreateElementReplica makes a snapshot pair; ModifyReplicaSynchronization(19) deletes one. */
public class SnapshotCreateDeleteTest {
	/**
	 * Has no namespace prefix, unlike the volume and pair paths taken from SnapshotInventoryTest.
	 */
	private static final String SERVICE = "HITACHI_ReplicationService.CreationClassName=\"HITACHI_ReplicationService\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",Name=\"ReplicationService\",SystemName=\"VSP G1000.410001\"";
	/**
	 * Used with find, so the first "Job = " in the reply supplies the job path.
	 */
	private static final Pattern JOB = Pattern.compile("Job = (\\S+)");
	/**
	 * The \s+ lets the match cross the line break between the SystemElement and SyncedElement
	 * lines; group 1 is the source's DeviceID and group 2 the target's.
	 */
	private static final Pattern PAIR = Pattern.compile("SystemElement = [^\\n]*DeviceID=\"(\\d+)\"\\s+SyncedElement = [^\\n]*DeviceID=\"(\\d+)\"");

	private static String create(RunningProgram p, int source, String more) {
		// more is appended as it is, so callers start it with a space; with "" only the source and
		// the fixed SyncType, Mode and WaitForCopyState are sent.
		return p.run("InvokeMethod " + SERVICE + " CreateElementReplica SourceElement:ref=" + volume(source)
				+ " SyncType:uint16=7 Mode:uint16=2 WaitForCopyState:uint16=4" + more);
	}

	/** Waits for the job the method returned and gives its final state. */
	private static String job(RunningProgram p, String invoked) throws InterruptedException {
		// A reply without 4096 carries no job, so it fails here before any job lookup is tried.
		assertTrue(invoked, invoked.contains("ReturnValue = 4096"));
		Matcher m = JOB.matcher(invoked);
		assertTrue(invoked, m.find());
		String out = p.run("GetInstance " + m.group(1));
		// Polls once a second for up to about a minute and returns the last output even if neither
		// state was reached, so the caller's assertion fails with that output.
		for (int i = 0; i < 60 && !out.contains("JobState = 7") && !out.contains("JobState = 10"); i++) {
			Thread.sleep(1000);
			out = p.run("GetInstance " + m.group(1));
		}
		return out;
	}

	/** The snapshot pairs as "P-vol:S-vol" device IDs. */
	private static Set<String> pairs(RunningProgram p) {
		Set<String> ret = new HashSet<String>();
		Matcher m = PAIR.matcher(p.run("EnumerateInstances HITACHI_SnapshotSynchronized"));
		while (m.find()) {
			// Each pair becomes one string, for example source 0 with target 50 gives "0:50", and
			// the set holds a pair listed twice only once.
			ret.add(m.group(1) + ":" + m.group(2));
		}
		return ret;
	}

	/**
	 * Two snapshots asked for one after the other both get an unpaired snapshot volume of their own,
	 * though the cache shows the first pair only at the next version check.
	 */
	@Test
	public void createdSnapshotsShowOnTheNextRead() throws Exception {
		RunningProgram p = RunningProgram.get();
		Set<String> before = pairs(p);
		// Both requests are sent before either job is awaited, so the second target is chosen
		// while the first pair is not yet listed.
		String first = create(p, 0, " ElementName=snap-of-0");
		String second = create(p, 1, "");
		String out = job(p, first);
		assertTrue(out, out.contains("JobState = 7"));
		out = job(p, second);
		assertTrue(out, out.contains("JobState = 7"));
		Set<String> made = pairs(p);
		made.removeAll(before);
		// Exactly two new entries means that both pairs were listed after their jobs finished and
		// that neither request reused a pair already there.
		assertEquals(made.toString(), 2, made.size());
		String sVol = null;
		for (String pair : made) {
			// Takes the target of the pair whose source is 0; with {"0:50", "1:51"} sVol is "50",
			// and the check below passes because "1:50" is absent.
			sVol = pair.startsWith("0:") ? pair.substring(2) : sVol;
		}
		assertTrue(made.toString(), null != sVol && !made.contains("1:" + sVol));
		out = p.run("GetInstance " + volume(Integer.parseInt(sVol)));
		// The ElementName argument of the first call must show on the target volume it was given.
		assertTrue(out, out.contains("ElementName = snap-of-0"));
	}

	@Test
	public void deletedSnapshotIsGoneOnTheNextRead() throws Exception {
		RunningProgram p = RunningProgram.get();
		// the pair is found once the program has cached the array's snapshot pairs
		String synchronization = pair("root/hitachi/smis:HITACHI_SnapshotSynchronized", 1, 49);
		// The reply is not kept; the call only holds the test until the pair can be read by its
		// path.
		p.waitFor("GetInstance " + synchronization, "CopyState = 4", 60);
		String out = job(p, p.run("InvokeMethod " + SERVICE + " ModifyReplicaSynchronization Operation:uint16=19 Synchronization:ref="
				+ synchronization));
		// Operation 19 deletes the pair, and once its job completes the enumeration is read
		// straight away with no wait.
		assertTrue(out, out.contains("JobState = 7"));
		out = p.run("EnumerateInstances HITACHI_SnapshotSynchronized");
		assertFalse(out, out.contains("SyncedElement = " + volume(49)));
		// Volume 48's pair must still be listed, so only the named pair was removed.
		assertTrue(out, out.contains("SyncedElement = " + volume(48)));
	}

	@Test
	public void wrongArgumentsAreInvalidParameters() throws Exception {
		RunningProgram p = RunningProgram.get();
		// SyncType 6, the mirror type seen in LocalMirrorTest, is sent here, and Mode is also left
		// out of this call.
		String out = p.run("InvokeMethod " + SERVICE + " CreateElementReplica SourceElement:ref=" + volume(0)
				+ " SyncType:uint16=6 WaitForCopyState:uint16=4");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// Volume 50 is one of the unpaired snapshot volumes that SnapshotInventoryTest lists,
		// given here as an explicit target.
		out = create(p, 0, " TargetElement:ref=" + volume(50));
		assertTrue(out, out.contains("ReturnValue = 5"));
		// a volume without LU paths cannot be a snapshot source
		out = create(p, 2, "");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// A StoragePoolSetting with InstanceID x is given where the failing-pool test below uses a
		// SnapshotPoolSetting.
		out = create(p, 0, " TargetSettingGoal:ref=root/hitachi/smis:HITACHI_StoragePoolSetting.InstanceID=\"x\"");
		assertTrue(out, out.contains("ReturnValue = 5"));
		String modify = "InvokeMethod " + SERVICE + " ModifyReplicaSynchronization Synchronization:ref=";
		// Operation 8 is refused, whereas 19 is the only operation that GetSupportedOperations
		// reports.
		out = p.run(modify + pair("root/hitachi/smis:HITACHI_SnapshotSynchronized", 0, 48) + " Operation:uint16=8");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// SnapshotInventoryTest expects source 0 with target 49 to be not found, so deleting that
		// pair is refused.
		out = p.run(modify + pair("root/hitachi/smis:HITACHI_SnapshotSynchronized", 0, 49) + " Operation:uint16=19");
		assertTrue(out, out.contains("ReturnValue = 5"));
		// A mirror pair path passed to the snapshot deletion is refused as well.
		out = p.run(modify + pair("root/hitachi/smis:HITACHI_StorageSynchronized", 2, 3) + " Operation:uint16=19");
		assertTrue(out, out.contains("ReturnValue = 5"));
	}

	@Test
	public void snapshotInAPoolTheArrayDoesNotHaveFailsTheJob() throws Exception {
		RunningProgram p = RunningProgram.get();
		// Unlike the refusals above, this call is accepted with a job; pool 7 is rejected only
		// while the job runs, which ends in JobState 10 with the message.
		String out = job(p, create(p, 0, " TargetSettingGoal:ref=root/hitachi/smis:HITACHI_SnapshotPoolSetting.InstanceID="
				+ "\"HITACHI_SnapshotPoolSetting.VSP G1000.410001.7\""));
		assertTrue(out, out.contains("JobState = 10") && out.contains("No snapshot pool with ID 7"));
	}
}
