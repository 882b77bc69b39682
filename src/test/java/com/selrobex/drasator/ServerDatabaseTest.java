/*
 * Creates databases on the running server through an admin connection, then checks each operation
 * by listing the databases or by counting triples over a fresh connection. A three-triple Turtle
 * snippet is the shared load, so 3 is the expected size after a load, a restore or an optimize.
 * The backup tests write into temporary directories under the test home. They find the dated
 * backup folder by listing the database's subfolder, then pass its path to restore.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Databases on the running server, through the admin HTTP client: create (empty and bulk loaded), drop, backup and
 * restore, optimize.
 */
public class ServerDatabaseTest extends ServerTestBase {

	/**
	 * The prefix line adds no triples, so the data is three triples, one of them with a literal
	 * object.
	 */
	static final String DATA = "@prefix : <urn:test:> .\n:a :p :b .\n:b :p :c .\n:c :q \"text\" .\n";

	/**
	 * Opens a separate connection configured with exactSize(true) and closes it before returning
	 * the count.
	 */
	static long size(final String theDb) {
		try (Connection aConn = configuration(theDb).exactSize(true).connect()) {
			return aConn.size();
		}
	}

	/**
	 * Shared loader that creates a database called theDb from DATA through the inherited turtle
	 * helper.
	 */
	static void createFromTurtle(final AdminConnection theAdmin, final String theDb) throws Exception {
		theAdmin.newDatabase(theDb).create(turtle(DATA));
	}

	@Test
	public void createEmpty() {
		try (AdminConnection aAdmin = admin()) {
			// create with no data source makes an empty database, which is later counted as size
			// 0.
			aAdmin.newDatabase("empty").create();
			assertTrue(aAdmin.list().contains("empty"));
		}
		assertEquals(0, size("empty"));
	}

	@Test
	public void createFromTurtleFile() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			createFromTurtle(aAdmin, "loaded");
		}
		assertEquals(3, size("loaded"));
		try (Connection aConn = connect("loaded")) {
			// Checks that the literal triple arrived unchanged.
			assertTrue(aConn.ask("ask { <urn:test:c> <urn:test:q> \"text\" }").execute());
		}
	}

	@Test
	public void drop() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			createFromTurtle(aAdmin, "dropped");
			aAdmin.drop("dropped");
			assertFalse(aAdmin.list().contains("dropped"));
		}
	}

	@Test
	public void dropOfNameWithQuestionMarkKeepsOtherDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			createFromTurtle(aAdmin, "kept");
			try {
				// The question mark is part of the name given to drop. Any DrasatorException is
				// swallowed, because the test only needs "kept" to survive.
				aAdmin.drop("kept?x");
			}
			catch (DrasatorException e) {
				// no database has that name
			}
			assertTrue(aAdmin.list().contains("kept"));
		}
	}

	@Test
	public void backupThenRestore() throws Exception {
		final File aBackups = Files.createTempDirectory(home.toPath(), "backups").toFile();
		try (AdminConnection aAdmin = admin()) {
			createFromTurtle(aAdmin, "saved");
			// Backs up to a chosen location, then drops the database so that only restore can
			// bring it back.
			aAdmin.backup("saved", aBackups);
			aAdmin.drop("saved");

			// the backup is in <location>/<database>/<date>
			final Path aBackup;
			try (Stream<Path> aDirs = Files.list(aBackups.toPath().resolve("saved"))) {
				// Only one backup was made, so the first entry is the one to restore. get() throws
				// if the folder is empty.
				aBackup = aDirs.findFirst().get();
			}
			aAdmin.restore(aBackup.toString(), false, null);
			assertTrue(aAdmin.list().contains("saved"));
		}
		// The restored database holds the three original triples.
		assertEquals(3, size("saved"));
	}

	@Test
	public void restoreFromFileWithPlusInPath() throws Exception {
		// The directory name contains a plus sign, so the path given to restore contains one too.
		final File aBackups = Files.createTempDirectory(home.toPath(), "back+ups").toFile();
		try (AdminConnection aAdmin = admin()) {
			createFromTurtle(aAdmin, "plus");
			aAdmin.backup("plus", aBackups);
			aAdmin.drop("plus");
			try (Stream<Path> aDirs = Files.list(aBackups.toPath().resolve("plus"))) {
				// This overload takes a File instead of a string. The directory stream stays open
				// while restore runs.
				aAdmin.restore(aDirs.findFirst().get().toFile(), false, null);
			}
			assertTrue(aAdmin.list().contains("plus"));
		}
	}

	@Test
	public void optimize() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			createFromTurtle(aAdmin, "optimized");
			aAdmin.optimize("optimized");
		}
		// Optimizing must not change the triple count.
		assertEquals(3, size("optimized"));
	}
}
