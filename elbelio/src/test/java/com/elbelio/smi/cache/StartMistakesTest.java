/*
 * Starts the host twice, outside RunningProgram, on one temporary directory with its own device on
 * a free port. The first start must fail on an array file that lacks IPAddress. The array file is
 * then deleted, and the second start must block until a complete file is written, and then serve
 * the array. JServerProperties is read after each start to see which install date it kept.
 */
package com.elbelio.smi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ws.wbem.jserver.JServerProperties;

import devicestandin.DeviceStandIn;
import hostexample.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The mistakes the program's start checks for: an array file without IPAddress, and no array file at
 * all (proxy mode waits for it); and the install date the start takes from the host's jserverd.ini
 * when the stored one is empty, and leaves alone when the host has one.
 * One program start per JVM, so both cases run in one test, on one config directory.
 */
public class StartMistakesTest {
	@Test
	public void arrayFileWithoutIPAddressFailsAndAMissingOneIsWaitedFor() throws Exception {
		File dir = Files.createTempDirectory("smi-start").toFile();
		final File config = new File(dir, "config");
		File data = new File(dir, "data");
		config.mkdirs();
		data.mkdirs();
		Files.copy(new File("config/ehcache.xml").toPath(), new File(config, "ehcache.xml").toPath());
		File dataFile = new File(dir, "array.properties");
		Files.copy(new File("../stubs/data/array.properties").toPath(), dataFile.toPath());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		DeviceStandIn device = new DeviceStandIn(port, dataFile);
		device.start();
		write(new File(config, "provider.properties"), "OperationMode=proxy\nLockWaitTime=1\n");
		write(new File(config, "jserverd.ini"), "installdate=20240102030405.000000+000\n");
		// An empty stored InstallDate makes the first start take the date from jserverd.ini.
		write(new File(data, "providerdata.properties"), "InstallDate=\n");
		File arrayFile = new File(config, "array-setting-01.properties");
		write(arrayFile, "UserID=smis-user\nPassword=smis-pass\n");
		final Properties settings = new Properties();
		settings.setProperty("smi.config.dir", config.getPath());
		settings.setProperty("smi.data.dir", data.getPath());
		settings.setProperty("wbem.log.dir", dir.getPath());

		try {
			// The start's failure reaches the test as a RuntimeException whose cause carries the
			// message.
			new Host(settings, new PrintStream(new ByteArrayOutputStream())).start();
			fail("started without IPAddress");
		} catch (RuntimeException e) {
			assertTrue(e.toString(), String.valueOf(e.getCause()).contains("Server entry must exist"));
		}
		// The install date is already set even though that start failed.
		assertEquals("20240102030405.000000+000", JServerProperties.getInstallDate());

		// With the array file gone, proxy mode waits for it. The wbem.install.date setting gives
		// the host a date of its own, which the last assertion expects to survive the start.
		arrayFile.delete();
		settings.setProperty("wbem.install.date", "20230405060708.000000+000");
		final Host host = new Host(settings, new PrintStream(new ByteArrayOutputStream()));
		// start() blocks while the array file is missing, so it runs on its own thread and the
		// test joins it with time limits.
		Thread start = new Thread() {
			public void run() {
				try {
					host.start();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		start.start();
		start.join(3000);
		// A thread still alive after three seconds shows the start is waiting rather than failed
		// or finished.
		assertTrue("the start does not wait for the array file", start.isAlive());
		// Writing the complete file ends the wait; the join then allows up to 30 seconds for the
		// start to finish.
		write(arrayFile, "IPAddress=127.0.0.1:" + port + "\nUserID=smis-user\nPassword=smis-pass\n");
		start.join(30000);
		String out = host.execute("EnumerateInstances HITACHI_StorageSystem");
		// Polls once a second for up to a minute until the cache holds the array.
		for (int i = 0; i < 60 && !out.contains("1 instance(s)"); i++) {
			Thread.sleep(1000);
			out = host.execute("EnumerateInstances HITACHI_StorageSystem");
		}
		assertTrue(out, out.contains("Name = VSP G1000.410001"));
		assertEquals("20230405060708.000000+000", JServerProperties.getInstallDate());
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
