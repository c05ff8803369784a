/*
 * Checks the local mirror pairs that the program builds from the array's pair data, reading them
 * by enumeration, by path and from either volume. The pair and volume paths come from
 * SnapshotInventoryTest's helpers. The last test edits the program's data file in place. It first
 * moves one pair to a new source volume and then removes that pair, checking the indications
 * collected by two subscriptions and the pair list that follows.
 */
package com.elbelio.smi.replication;

import static com.elbelio.smi.replication.SnapshotInventoryTest.pair;
import static com.elbelio.smi.replication.SnapshotInventoryTest.volume;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Local mirror pairs (HITACHI_StorageSynchronized) and their polling indications. */
public class LocalMirrorTest {
	@Test
	public void mirrorPairsAreListedAndFoundFromTheirVolumes() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("EnumerateInstances HITACHI_StorageSynchronized");
		assertTrue(out, out.contains("SyncedElement = " + volume(3)) && out.contains("SyncType = 6"));
		// Volume 2 is the SystemElement and volume 3 the SyncedElement, the same pair that the
		// enumeration above shows.
		out = p.run("GetInstance " + pair("HITACHI_StorageSynchronized", 2, 3));
		assertTrue(out, out.contains("CopyState = 3"));
		out = p.run("References " + volume(2) + " HITACHI_StorageSynchronized");
		assertTrue(out, out.contains("SyncedElement = " + volume(3)));
	}

	@Test
	public void mirrorPairIsFoundFromItsTarget() throws Exception {
		String out = RunningProgram.get().run("References " + volume(3) + " HITACHI_StorageSynchronized");
		assertTrue(out, out.contains("SystemElement = " + volume(2)) && out.contains("1 instance(s)"));
	}

	@Test
	public void unknownMirrorPairIsNotFound() throws Exception {
		// No pair links volume 2 to volume 1, so this path must fail with CIM_ERR_NOT_FOUND.
		String out = RunningProgram.get().run("GetInstance " + pair("HITACHI_StorageSynchronized", 2, 1));
		assertTrue(out, out.contains("CIM_ERR_NOT_FOUND"));
	}

	/**
	 * A pair made and a pair removed on the array reach the subscribers at the next poll; a volume's
	 * last pair deleted on the array leaves the list.
	 */
	@Test
	public void pairChangesOnTheArrayAreIndicated() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("Subscribe SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized");
		out += p.run("Subscribe SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized");
		// The two Subscribe replies are joined first, so one assertion covers the output of both.
		assertTrue(out, out.contains("Subscribed hostexample-2"));
		// the mirror 0:02 - 0:04 becomes 0:01 - 0:04
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		// Only pair 2's source line changes, from SLDEV 2 to 1, which the program must report as
		// one pair deleted and one created.
		Files.write(p.dataFile.toPath(), data.replace("pair.2.SLDEV=2\n", "pair.2.SLDEV=1\n").getBytes(StandardCharsets.UTF_8));
		// Waits in one-second steps, at most 60 times, but only for the deletion; the creation is
		// checked straight after, so it must have arrived by then.
		for (int i = 0; i < 60 && !p.events().contains("CIM_InstDeletion"); i++) {
			Thread.sleep(1000);
		}
		String created = "", deleted = "";
		// Splitting on "Indication: " makes each piece start with one indication's class path, and
		// that prefix decides whether the piece goes to created or to deleted.
		for (String indication : p.events().split("Indication: ")) {
			created += indication.startsWith("root/hitachi/smis:CIM_InstCreation") ? indication : "";
			deleted += indication.startsWith("root/hitachi/smis:CIM_InstDeletion") ? indication : "";
		}
		// Inside an indication the element path is a quoted string, so each inner quote carries a
		// backslash, and the expected text is escaped the same way.
		assertTrue(created, created.contains("SystemElement = \"" + volume(1).replace("\"", "\\\"")));
		assertTrue(deleted, deleted.contains("SystemElement = \"" + volume(2).replace("\"", "\\\"")));
		assertTrue(deleted, deleted.contains("SyncedElement = \"" + volume(4).replace("\"", "\\\"")));
		// the mirror 0:01 - 0:04, the last pair of 0:01, is deleted
		data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		// The pattern drops every line whose key begins with pair.2., so no field of that pair is
		// left in the file.
		Files.write(p.dataFile.toPath(), data.replaceAll("pair\\.2\\.[^\n]*\n", "").getBytes(StandardCharsets.UTF_8));
		// After the change only the mirror from volume 2 to volume 3 remains, and volume 4, now in
		// no pair, has no associators.
		out = p.waitFor("EnumerateInstances HITACHI_StorageSynchronized", "1 instance(s)", 30);
		assertTrue(out, out.contains("1 instance(s)") && out.contains("SyncedElement = " + volume(3)));
		out = p.run("Associators " + volume(4) + " HITACHI_StorageSynchronized");
		assertTrue(out, out.contains("0 instance(s)"));
	}
}
