/*
 * Runs the admin CLI in this JVM for generate and zk info, and runs zkstart in a child JVM,
 * capturing output by replacing System.out. run and zkstart are static helpers that
 * ClusterCommandsTest also uses, for commands with any expected exit code and for its ZooKeeper.
 * mZooKeeper holds the child process a test started, and the @After method destroys it if it is
 * still alive.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.admin.CLI;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator-admin cluster generate}, and {@code cluster zkstart} (in its own JVM, as a user starts it) serving
 * {@code zk info} until {@code cluster zkstop} ends it.
 */
public class ClusterZooKeeperCommandsTest {

	@Rule
	public final TemporaryFolder mDir = new TemporaryFolder();

	private Process mZooKeeper;

	@After
	public void stop() throws Exception {
		if (mZooKeeper != null && mZooKeeper.isAlive()) {
			mZooKeeper.destroy();
			mZooKeeper.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * Replaces System.out while the CLI runs and restores it in finally; the output so far becomes
	 * the message of the exit-code assertion, and line endings are returned as printed.
	 */
	static String run(final int theExpectedCode, final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			assertEquals(new String(aBytes.toByteArray(), StandardCharsets.UTF_8), theExpectedCode, CLI.instance().execute(theArgs));
		}
		finally {
			System.setOut(aOut);
		}
		return new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * {@code cluster zkstart} in a JVM of its own, serving 127.0.0.1 and the port given; returned once it has written
	 * its pid file.
	 */
	public static Process zkstart(final File theHome, final int thePort, final File theDataDir) throws Exception {
		Files.write(new File(theHome, "zookeeper.properties").toPath(),
		            ("tickTime=2000\nclientPort=" + thePort + "\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\ndataDir="
		             + theDataDir.getPath() + "\n").getBytes(StandardCharsets.UTF_8));

		final File aLog = new File(theHome, "zkstart.log");
		// The child gets only the class path, not this JVM's options.
		final Process aZooKeeper = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
		                                              CLI.class.getName(), "cluster", "zkstart", "--home", theHome.getPath())
			                           .redirectErrorStream(true)
			                           .redirectOutput(aLog)
			                           .start();
		// The pid file that ZkStop computes for this home; its appearance marks the start.
		final File aPidFile = ZkStop.pidFile(theHome, -1);
		// Waits up to 600 rounds of 100 ms, about a minute, and stops early if the process exits.
		for (int i = 0; i < 600 && !aPidFile.exists() && aZooKeeper.isAlive(); i++) {
			Thread.sleep(100);
		}
		// A child that never wrote the file is killed, and the assertion then shows its log.
		if (!aPidFile.exists()) {
			aZooKeeper.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		}
		assertTrue(new String(Files.readAllBytes(aLog.toPath()), StandardCharsets.UTF_8), aPidFile.exists());
		return aZooKeeper;
	}

	@Test
	public void generateWritesTheZooKeeperAndNodeSettings() throws Exception {
		final File aDir = mDir.newFolder("conf");
		// With two hosts and ZooKeeper port 2190, the config lists each host as server.N with
		// ports 2888 and 3888, and the second node's file drasator.properties.2 carries that
		// node's own address.
		run(0, "cluster", "generate", "--output-dir", aDir.getPath(), "--zk-port", "2190", "10.0.0.1", "10.0.0.2");

		final String aZk = new String(Files.readAllBytes(new File(aDir, "zookeeper.properties").toPath()), StandardCharsets.UTF_8);
		assertTrue(aZk, aZk.contains("clientPort=2190\n"));
		assertTrue(aZk, aZk.contains("server.1=10.0.0.1:2888:3888\nserver.2=10.0.0.2:2888:3888\n"));
		final String aNode = new String(Files.readAllBytes(new File(aDir, "drasator.properties.2").toPath()), StandardCharsets.UTF_8);
		// Every node's ZooKeeper address lists each host with the chosen client port.
		assertTrue(aNode, aNode.contains("pack.zookeeper.address=10.0.0.1:2190,10.0.0.2:2190\n"));
		assertTrue(aNode, aNode.contains("pack.node.address=10.0.0.2\n"));
	}

	@Test
	public void zkstopEndsTheZooKeeperOfZkstart() throws Exception {
		final File aHome = mDir.newFolder("home");
		final int aPort;
		try (ServerSocket aSocket = new ServerSocket(0)) {
			aPort = aSocket.getLocalPort();
		}
		mZooKeeper = zkstart(aHome, aPort, mDir.newFolder("zkdata"));
		final File aPidFile = ZkStop.pidFile(aHome, -1);

		// the launcher sets the home, as the commands read it
		final String aHomeProperty = System.getProperty("drasator.home");
		// The previous value is restored in finally, or cleared if there was none, so later tests
		// in this JVM see it unchanged.
		System.setProperty("drasator.home", aHome.getPath());
		try {
			// no Drasator data yet
			assertTrue(run(1, "zk", "info", "127.0.0.1:" + aPort).contains("Failed to read the Drasator data from ZooKeeper."));

			// zkstop finds the process through the pid file under drasator.home; afterwards the
			// child has exited and its pid file is gone.
			assertEquals("ZooKeeper was shut down successfully.\n", run(0, "cluster", "zkstop"));
		}
		finally {
			if (aHomeProperty == null) {
				System.clearProperty("drasator.home");
			}
			else {
				System.setProperty("drasator.home", aHomeProperty);
			}
		}
		assertFalse(mZooKeeper.isAlive());
		assertFalse(aPidFile.exists());
	}

	@Test
	public void zkstartOnAPortInUseFails() throws Exception {
		final File aHome = mDir.newFolder("home");
		try (ServerSocket aSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Files.write(new File(aHome, "zookeeper.properties").toPath(),
			            ("tickTime=2000\nclientPort=" + aSocket.getLocalPort() + "\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\ndataDir="
			             + mDir.newFolder("zkdata").getPath() + "\n").getBytes(StandardCharsets.UTF_8));
			final File aLog = new File(aHome, "zkstart.log");
			// Launched directly, because the zkstart helper asserts that a pid file appears.
			mZooKeeper = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			                                CLI.class.getName(), "cluster", "zkstart", "--home", aHome.getPath())
				             .redirectErrorStream(true)
				             .redirectOutput(aLog)
				             .start();
			// The child must exit within a minute, with code 1 and without the success line.
			assertTrue(mZooKeeper.waitFor(60, TimeUnit.SECONDS));
			final String aOut = new String(Files.readAllBytes(aLog.toPath()), StandardCharsets.UTF_8);
			assertEquals(aOut, 1, mZooKeeper.exitValue());
			assertFalse(aOut, aOut.contains("Zookeeper started successfully."));
		}
	}
}
