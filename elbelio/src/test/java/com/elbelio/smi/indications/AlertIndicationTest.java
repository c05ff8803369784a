/*
 * Checks the alert indications delivered to the host of the shared proxy-mode program. Each test
 * subscribes, edits the data file to cause the alert, then polls the host's event output through
 * LifecycleIndicationTest.waitForEvent. That output only grows, so each check looks for text that
 * belongs to the event it expects.
 */
package com.elbelio.smi.indications;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/** Alert indications for new error-log entries and for thin pools passing their thresholds. */
public class AlertIndicationTest {
	@Test
	public void aNewErrorLogEntryIsAlerted() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("Subscribe select * from HITACHI_AlertIndication");
		assertTrue(out, out.startsWith("Subscribed"));
		// Appends error-log entry 9. The expected EventTime is its date and time fields joined as
		// digits.
		Files.write(p.dataFile.toPath(), ("\nerrlog.9.StrEventListDate=2026/03/01\nerrlog.9.StrEventListTime=12:00:00\n"
				+ "errlog.9.StrEventListREFCODE=21a000\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		String events = LifecycleIndicationTest.waitForEvent(p, "EventID = 21a000", 10);
		assertTrue(events, events.contains("EventID = 21a000\n"));
		assertTrue(events, events.contains("PerceivedSeverity = 5\n"));
		assertTrue(events, events.contains("EventTime = 20260301120000"));
		assertTrue(events, !events.contains("EventID = 7fff00"));
	}

	/** DRM28 when the use passes the pool's threshold, DRM29 past the depletion one, DRM30 when it falls back. */
	@Test
	public void thinPoolThresholdsAreAlerted() throws Exception {
		RunningProgram p = RunningProgram.get();
		// One subscription per message ID, since each filter matches a single MessageID.
		for (String id : new String[] { "DRM28", "DRM29", "DRM30" }) {
			String out = p.run("Subscribe SELECT * FROM CIM_AlertIndication WHERE OwningEntity='SNIA' and MessageID='" + id + "'");
			assertTrue(out, out.startsWith("Subscribed"));
		}
		// Each step replaces the value the step before set, so the three steps must run in this
		// order, starting from a value of 2.
		setPoolUsed(p, "2", "80000");
		String events = LifecycleIndicationTest.waitForEvent(p, "nearing available limit", 30);
		// The message names pool identifier 1, the pool whose LPoolUsed is edited here.
		assertTrue(events, events.contains("Pool with identifier 1 capacity in use nearing available limit.\n    AlertingManagedElement"));
		setPoolUsed(p, "80000", "90000");
		events = LifecycleIndicationTest.waitForEvent(p, "exceeded available limit", 30);
		assertTrue(events, events.contains("Pool with identifier 1 capacity in use exceeded available limit."));
		setPoolUsed(p, "90000", "2");
		events = LifecycleIndicationTest.waitForEvent(p, "condition cleared", 30);
		assertTrue(events, events.contains("Pool with identifier 1 capacity condition cleared."));
	}

	/** The indication class has no instances. */
	@Test
	public void enumeratingTheIndicationClassIsNotSupported() throws Exception {
		String out = RunningProgram.get().run("EnumerateInstances HITACHI_AlertIndication");
		assertTrue(out, out.contains("CIM_ERR_NOT_SUPPORTED"));
	}

	/**
	 * Replaces the whole line, newline included, so the current value must equal from exactly.
	 * Otherwise nothing changes and the following wait runs out.
	 */
	private static void setPoolUsed(RunningProgram p, String from, String to) throws Exception {
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		Files.write(p.dataFile.toPath(), data.replace("pool.1.LPoolUsed=" + from + "\n", "pool.1.LPoolUsed=" + to + "\n")
				.getBytes(StandardCharsets.UTF_8));
	}
}
