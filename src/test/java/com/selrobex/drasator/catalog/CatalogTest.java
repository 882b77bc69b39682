/*
 * Runs drasator-admin catalog commands in-process against the test server and checks their printed
 * output and exit codes. catalog() builds the argument list, captures System.out while
 * CLI.instance().execute runs, and asserts the exit code. The single test adds, lists and removes
 * credentials, reloads one provider and the model, then checks the job run counts that status
 * reports before and after a reload of all providers.
 */
package com.selrobex.drasator.catalog;

import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.cli.admin.CLI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code drasator-admin catalog} commands against the running server (the catalog's stand-in service): credentials
 * added, listed and removed; reloads of a provider and of the model reported by {@code status}, and {@code reload '*'}
 * reloading the providers the status names.
 */
public class CatalogTest extends ServerTestBase {

	private static String catalog(final int theExpectedCode, final String... theArgs) {
		// --server is a global option: it comes before the group
		final String[] aArgs = new String[theArgs.length + 7];
		// The eight fixed strings are the global option and its value, the group, the command
		// theArgs[0] and the login; the rest of theArgs follow from index 8, so the array holds 8
		// + theArgs.length - 1 entries.
		System.arraycopy(new String[] { "--server", serverURL(), "catalog", theArgs[0], "-u", USER, "-p", PASSWORD }, 0, aArgs, 0, 8);
		System.arraycopy(theArgs, 1, aArgs, 8, theArgs.length - 1);
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// Output goes to a byte buffer so the command's text can be returned; the finally block
		// puts the real System.out back even when execute throws.
		System.setOut(new PrintStream(aBytes, true));
		final int aCode;
		try {
			aCode = CLI.instance().execute(aArgs);
		}
		finally {
			System.setOut(aOut);
		}
		final String aPrinted = new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
		assertEquals(aPrinted, theExpectedCode, aCode);
		return aPrinted;
	}

	@Test
	public void credentialsAndReloads() {
		final String aKey = catalog(0, "credentials-add", "--creds-username", "reader", "--creds-password", "secret", "-l", "purview reader").trim();
		final String aOtherKey = catalog(0, "credentials-add", "--creds-token", "t0k3n", "-l", "glue token").trim();
		String aList = catalog(0, "credentials-list");
		assertTrue(aList, aList.contains(aKey) && aList.contains("purview reader") && aList.contains(aOtherKey) && aList.contains("glue token"));

		catalog(0, "credentials-remove", aKey);
		aList = catalog(0, "credentials-list");
		assertFalse(aList, aList.contains(aKey) || aList.contains("purview reader"));
		assertTrue(aList, aList.contains(aOtherKey));
		// Removing a key that is already gone must fail with exit code 1.
		catalog(1, "credentials-remove", aKey);

		assertTrue(catalog(0, "reload", "urn:purview").contains("> urn:purview - done"));
		assertTrue(catalog(0, "reload-model").contains("Model reload completed"));
		final String aStatus = catalog(0, "status");
		assertTrue(aStatus, aStatus.matches("(?s).*Metadata Provider Configurations.*urn:purview.*Scheduled Jobs.*urn:purview.*COMPLETE \\(1 run\\).*model.*COMPLETE \\(1 run\\).*"));

		final String aAll = catalog(0, "reload", "*");
		assertTrue(aAll, aAll.contains("> urn:purview - done") && aAll.contains("Reload completed"));
		// The provider reload and the reload of all providers make two runs in total.
		assertTrue(catalog(0, "status").contains("COMPLETE (2 runs)"));
	}
}
