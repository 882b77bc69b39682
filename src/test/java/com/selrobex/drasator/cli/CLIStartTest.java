/*
 * Drives the two command-line clients through their entry point without a server: each in-process
 * run swaps standard output for a buffer, checks the exit code and returns what was printed. Help,
 * version, per-group help and an unknown command run this way, while server start runs in a child
 * JVM pointed at a temporary home.
 */
package com.selrobex.drasator.cli;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start path of the two clients, as their mains run it: help, version, an unknown command and
 * {@code server start}, which stops at the licence check.
 */
public class CLIStartTest {

	/**
	 * A fresh folder per test, used only as the child JVM's home.
	 */
	@Rule
	public final TemporaryFolder mHome = new TemporaryFolder();

	/**
	 * The exit code is asserted inside the try, so a wrong code fails the test before the output
	 * is returned, and System.out is still restored for later tests.
	 */
	private static String run(final CLIBase theCli, final int theExpectedCode, final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut(new PrintStream(aBytes, true));
		try {
			assertEquals(theExpectedCode, theCli.execute(theArgs));
		}
		finally {
			System.setOut(aOut);
		}
		return new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void helpListsTheGroups() {
		final String aHelp = run(CLI.instance(), 0, "help");
		assertTrue(aHelp, aHelp.contains("usage: drasator"));
		assertTrue(aHelp, aHelp.matches("(?s).*\\n\\s+query\\s+Commands which query a Drasator database.*"));

		final String aAdminHelp = run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "help");
		assertTrue(aAdminHelp, aAdminHelp.matches("(?s).*\\n\\s+server\\s+Commands which work with the Drasator DBMS server.*"));
	}

	@Test
	public void versionPrintsTheVersion() {
		final String aVersion = run(CLI.instance(), 0, "version");
		assertTrue(aVersion, aVersion.startsWith("Drasator "));
		// Both clients must print exactly the same version text.
		assertEquals(aVersion, run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "version"));
	}

	@Test
	public void everyGroupHasHelp() {
		// Each group's help must start with NAME and list every command on its own line, indented
		// by eight spaces.
		for (CLIBase aCli : new CLIBase[] { CLI.instance(), com.selrobex.drasator.cli.admin.CLI.instance() }) {
			for (String aGroup : aCli.availableGroups()) {
				final String aHelp = run(aCli, 0, "help", aGroup);
				assertTrue(aHelp, aHelp.startsWith("NAME\n"));
				for (String aCommand : aCli.availableCommandsFor(aGroup)) {
					// the COMMANDS section lists each command of the group
					assertTrue(aGroup + " " + aCommand + ": " + aHelp, aHelp.contains("\n        " + aCommand + "\n"));
				}
			}
		}
	}

	@Test
	public void unknownCommandIsAUsageError() {
		final String aOut = run(CLI.instance(), 1, "frobnicate");
		assertTrue(aOut, aOut.startsWith("Invalid or missing options:"));
		assertTrue(aOut, aOut.contains("frobnicate"));
	}

	/**
	 * The licence check ends the process (System.exit), so the admin client's main runs in its own JVM.
	 */
	@Test
	public void serverStartStopsAtTheLicenceCheck() throws Exception {
		final String aHome = mHome.getRoot().getAbsolutePath();
		// The child uses the running JVM's java binary and class path, so it loads the same
		// classes as the test.
		final Process aProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
		                                            "-Ddrasator.home=" + aHome, "-cp", System.getProperty("java.class.path"),
		                                            com.selrobex.drasator.cli.admin.CLI.class.getName(), "server", "start")
			                         .redirectErrorStream(true)
			                         .start();
		final String aOut = new String(com.google.common.io.ByteStreams.toByteArray(aProcess.getInputStream()), StandardCharsets.UTF_8);
		// The licence check makes the child exit with code 1; stderr is merged into the read
		// output above.
		assertEquals(aOut, 1, aProcess.waitFor());
		assertTrue(aOut, aOut.contains("A valid Drasator license was not found"));
	}
}
