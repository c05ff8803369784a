/*
 * Checks that the program's cache picks up edits made to the array's data file. Each test rewrites
 * the shared data file of the one proxy-mode program in this JVM, then polls an enumeration until
 * the change shows. The edits stay for the rest of the class, so any later test sees the renamed
 * and added volume, the changed tier control value and the extra ports.
 */
package com.elbelio.smi.cache;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** A change made on the array shows on a later read, after VersionCheckInterval. */
public class CacheFollowsArrayTest {
	@Test
	public void addedAndRenamedVolumesShow() throws Exception {
		RunningProgram p = RunningProgram.get();
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		// Renames volume 2 and appends ldev 20 with SLDEV 5, which the test expects as DeviceID 5.
		// Both edits go into one whole-file write.
		Files.write(p.dataFile.toPath(), (data.replace("name.2.Name=data-vol", "name.2.Name=renamed-vol")
				+ "\nldev.20.SCU=0\nldev.20.SLDEV=5\nldev.20.IFB4=1\nldev.20.IPG=1\nldev.20.IVDEV=0\n"
				+ "ldev.20.LLDEVSize=1048576\nldev.20.LLDEVLBASize=2097152\n").getBytes(StandardCharsets.UTF_8));
		// The trailing newline keeps the match from accepting a longer ID that starts with 5.
		String out = p.waitFor("EnumerateInstances HITACHI_StorageVolume", "DeviceID = 5\n", 30);
		assertTrue(out, out.contains("DeviceID = 5\n"));
		// The wait is shorter because the rename came in the same write as the added volume.
		out = p.waitFor("EnumerateInstances HITACHI_StorageVolume", "ElementName = renamed-vol", 10);
		assertTrue(out, out.contains("ElementName = renamed-vol"));
		assertTrue(out, !out.contains("ElementName = data-vol"));
	}

	/** A thin pool whose tier allocation is turned off on the array is no longer a tier domain. */
	@Test
	public void aPoolWithTierAllocationTurnedOffIsNoTierDomain() throws Exception {
		RunningProgram p = RunningProgram.get();
		String out = p.run("EnumerateInstances HITACHI_TierDomain");
		assertTrue(out, out.contains("1 instance(s)"));
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		// Replacing the whole line, newline included, changes only an entry whose value is exactly
		// 0x80.
		Files.write(p.dataFile.toPath(), data.replace("pool.1.STierControlInfo=0x80\n", "pool.1.STierControlInfo=0\n")
				.getBytes(StandardCharsets.UTF_8));
		out = p.waitFor("EnumerateInstances HITACHI_TierDomain", "0 instance(s)", 30);
		assertTrue(out, out.contains("0 instance(s)"));
	}

	@Test
	public void addedMainframePortsShow() throws Exception {
		RunningProgram p = RunningProgram.get();
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		Files.write(p.dataFile.toPath(), (data + "\nport.6.SPort=5\nport.6.StrPortDisplayName=CL6-A\nport.6.ByPortKindNo=3\n"
				+ "port.6.ByPortWWN=50060e8010000050\nport.7.SPort=6\nport.7.StrPortDisplayName=CL7-A\nport.7.ByPortKindNo=3\n"
				+ "port.7.ByPortWWN=50060e8010000060\n").getBytes(StandardCharsets.UTF_8));
		// Seven instances assumes five ports before the two added here. The WWNs come back in
		// upper case.
		String out = p.waitFor("EnumerateInstances HITACHI_FCPort", "7 instance(s)", 30);
		assertTrue(out, out.contains("7 instance(s)") && out.contains("DeviceID = 50060E8010000050\n")
				&& out.contains("DeviceID = 50060E8010000060\n"));
		// The added ports also show as SB protocol endpoints whose Name is the upper-case WWN.
		out = p.run("EnumerateInstances HITACHI_SBProtocolEndpoint");
		assertTrue(out, out.contains("Name = 50060E8010000050\n") && out.contains("Name = 50060E8010000060\n"));
	}
}
