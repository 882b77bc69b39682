package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code db} group of {@code drasator-admin}, run in process against the test server.
 */
public class AdminDatabaseCommandsTest extends ServerTestBase {

	static final String DATA = "@prefix : <urn:test:> .\n:a :p :b .\n:b :p :c .\n:c :q \"text\" .\n";

	/**
	 * Runs {@code drasator-admin --server URL GROUP COMMAND -u admin -p admin ARGS}, checks the exit code, returns
	 * what it printed.
	 */
	static String admin(final int theCode, final String theGroup, final String theCommand, final String... theArgs) {
		final String[] aArgs = new String[7];
		aArgs[0] = "--server";
		aArgs[1] = serverURL();
		aArgs[2] = theGroup;
		aArgs[3] = theCommand;
		aArgs[4] = "-u";
		aArgs[5] = USER;
		aArgs[6] = "-p";
		final String[] aAll = new String[theArgs.length + 8];
		System.arraycopy(aArgs, 0, aAll, 0, 7);
		aAll[7] = PASSWORD;
		System.arraycopy(theArgs, 0, aAll, 8, theArgs.length);

		final PrintStream aOut = System.out;
		final PrintStream aErr = System.err;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		final PrintStream aPrint = new PrintStream(aBytes, true);
		System.setOut(aPrint);
		
		final int aCode;
		try {
			aCode = CLI.instance().execute(aAll);
		}
		finally {
			System.setOut(aOut);
			
		}
		final String aText = new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
		System.out.println("== " + String.join(" ", aAll) + "\n" + aText);
		assertEquals(aText, theCode, aCode);
		return aText;
	}

	@Test
	public void createListStatusOfflineOnlineDrop() throws Exception {
		final Path aFile = turtle(DATA);
		admin(0, "db", "create", "-n", "cli1", aFile.toString());
		assertTrue(admin(0, "db", "list").contains("cli1"));
		admin(0, "db", "status", "cli1");
		admin(0, "db", "offline", "cli1");
		admin(0, "db", "status", "cli1");
		admin(0, "db", "online", "cli1");
		admin(0, "db", "drop", "cli1");
		assertFalse(admin(0, "db", "list").contains("cli1"));
	}

	@Test
	public void metadataSetThenGet() throws Exception {
		admin(0, "db", "create", "-n", "meta1");
		admin(0, "db", "offline", "meta1");
		admin(0, "metadata", "set", "-o", "search.enabled=true", "query.timeout=7m", "--", "meta1");
		admin(0, "db", "online", "meta1");
		final String aOut = admin(0, "metadata", "get", "-o", "search.enabled", "-o", "query.timeout", "meta1");
		assertTrue(aOut, aOut.matches("(?s).*search\\.enabled\\s*\\|\\s*true.*"));
		assertTrue(aOut, aOut.matches("(?s).*query\\.timeout\\s*\\|\\s*7m.*"));
	}

	@Test
	public void backupThenRestore() throws Exception {
		final Path aBackups = java.nio.file.Files.createTempDirectory(home.toPath(), "backups");
		admin(0, "db", "create", "-n", "saved1", turtle(DATA).toString());
		admin(0, "db", "backup", "--to", aBackups.toString(), "saved1");
		admin(0, "db", "drop", "saved1");
		final Path aBackup;
		try (java.util.stream.Stream<Path> aDirs = java.nio.file.Files.list(aBackups.resolve("saved1"))) {
			aBackup = aDirs.findFirst().get();
		}
		admin(0, "db", "restore", aBackup.toString());
		final String aStatus = admin(0, "db", "status", "saved1");
		assertTrue(aStatus, aStatus.contains("3 triples"));
	}
}
