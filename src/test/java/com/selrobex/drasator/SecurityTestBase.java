package com.selrobex.drasator;

import com.selrobex.drasator.cli.CLIBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the two clients in process against the test server, as a user types their commands: {@code drasator-admin}
 * with {@code --server} pointing at it (the admin's default credentials admin/admin), {@code drasator} and the
 * database commands of {@code drasator-admin} with the database's full connection string. The command's standard
 * output is returned, its exit code checked.
 */
public abstract class SecurityTestBase extends ServerTestBase {

	protected static String run(final CLIBase theCli, final int theExpectedCode, final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		final int aCode;
		try {
			aCode = theCli.execute(theArgs);
		}
		finally {
			System.setOut(aOut);
		}
		final String aOutput = new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
		assertEquals(String.join(" ", theArgs) + "\n" + aOutput, theExpectedCode, aCode);
		return aOutput;
	}

	/**
	 * {@code drasator-admin --server URL ARGS}
	 */
	protected static String admin(final int theExpectedCode, final String... theArgs) {
		final String[] aArgs = new String[theArgs.length + 2];
		aArgs[0] = "--server";
		aArgs[1] = serverURL();
		System.arraycopy(theArgs, 0, aArgs, 2, theArgs.length);
		return run(com.selrobex.drasator.cli.admin.CLI.instance(), theExpectedCode, aArgs);
	}

	/**
	 * {@code drasator-admin ARGS}, for the commands that take a database's connection string
	 */
	protected static String adminDb(final int theExpectedCode, final String... theArgs) {
		return run(com.selrobex.drasator.cli.admin.CLI.instance(), theExpectedCode, theArgs);
	}

	/**
	 * {@code drasator ARGS}
	 */
	protected static String user(final int theExpectedCode, final String... theArgs) {
		return run(com.selrobex.drasator.cli.CLI.instance(), theExpectedCode, theArgs);
	}

	/**
	 * The full connection string of a database of the test server
	 */
	protected static String db(final String theDb) {
		return serverURL() + "/" + theDb;
	}

	/**
	 * {@code drasator query execute -u USER -p PASSWORD URL QUERY} as the given user
	 */
	protected static String query(final int theExpectedCode, final String theUser, final String thePassword, final String theDb, final String theQuery) {
		return user(theExpectedCode, "query", "execute", "-u", theUser, "-p", thePassword, db(theDb), theQuery);
	}

	/**
	 * Whether the table of the output has a row of the given cells (regular expressions)
	 */
	protected static boolean row(final String theOutput, final String... theCells) {
		return theOutput.matches("(?s).*\\|\\s*" + String.join("\\s*\\|\\s*", theCells) + "\\s*\\|.*");
	}

	protected static void hasRow(final String theOutput, final String... theCells) {
		assertTrue(theOutput, row(theOutput, theCells));
	}

	protected static void hasNoRow(final String theOutput, final String... theCells) {
		assertFalse(theOutput, row(theOutput, theCells));
	}

	protected static void has(final String theOutput, final String theText) {
		assertTrue(theOutput, theOutput.contains(theText));
	}
}
