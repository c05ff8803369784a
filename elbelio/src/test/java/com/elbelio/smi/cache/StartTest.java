package com.elbelio.smi.cache;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The program starts under the host, logs on to the array and fills its cache. */
public class StartTest {
	@Test
	public void enumeratesTheArrayOfTheDataFile() throws Exception {
		String out = RunningProgram.get().run("EnumerateInstances HITACHI_StorageSystem");
		assertTrue(out, out.contains("Name = VSP G1000.410001"));
		assertTrue(out, out.contains("1 instance(s)"));
	}

	/** A reset logs off, connects again, and the program answers and follows the array after it. */
	@Test
	public void resetConnectsAgainAndFollowsTheArray() throws Exception {
		RunningProgram p = RunningProgram.get();
		new HitachiCacheMangerService().reset();
		String data = new String(Files.readAllBytes(p.dataFile.toPath()), StandardCharsets.UTF_8);
		Files.write(p.dataFile.toPath(), data.replace("name.1.Name=boot-vol", "name.1.Name=after-reset").getBytes(StandardCharsets.UTF_8));
		String out = p.waitFor("EnumerateInstances HITACHI_StorageVolume", "ElementName = after-reset", 30);
		assertTrue(out, out.contains("ElementName = after-reset"));
		out = p.run("EnumerateInstances HITACHI_StorageSystem");
		assertTrue(out, out.contains("1 instance(s)"));
	}
}
