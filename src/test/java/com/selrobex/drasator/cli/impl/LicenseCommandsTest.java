/*
 * Runs the admin license commands in-process and checks what they print. run asserts an exit code
 * of 1 for every call and returns the captured standard output.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.admin.CLI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator-admin license info} and {@code license request}: this build accepts no licence, and both commands say
 * so and fail.
 */
public class LicenseCommandsTest {

	@Rule
	public final TemporaryFolder mDir = new TemporaryFolder();

	private static String run(final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			// Every command in this class is expected to fail, so 1 is asserted rather than
			// returned.
			assertEquals(1, CLI.instance().execute(theArgs));
		}
		finally {
			System.setOut(aOut);
		}
		return new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void infoRefusesTheLicenceFile() throws Exception {
		final File aLicense = mDir.newFile("drasator-license-key.bin");
		// Three arbitrary bytes, which the command must reject as a licence.
		Files.write(aLicense.toPath(), new byte[] { 1, 2, 3 });

		final String aOut = run("license", "info", aLicense.getPath());
		assertTrue(aOut, aOut.startsWith("The license is invalid: "));
		assertTrue(aOut, aOut.contains(aLicense.getPath()));

		final String aMissing = run("license", "info", new File(mDir.getRoot(), "none.bin").getPath());
		// The whole output is compared, trailing newline included.
		assertEquals("The file you specified does not exist.\n", aMissing);
	}

	@Test
	public void requestIsDeprecated() {
		// The command is rejected even with --force.
		final String aOut = run("license", "request", "--force");
		assertTrue(aOut, aOut.startsWith("This command has been deprecated."));
	}
}
