package com.elbelio.smi;

import devicestandin.DeviceStandIn;
import hostexample.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The program as a user starts it, once per test JVM (surefire gives each test class its own): the
 * device stand-in with a copy of its data file, and the program under the host example with a
 * temporary config directory, in proxy mode (the stand-in on a free loopback port) or in embedded
 * mode (the stand-in on 127.0.0.1:1099, where embedded mode looks for the array). Tests go through
 * the host, as a client would.
 */
public final class RunningProgram {
	private static RunningProgram instance;

	public final Host host;
	public final DeviceStandIn device;
	/** The device stand-in's data file (a copy): a change written here is a change made on the array. */
	public final File dataFile;
	public final File configDir;
	private final ByteArrayOutputStream events = new ByteArrayOutputStream();
	/** The host of the program started again by restart(), from a class loader of its own. */
	private Object restarted;

	private RunningProgram(boolean embedded, int arrays) throws Exception {
		File dir = Files.createTempDirectory("smi-test").toFile();
		configDir = new File(dir, "config");
		File dataDir = new File(dir, "data");
		configDir.mkdirs();
		dataDir.mkdirs();
		dataFile = new File(dir, "array.properties");
		Files.copy(new File("../stubs/data/array.properties").toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("config/ehcache.xml").toPath(), new File(configDir, "ehcache.xml").toPath());
		int port = 1099;
		if (!embedded) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
		}
		write(new File(configDir, "provider.properties"),
				"OperationMode=" + (embedded ? "embedded" : "proxy") + "\nVersionCheckInterval=2\nErrorCheckInterval=2\n");
		write(new File(configDir, "array-setting-01.properties"),
				(embedded ? "" : "IPAddress=127.0.0.1:" + port + "\n") + "UserID=smis-user\nPassword=smis-pass\n");
		device = new DeviceStandIn(port, dataFile);
		device.start();
		if (2 == arrays) {
			File secondData = new File(dir, "array-2.properties");
			Files.writeString(secondData.toPath(), Files.readString(dataFile.toPath()).replace("410001", "410002"));
			int secondPort;
			try (ServerSocket s = new ServerSocket(0)) {
				secondPort = s.getLocalPort();
			}
			write(new File(configDir, "array-setting-02.properties"), "IPAddress=127.0.0.1:" + secondPort + "\nUserID=smis-user\nPassword=smis-pass\n");
			new DeviceStandIn(secondPort, secondData).start();
		}
		Properties settings = new Properties();
		settings.setProperty("smi.config.dir", configDir.getPath());
		settings.setProperty("smi.data.dir", dataDir.getPath());
		settings.setProperty("wbem.log.dir", dir.getPath());
		host = new Host(settings, new PrintStream(events, true));
		host.start();
		host.login("smis-user", "smis-pass");
		if (!embedded) {
			waitFor("EnumerateInstances HITACHI_StorageSystem", arrays + " instance(s)", 120);
		}
	}

	/** Starts the program in proxy mode on first use; it stays up for the rest of the test JVM. */
	public static synchronized RunningProgram get() throws Exception {
		if (null == instance) {
			instance = new RunningProgram(false, 1);
		}
		return instance;
	}

	/** Starts the program in proxy mode with a second array (serial 410002, a stand-in of its own) on first use. */
	public static synchronized RunningProgram getTwoArrays() throws Exception {
		if (null == instance) {
			instance = new RunningProgram(false, 2);
		}
		return instance;
	}

	/** Starts the program in embedded mode on first use, signed in as any client is; the licence check refuses it. */
	public static synchronized RunningProgram getEmbedded() throws Exception {
		if (null == instance) {
			instance = new RunningProgram(true, 1);
		}
		return instance;
	}

	/** Runs one operation line as the host example does and returns what it prints. */
	public String run(String line) {
		if (null != restarted) {
			try {
				return (String) restarted.getClass().getMethod("execute", String.class).invoke(restarted, line);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return host.execute(line);
	}

	/**
	 * Closes the host and starts the program again on the same directories, as a new process would:
	 * its classes loaded afresh (the context class loader too), so nothing static is kept. Later
	 * operations go to it.
	 */
	public void restart() throws Exception {
		host.close();
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		Object h = loader.loadClass(Host.class.getName()).getConstructor(Properties.class, PrintStream.class)
				.newInstance(System.getProperties(), new PrintStream(events, true));
		h.getClass().getMethod("start").invoke(h);
		h.getClass().getMethod("login", String.class, String.class).invoke(h, "smis-user", "smis-pass");
		restarted = h;
		waitFor("EnumerateInstances HITACHI_StorageSystem", "1 instance(s)", 120);
	}

	/** Runs the line every second until its output contains the text, or the time is up; returns the last output. */
	public String waitFor(String line, String text, int seconds) throws InterruptedException {
		String out = run(line);
		for (int i = 0; i < seconds && !out.contains(text); i++) {
			Thread.sleep(1000);
			out = run(line);
		}
		return out;
	}

	/** The indications delivered to the host so far. */
	public String events() {
		return events.toString();
	}

	private static void write(File f, String text) throws IOException {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}
}
