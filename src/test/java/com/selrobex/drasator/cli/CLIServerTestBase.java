package com.selrobex.drasator.cli;

import com.selrobex.drasator.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

/**
 * Runs the two clients in process, as their mains do ({@code CLI.instance().execute(args)}), against the server that
 * {@link ServerTestBase} starts: {@code drasator} takes the database as a full connection string, {@code
 * drasator-admin} takes {@code --server}. The standard output of the command is returned.
 */
public abstract class CLIServerTestBase extends ServerTestBase {

	private static String run(final CLIBase theCli, final int theExpectedCode, final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		final int aCode;
		System.setOut(new PrintStream(aBytes, true));
		try {
			aCode = theCli.execute(theArgs);
		}
		finally {
			System.setOut(aOut);
		}
		final String aResult = new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
		assertEquals(String.join(" ", theArgs) + "\n" + aResult, theExpectedCode, aCode);
		return aResult;
	}

	/**
	 * {@code drasator ARGS}, expected to succeed.
	 */
	protected static String drasator(final String... theArgs) {
		return run(CLI.instance(), 0, theArgs);
	}

	/**
	 * {@code drasator ARGS}, expected to fail (exit code 1).
	 */
	protected static String drasatorFails(final String... theArgs) {
		return run(CLI.instance(), 1, theArgs);
	}

	/**
	 * {@code drasator-admin --server URL ARGS}, expected to succeed.
	 */
	protected static String drasatorAdmin(final String... theArgs) {
		return drasatorAdmin(0, theArgs);
	}

	/**
	 * {@code drasator-admin --server URL ARGS}, expected to fail (exit code 1).
	 */
	protected static String drasatorAdminFails(final String... theArgs) {
		return drasatorAdmin(1, theArgs);
	}

	private static String drasatorAdmin(final int theExpectedCode, final String... theArgs) {
		final String[] aArgs = new String[theArgs.length + 2];
		aArgs[0] = "--server";
		aArgs[1] = serverURL();
		System.arraycopy(theArgs, 0, aArgs, 2, theArgs.length);
		return run(com.selrobex.drasator.cli.admin.CLI.instance(), theExpectedCode, aArgs);
	}

	/**
	 * {@code bin/drasator ARGS} in a process of its own, as a user runs it (the launcher's JVM options and class path:
	 * target/classes and target/classpath.txt, which the build writes before the tests), expected to succeed.
	 */
	protected static String drasatorProcess(final String... theArgs) throws IOException, InterruptedException {
		final java.util.List<String> aCommand = new java.util.ArrayList<>(java.util.Arrays.asList(new java.io.File("bin/drasator").getAbsolutePath()));
		aCommand.addAll(java.util.Arrays.asList(theArgs));
		final ProcessBuilder aBuilder = new ProcessBuilder(aCommand).redirectError(ProcessBuilder.Redirect.INHERIT);
		aBuilder.environment().put("DRASATOR_HOME", home.getAbsolutePath());
		aBuilder.environment().put("JAVA_HOME", System.getProperty("java.home"));
		final Process aProcess = aBuilder.start();
		final String aOut = new String(com.google.common.io.ByteStreams.toByteArray(aProcess.getInputStream()), StandardCharsets.UTF_8);
		assertEquals(String.join(" ", theArgs) + "\n" + aOut, 0, aProcess.waitFor());
		return aOut;
	}

	/**
	 * The connection string of a database of the test server, as a user gives it to {@code drasator}.
	 */
	protected static String db(final String theName) {
		return serverURL() + "/" + theName;
	}

	/**
	 * A file of the given name and text in a fresh folder of the temporary home.
	 */
	protected static Path file(final String theName, final String theText) throws IOException {
		return file(theName, theText.getBytes(StandardCharsets.UTF_8));
	}

	protected static Path file(final String theName, final byte[] theBytes) throws IOException {
		final Path aFile = Files.createTempDirectory(home.toPath(), "cli").resolve(theName);
		Files.write(aFile, theBytes);
		return aFile;
	}
}
