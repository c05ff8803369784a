package com.elbelio.jserver.soma;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.RunningProgram;

import org.junit.Test;

/**
 * In embedded mode, against an array that needs the program-product licence: the stand-in
 * never reports a valid licence, so every signed-in request is refused, whatever the user.
 */
public class SignInTest {
	private static final String RETURN_TO_POOL = "InvokeMethod HITACHI_StorageConfigurationService."
			+ "CreationClassName=\"HITACHI_StorageConfigurationService\",Name=\"StorageConfigurationService\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"VSP G1000.410001\" ReturnToStoragePool "
			+ "TheElement:ref=HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\",DeviceID=\"4\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"VSP G1000.410001\"";

	@Test
	public void theLicenceCheckRefusesSignedInUsers() throws Exception {
		RunningProgram p = RunningProgram.getEmbedded();
		p.host.login("smis-user", "smis-pass");
		String out = p.run("EnumerateInstances HITACHI_StorageSystem");
		assertTrue(out, out.contains("CIM_ERR_ACCESS_DENIED"));
		out = p.run(RETURN_TO_POOL);
		assertTrue(out, out.contains("CIM_ERR_ACCESS_DENIED"));
	}

	/** A sign-in without a password is refused before the licence is asked. */
	@Test
	public void aMissingPasswordIsRefused() throws Exception {
		RunningProgram p = RunningProgram.getEmbedded();
		p.host.login("smis-user", null);
		String out = p.run("EnumerateInstances HITACHI_StorageSystem");
		assertTrue(out, out.contains("CIM_ERR_ACCESS_DENIED"));
	}
}
