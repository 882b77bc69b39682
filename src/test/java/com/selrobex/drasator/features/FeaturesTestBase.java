package com.selrobex.drasator.features;

import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.cli.CLI;
import com.selrobex.drasator.cli.CLIBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

/**
 * Runs the two clients in process, as their mains do ({@code CLI.instance().execute(args)}), against the server that
 * {@link ServerTestBase} starts, and returns what the command printed on standard output.
 */
public abstract class FeaturesTestBase extends ServerTestBase {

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
		final String[] aArgs = new String[theArgs.length + 2];
		aArgs[0] = "--server";
		aArgs[1] = serverURL();
		System.arraycopy(theArgs, 0, aArgs, 2, theArgs.length);
		return run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, aArgs);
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
		final Path aFile = Files.createTempDirectory(home.toPath(), "cli").resolve(theName);
		Files.write(aFile, theText.getBytes(StandardCharsets.UTF_8));
		return aFile;
	}
}
