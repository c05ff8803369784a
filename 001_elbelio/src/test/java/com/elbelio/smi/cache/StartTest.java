package com.elbelio.smi.cache;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/** J01: the program starts under the host, logs on to the array and fills its cache. */
public class StartTest {
	@Test
	public void enumeratesTheArrayOfTheDataFile() throws Exception {
		String out = RunningProgram.get().run("EnumerateInstances HITACHI_StorageSystem");
		assertTrue(out, out.contains("Name = VSP G1000.410001"));
		assertTrue(out, out.contains("1 instance(s)"));
	}
}
