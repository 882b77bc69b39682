/*
 * Runs the admin diagnostics report command in-process against a temporary home directory that is
 * built before each test, and checks the zip it writes. makeHome fills that home with logs, a
 * properties file and a storage log, saves the old drasator.home system property and points it at
 * the new home. restoreHome puts the saved value back after each test, so later tests in the same
 * JVM see the property as it was. Standard output is captured around each command so its messages
 * can be read or discarded.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.admin.CLI;
import com.google.common.collect.Sets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator-admin diagnostics report} on a local home with no server: the zip holds the home's logs,
 * drasator.properties, the storage logs and the output of df, and leaves out what is excluded.
 */
public class CrashReportTest {

	@Rule
	public final TemporaryFolder mDir = new TemporaryFolder();

	private String mHomeProperty;

	private File mHome;

	@Before
	public void makeHome() throws Exception {
		// The expected zip entry names below are built from this path, so it is taken in canonical
		// form.
		mHome = mDir.newFolder("home").getCanonicalFile();
		Files.write(new File(mHome, "drasator.log").toPath(), "started\n".getBytes(StandardCharsets.UTF_8));
		// Written only so that the first test can exclude it with -x and check that it is missing
		// from the zip.
		Files.write(new File(mHome, "access.log").toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(mHome, "drasator.properties").toPath(), "server.port=5899\n".getBytes(StandardCharsets.UTF_8));
		new File(mHome, "data").mkdir();
		Files.write(new File(mHome, "data/LOG").toPath(), "rocks\n".getBytes(StandardCharsets.UTF_8));
		// Saved before it is overwritten, so restoreHome can reset it.
		mHomeProperty = System.getProperty("drasator.home");
		System.setProperty("drasator.home", mHome.getPath());
	}

	@After
	public void restoreHome() {
		// System.setProperty throws on a null value, so a property that was unset before is
		// cleared instead.
		if (mHomeProperty == null) {
			System.clearProperty("drasator.home");
		}
		else {
			System.setProperty("drasator.home", mHomeProperty);
		}
	}

	@Test
	public void reportHoldsTheHomeLogsAndSettings() throws Exception {
		final File aZip = new File(mDir.getRoot(), "report.zip");
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// Autoflush, so everything printed reaches the buffer before it is read.
		System.setOut(new PrintStream(aBytes, true));
		try {
			// -x excludes access.log and -o names the zip file.
			assertEquals(0, CLI.instance().execute("--server", "http://localhost:1", "diagnostics", "report", "-s",
			                                        "-x", new File(mHome, "access.log").getPath(), "-o", aZip.getPath()));
		}
		finally {
			// Restored in finally, so a failed assertion does not leave System.out redirected for
			// later tests.
			System.setOut(aOut);
		}
		assertTrue(new String(aBytes.toByteArray(), StandardCharsets.UTF_8).contains("Created the file: " + aZip.getPath()));

		final Set<String> aEntries = Sets.newHashSet();
		try (ZipFile aFile = new ZipFile(aZip)) {
			for (ZipEntry aEntry : java.util.Collections.list(aFile.entries())) {
				aEntries.add(aEntry.getName());
			}
		}
		// Each entry name is "/" followed by the absolute path, so a home at /tmp/x/home gives
		// "//tmp/x/home/drasator.log". Set equality also proves that access.log and any other file
		// are absent.
		assertEquals(Sets.newHashSet("/" + new File(mHome, "drasator.log"), "/" + new File(mHome, "drasator.properties"),
		                             "/" + new File(mHome, "data/LOG"), "/df_output"),
		             aEntries);
	}

	@Test
	public void aThirdReportOfTheSameNameReplacesTheOldOne() throws Exception {
		final File aZip = new File(mDir.getRoot(), "again.zip");
		final PrintStream aOut = System.out;
		// The messages of these runs are not checked, so they are discarded.
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			// On the third run, both the zip and its .old file already exist. Every run must
			// return 0, and afterwards both files must exist.
			for (int i = 0; i < 3; i++) {
				assertEquals(0, CLI.instance().execute("--server", "http://localhost:1", "diagnostics", "report", "-s", "-o", aZip.getPath()));
			}
		}
		finally {
			System.setOut(aOut);
		}
		assertTrue(aZip.isFile());
		assertTrue(new File(aZip.getPath() + ".old").isFile());
	}
}
