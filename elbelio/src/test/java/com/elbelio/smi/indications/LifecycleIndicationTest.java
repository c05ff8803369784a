/*
 * Checks volume and array-group lifecycle indications. Each test subscribes on the shared program,
 * edits the data file and polls the host's accumulated event output. waitForEvent is shared with
 * AlertIndicationTest.
 */
package com.elbelio.smi.indications;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Lifecycle indications of the volumes, for a change made on the array. */
public class LifecycleIndicationTest {
	@Test
	public void createdAndDeletedVolumesAreIndicated() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("Subscribe SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume");
		assertTrue(out, out.startsWith("Subscribed"));
		out = p.run("Subscribe SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume");
		assertTrue(out, out.startsWith("Subscribed"));
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		// The multiline regex drops every ldev 4 line, and ldev 20 with SLDEV 5 is added in the
		// same write. The test expects a deletion for DeviceID 3 and a creation for DeviceID 5.
		Files.write(p.dataFile.toPath(), (data.replaceAll("(?m)^ldev\\.4\\..*\\n", "")
				+ "\nldev.20.SCU=0\nldev.20.SLDEV=5\nldev.20.IFB4=1\nldev.20.IPG=1\nldev.20.IVDEV=0\n"
				+ "ldev.20.LLDEVSize=1048576\nldev.20.LLDEVLBASize=2097152\n").getBytes(StandardCharsets.UTF_8));
		// The first wait covers the refresh, and the second adds little time when both events
		// arrive together.
		String events = waitForEvent(p, "CIM_InstDeletion", 30);
		events = waitForEvent(p, "CIM_InstCreation", 10);
		// (?s) lets .* span lines, so the DeviceID may appear anywhere after the event class line.
		assertTrue(events, events.matches("(?s).*CIM_InstCreation\\n.*DeviceID=\"5\".*"));
		assertTrue(events, events.matches("(?s).*CIM_InstDeletion\\n.*DeviceID=\"3\".*"));
	}

	/** An array group removed on the array is indicated. */
	@Test
	public void removedArrayGroupIsIndicated() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("Subscribe SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_ArrayGroup");
		assertTrue(out, out.startsWith("Subscribed"));
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		// Dropping every vdev 2 line is expected to remove one array group.
		Files.write(p.dataFile.toPath(), data.replaceAll("(?m)^vdev\\.2\\..*\\n", "").getBytes(StandardCharsets.UTF_8));
		String events = waitForEvent(p, "HITACHI_ArrayGroup", 30);
		// The event line must read CIM_InstDeletion, though the subscription named
		// HITACHI_InstDeletion.
		assertTrue(events, events.matches("(?s).*CIM_InstDeletion\\n.*HITACHI_ArrayGroup.*"));
	}

	/** A filter query the provider does not list is refused. */
	@Test
	public void anUnsupportedQueryIsRefused() throws Exception {
		// The extra Name condition turns a listed query into one the provider does not list.
		String out = RunningProgram.get().run("Subscribe SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.Name = 'x'");
		assertTrue(out, out.contains("Provider does not support the requested indication filter"));
	}

	/**
	 * Polls every half second, up to seconds × 2 times, then returns the whole output whether or
	 * not the text appeared, leaving the assertion to the caller.
	 */
	static String waitForEvent(RunningProgram p, String text, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 2 && !p.events().contains(text); i++) {
			Thread.sleep(500);
		}
		return p.events();
	}
}
