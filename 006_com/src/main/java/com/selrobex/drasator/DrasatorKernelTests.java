/*
 * Exercises the kernel's login and permission checks, its refusal to hand out the "system" index,
 * and its backup and restore paths, all against the shared kernel from TestUtil. Most tests log in
 * through login() or a direct login call, act on the kernel, and log out in a finally block,
 * because the authenticated subject read through Shiro's SecurityUtils carries over from one call
 * to the next. Restore tests load data, back it up, and then check what comes back using ask and
 * assertContains, which turn each statement into a SPARQL ASK query. Cleanup goes through
 * safeDelete and the deletion of temporary directories. One test builds two separate kernels over
 * fresh home directories to show that their database lists stay apart.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.shiro.SecurityUtils;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.model.Statement;

public class DrasatorKernelTests {

	/**
	 * Runs once for the whole class before any test; later tests such as testAuth and testBackup
	 * use a database named "mem".
	 */
	@BeforeClass
	public static void beforeClass() {
		TestUtil.initTestDbs("mem");
	}

	/**
	 * Returns whether the connection holds the statement by writing it as a SPARQL ASK pattern and
	 * running that query. Each term is rendered by SesameQueryUtils.getSPARQLQueryString, so a
	 * statement with no context gives a query of the form ask { s p o . }. With a context, the
	 * triple is wrapped in a GRAPH block so that it matches only in that graph.
	 */
	public static boolean ask(DatabaseConnection theConn, Statement theStmt) throws DrasatorException {
		StringBuilder aBuilder = new StringBuilder("ask {\n");
		// This GRAPH opening and the closing brace added under the second context check are chosen
		// by the same test, so the braces always pair up.
		if (theStmt.getContext() != null) {
			aBuilder.append("graph ").append(SesameQueryUtils.getSPARQLQueryString(theStmt.getContext())).append(" {\n");
		}
		aBuilder.append(SesameQueryUtils.getSPARQLQueryString(theStmt.getSubject())).append(" ");
		aBuilder.append(SesameQueryUtils.getSPARQLQueryString(theStmt.getPredicate())).append(" ");
		aBuilder.append(SesameQueryUtils.getSPARQLQueryString(theStmt.getObject())).append(" ");
		aBuilder.append(".\n");
		if (theStmt.getContext() != null) {
			aBuilder.append("}\n");
		}
		aBuilder.append("}");

		try {
			// An ASK query yields one boolean result. Any failure while building or running it is
			// rethrown as DrasatorException.
			return (Boolean) AdunaIterations.singleResult(theConn.createQuery(aBuilder.toString(), "tag:drasator:api:").execute()).get();
		} catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Compares two databases first by statement count and then by full index contents through
	 * IndexTestUtils.assertContentsEquals. Both connections are opened with an empty
	 * ConnectionContext. They are closed in the finally block after the index views taken from
	 * them.
	 */
	public static void assertDatabaseEquals(Database theDb, Database theOtherDb) throws Exception {
		final DatabaseConnection db1 = theDb.openConnection(ConnectionContext.empty());
		final DatabaseConnection db2 = theOtherDb.openConnection(ConnectionContext.empty());

		Assert.assertEquals(db1.size(), db2.size());

		// as(IndexConnection.class) gives an optional index view of the connection, and
		// Optionals.require unwraps it before the contents are compared.
		final IndexConnection c = Optionals.require(db1.as(IndexConnection.class));
		final IndexConnection i = Optionals.require(db2.as(IndexConnection.class));

		try {
			IndexTestUtils.assertContentsEquals(c, i);
		} finally {
			IndexUtils.closeQuietly(c);
			IndexUtils.closeQuietly(i);
			db1.close();
			db2.close();
		}
	}

	/**
	 * Fails on the first statement that ask does not find; an empty iterable passes without
	 * running any query.
	 */
	public static void assertContains(DatabaseConnection theConn, Iterable<Statement> theStatements) throws DrasatorException {
		for (Statement aStmt : theStatements) {
			Assert.assertTrue(ask(theConn, aStmt));
		}
	}

	/**
	 * Mirror of assertContains: fails on the first statement that ask does find; an empty iterable
	 * passes.
	 */
	public static void assertNotContains(DatabaseConnection theConn, Iterable<Statement> theStatements) throws DrasatorException {
		for (Statement aStmt : theStatements) {
			Assert.assertFalse(ask(theConn, aStmt));
		}
	}

	/**
	 * Builds two kernels from separate injectors over separate temporary homes. Each home gets its
	 * own copy of the key file from the test home. The test then creates one memory database per
	 * kernel and checks that neither kernel's list shows the other's database.
	 */
	@Test
	public void testTwoKernelsOneJVM() throws Exception {
		File aHome1 = Files.createTempDir();
		File aHome2 = Files.createTempDir();
		Files.copy(new File(TestEnvironment.getHome(), "drasator-license-key.bin"), new File(aHome1, "drasator-license-key.bin"));
		Files.copy(new File(TestEnvironment.getHome(), "drasator-license-key.bin"), new File(aHome2, "drasator-license-key.bin"));
		final DrasatorKernel aKernel1 = TestUtil.newInjector(aHome1).getInstance(DrasatorKernel.class);
		final DrasatorKernel aKernel2 = TestUtil.newInjector(aHome2).getInstance(DrasatorKernel.class);
		try {
			aKernel1.login("ip", "admin", "admin".toCharArray());
			aKernel2.login("ip", "admin", "admin".toCharArray());
			aKernel1.createDatabase(IndexOptions.memory("foo"));
			aKernel2.createDatabase(IndexOptions.memory("bar"));
			Assert.assertTrue(aKernel1.list().contains("foo"));
			Assert.assertFalse(aKernel1.list().contains("bar"));
			Assert.assertTrue(aKernel2.list().contains("bar"));
			Assert.assertFalse(aKernel2.list().contains("foo"));
			
		} finally {
			// Each kernel is logged in again right before its shutdown call, so shutdown runs
			// under an admin login however the try block ended. The homes are deleted only after
			// both kernels have stopped.
			aKernel1.login("ip", "admin", "admin".toCharArray());
			aKernel1.shutdown();
			aKernel2.login("ip", "admin", "admin".toCharArray());
			aKernel2.shutdown();
			FileUtils.deleteQuietly(aHome1);
			FileUtils.deleteQuietly(aHome2);
		}
	}
	
	@Test
	public void initNonPersistentMemoryDatabase() throws Exception {
		// This test is skipped rather than failed when the shared kernel is not a DrasatorKernel.
		Assume.assumeTrue(TestUtil.getKernel() instanceof DrasatorKernel);
		DrasatorKernel aKernel = (DrasatorKernel) TestUtil.getKernel();
		// Logs in, then reads or creates a memory index and closes it at once; the test passes if
		// neither step throws.
		aKernel.login(null, "testuser", "testpass".toCharArray());
		try {
			aKernel.readOrCreate(IndexInfo.create(IndexOptions.memory("initNonPersistentMemoryDatabase")))
			       .close();
		}
		finally {
			aKernel.logout();
		}
	}

	@Test
	public void cannotConnectToSystem() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		aKernel.login(null, "admin", "admin".toCharArray());
		try {
			aKernel.getConnection("system", null, ReasoningType.NONE, true);
			Assert.fail("Should not have obtained a handle to the system index");
		} catch (Exception e) {
			// pass 
		} finally {
			aKernel.logout();
		}
	}
	
	@Test(expected = DrasatorException.class)
	public void cannotConnectToSystem2() throws Exception {
		TestUtil.getKernel().login(null, "admin", "admin".toCharArray());
		try {
			TestUtil.getKernel().authenticate("system", ReasoningType.NONE);
		}
		finally {
			TestUtil.getKernel().logout();
		}
	}

	@Ignore
	@Test
	public void testCopy() throws Exception {
	}

	@Ignore
	@Test
	public void testCopyNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testOptimize() throws Exception {
	}

	@Ignore
	@Test
	public void testOptimizeNoAccess() throws Exception {
	}

	@Test
	public void testAuth() throws Exception {
		TestUtil.getKernel().login(null, "testuser", "testpass".toCharArray());
		TestUtil.getKernel().authenticate("mem", ReasoningType.NONE);
		try {
			Assert.assertTrue(SecurityUtils.getSubject().isAuthenticated());
			Assert.assertEquals("testuser", DrasatorSecurityUtils.getAuthenticatedUsername());
			TestUtil.getKernel().getConnection("mem", null, ReasoningType.NONE, true).close();
		}
		finally {
			TestUtil.getKernel().logout();
		}
	}

	@Test(expected = DrasatorAuthorizationException.class)
	public void testAuthNoAccess() throws Exception {
		TestUtil.getKernel().login(null, "testro", "ropass".toCharArray());
		TestUtil.getKernel().authenticate("mem", ReasoningType.NONE);
	}

	@Test
	public void testLogin() throws Exception {
		TestUtil.getKernel().login(null, "testuser", "testpass".toCharArray());
		try {
			Assert.assertTrue(SecurityUtils.getSubject().isAuthenticated());
			Assert.assertEquals("testuser", DrasatorSecurityUtils.getAuthenticatedUsername());
		}
		finally {
			TestUtil.getKernel().logout();
		}
	}
	
	@Test(expected = DrasatorAuthenticationException.class)
	public void testLoginNoAccess() throws Exception {
		TestUtil.getKernel().login(null, "testuser", "wrongpass".toCharArray());
	}

	@Ignore
	@Test
	public void testGetOption() throws Exception {
	}

	@Ignore
	@Test
	public void testGetOptionNotExists() throws Exception {
	}

	@Ignore
	@Test
	public void testGetOptionNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testMigrate() throws Exception {
	}

	@Ignore
	@Test
	public void testMigrateNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testList() throws Exception {
	}

	@Ignore
	@Test
	public void testListNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testExists() throws Exception {
	}

	@Ignore
	@Test
	public void testExistsNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testOnline() throws Exception {
	}

	@Ignore
	@Test
	public void testOnlineNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testOffline() throws Exception {
	}

	@Ignore
	@Test
	public void testOfflineNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testCreateMem() throws Exception {
	}

	@Ignore
	@Test
	public void testCreateMemNoAccess() throws Exception {
	}

	@Ignore
	@Test
	public void testCreateDisk() throws Exception {
	}

	@Ignore
	@Test
	public void testCreateDiskNoAccess() throws Exception {
	}

	@Test(expected=DrasatorException.class)
	public void testCreateDurableNonStrict() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		try {
			login();
			aKernel.createDatabase(DiskOptions.diskDefault("foo", TestEnvironment.getHome())
			                                  .set(DatabaseOptions.TRANSACTIONS_DURABLE, true)
			                                  .set(DatabaseOptions.STRICT_PARSING, false));
			aKernel.drop("foo");
		}
		finally {
			aKernel.logout();
		}
	} 

	/**
	 * Logs the shared kernel in as testuser. Restore tests call it again after closing a
	 * connection so that the later kernel calls run logged in, and callers log out in their own
	 * finally blocks.
	 */
	private void login() throws Exception {
		TestUtil.getKernel().login(null, "testuser", "testpass".toCharArray());
	}

	@Test
	public void testBackup() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		try {
			login();
			String aResult = aKernel.backup("mem", aDir);
			// Only the prefix naming the database and target directory is checked; any text after
			// it may vary.
			Assert.assertTrue(aResult.startsWith(String.format("Backup of %s saved to %s", "mem", aDir)));
			Assert.assertTrue(aDir.exists());
			// Backups land in target/database/date, where the last folder name comes from
			// Dates.date for the current date. The test expects exactly four files in that folder.
			File aBackupDir = new File(new File(aDir, "mem"), com.selrobex.common.base.Dates.date(new Date()));
			Assert.assertEquals(4, aBackupDir.listFiles().length);
			
			// Restoring through the index IO and closing the result shows that the backup is
			// readable, not just present.
			TestUtil.getIndexIO().restore(Backups.fromDirectory(aBackupDir)).close();
		}
		finally {
			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}

	@Test(expected=UnknownDatabaseException.class)
	public void testBackupDbNotExists() throws Exception {
		final Kernel aKernel = TestUtil.getKernel();
		login();
		try {
			aKernel.backup("asdfasdfadfs");
		}
		finally {
			aKernel.logout();
		}
	}

	@Test
	public void testRestore() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		String aDb = "testRestore";
		try {
			login();
			// MetaProperties.filter keeps only the CREATABLE options from the memory defaults, and
			// then the name is set on top.
			aKernel.createDatabase(MetaProperties.filter(IndexOptions.memory(), MetaProperties.CREATABLE).set(DatabaseOptions.NAME, "testRestore"));
			Metadata aMeta = aKernel.getOptions("testRestore", Sets.newHashSet(MetaProperties.allProperties()));
			aKernel.backup("testRestore", aDir);
			aKernel.drop("testRestore");
			Assert.assertFalse(aKernel.list().contains("testRestore"));
			File aBackupDir = new File(new File(aDir, "testRestore"), com.selrobex.common.base.Dates.date(new Date()));
			// The restore arguments are the backup folder, an overwrite flag and an optional new
			// name. Here false and null restore under the backed-up name without overwriting,
			// which works because the database was just dropped.
			aKernel.restore(aBackupDir, false, null);
			Assert.assertTrue(aKernel.list().contains("testRestore"));
			Metadata aRestoredMeta = aKernel.getOptions("testRestore", Sets.newHashSet(MetaProperties.allProperties()));
			Assert.assertEquals(aMeta, aRestoredMeta);
		}
		finally {
			FileUtils.forceDelete(aDir);
			// The drop is guarded by a list check because the database may be absent if the test
			// failed between the drop and the restore.
			if (aKernel.list().contains("testRestore")) {
				aKernel.drop("testRestore");
			}
			aKernel.logout();
		}
	}

	@Test
	public void testRestoreLocationNotExists() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		try {
			login();
			aKernel.restore(new File("adfs"), false, null);
			Assert.fail("Should not have worked");
		} catch (DrasatorException e) {
			Assert.assertTrue(e.getCause() != null);
			// A missing restore location surfaces as a DrasatorException whose cause is a
			// FileNotFoundException.
			Assert.assertEquals(FileNotFoundException.class, e.getCause().getClass());
			aKernel.logout();
		}
	}

	@Test(expected=DatabaseExistsException.class)
	public void testRestoreDbAlreadyExisting() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		try {
			login();
			aKernel.backup("mem", aDir);
			File aBackupDir = new File(new File(aDir, "mem"), com.selrobex.common.base.Dates.date(new Date()));
			aKernel.restore(aBackupDir, false, null);
			Assert.fail("Restore should have failed");
		}
		finally {
			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}

	@Test
	public void testRestoreDbAlreadyExistingButOverwrite() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		String aDb = "testRestore";
		try {
			login();
			aKernel.createDatabase(MetaProperties.filter(IndexOptions.memory(), MetaProperties.CREATABLE).set(DatabaseOptions.NAME, "testRestore"));
			DatabaseConnection aConn = aKernel.getConnection("testRestore", null, ReasoningType.NONE, true);

			try {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(TestUtil.getDataToAdd()));
				aConn.commit();

				// The data is checked both before the backup and after clearAll, so the final
				// assertContains shows that the statements came back through the restore.
				assertContains(aConn, TestUtil.getDataToAdd());
				aKernel.backup("testRestore", aDir);
				aConn.begin();
				aConn.clearAll();
				aConn.commit();
				assertNotContains(aConn, TestUtil.getDataToAdd());
			}
			finally {
				aConn.close();
			}
			login();
			File aBackupDir = new File(new File(aDir, "testRestore"), com.selrobex.common.base.Dates.date(new Date()));
			// With the overwrite flag true, restore may replace the existing testRestore, unlike
			// in testRestoreDbAlreadyExisting.
			aKernel.restore(aBackupDir, true, null);

			aConn = aKernel.getConnection("testRestore", null, ReasoningType.NONE, true);
			try {
				assertContains(aConn, TestUtil.getDataToAdd());
			}
			finally {
				aConn.close();
				login();
			}

		}
		finally {
			safeDelete(aKernel, "testRestore");
			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}

	@Test
	public void testRestoreDbToNewName() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		String aDb = "testRestore";
		String aNewDb = "testRestore2";
		try {
			login();
			// The disk database is stored under aDir, the same folder the backup later writes
			// into, so the final forceDelete removes both.
			aKernel.createDatabase(MetaProperties.filter(DiskOptions.diskDefault("testRestore", aDir), MetaProperties.CREATABLE).set(DatabaseOptions.NAME, "testRestore"));
			DatabaseConnection aConn = aKernel.getConnection("testRestore", null, ReasoningType.NONE, true);
			try {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(TestUtil.getDataToAdd()));
				aConn.commit();

				assertContains(aConn, TestUtil.getDataToAdd());
			}
			finally {
				aConn.close();
			}
			login();
			aKernel.backup("testRestore", aDir);
			File aBackupDir = new File(new File(aDir, "testRestore"), com.selrobex.common.base.Dates.date(new Date()));
			// Passing "testRestore2" as the new name restores next to the original without needing
			// the overwrite flag.
			aKernel.restore(aBackupDir, false, "testRestore2");

			aConn = aKernel.getConnection("testRestore2", null, ReasoningType.NONE, true);
			try {
				assertContains(aConn, TestUtil.getDataToAdd());
			}
			finally {
				aConn.close();
				login();
			}
		}
		finally {
			safeDelete(aKernel, "testRestore");
			safeDelete(aKernel, "testRestore2");
			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}

	/**
	 * Drops a database only if it is listed, so cleanup can run whether or not the test got as far
	 * as creating it. A DrasatorException is rethrown as RuntimeException, which keeps the helper
	 * free of checked exceptions.
	 */
	private static void safeDelete(Kernel theKernel, String theDelete) {
		try {
			if (theKernel.list().contains(theDelete)) {
				theKernel.drop(theDelete);				
			}
		}
		catch (DrasatorException e) {
			throw new RuntimeException(e);
		}
	}

	@Test(expected=DatabaseExistsException.class)
	public void testRestoreNoOverwriteNewName() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		String aDb = "testRestore";
		String aNewDb = "testRestore2";
		try {
			login();
			aKernel.createDatabase(MetaProperties.filter(IndexOptions.memory(), MetaProperties.CREATABLE).set(DatabaseOptions.NAME, "testRestore"));
			aKernel.createDatabase(MetaProperties.filter(IndexOptions.memory(), MetaProperties.CREATABLE).set(DatabaseOptions.NAME, "testRestore2"));
			// The dated folder path is computed before the backup runs; it only has to match where
			// the backup will write.
			File aBackupDir = new File(new File(aDir, "testRestore"), com.selrobex.common.base.Dates.date(new Date()));
			aKernel.backup("testRestore", aDir);
			aKernel.restore(aBackupDir, true, "testRestore2");
		}
		finally {
			safeDelete(aKernel, "testRestore");
			safeDelete(aKernel, "testRestore2");

			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}

	@Test(expected=InvalidDatabaseNameException.class)
	public void testRestoreNoOverwriteInvalidNewName() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		String aDb = "testRestore";
		try {
			login();
			aKernel.createDatabase(MetaProperties.filter(IndexOptions.memory(), MetaProperties.CREATABLE).set(DatabaseOptions.NAME, "testRestore"));
			File aBackupDir = new File(new File(aDir, "testRestore"), com.selrobex.common.base.Dates.date(new Date()));
			aKernel.backup("testRestore", aDir);
			aKernel.restore(aBackupDir, true, "{}::L:<");
		}
		finally {
			safeDelete(aKernel, "testRestore");

			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}

	@Test(expected=DrasatorAuthenticationException.class)
	public void testCannotBackupWithoutAuth() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		try {
			aKernel.backup("mem");
			Assert.fail("Backup should have failed");
		}
		finally {
			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}

	@Test(expected=DrasatorAuthenticationException.class)
	public void testCannotRestoreWithoutAuth() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		try {
			login();
			aKernel.backup("mem");
			aKernel.logout();
			aKernel.restore(aDir, false, null);
			Assert.fail("Restore should have failed");
		}
		finally {
			FileUtils.forceDelete(aDir);
			aKernel.logout();
		}
	}


	@Test(expected=DrasatorAuthorizationException.class)
	public void testCannotBackupWithoutPerm() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		try {
			TestUtil.getKernel().login(null, "testro", "ropass".toCharArray());
			aKernel.backup("mem");
			Assert.fail("Backup should have failed");
		}
		finally {
			FileUtils.forceDelete(aDir);
			aKernel.logout();			
		}
	}

	@Test(expected=DrasatorAuthorizationException.class)
	public void testCannotRestoreWithoutPerm() throws Exception {
		Kernel aKernel = TestUtil.getKernel();
		File aDir = Files.createTempDir();
		try {
			login();
			aKernel.backup("mem");
			aKernel.logout();
			TestUtil.getKernel().login(null, "testro", "ropass".toCharArray());
			aKernel.restore(aDir, false, null);
			Assert.fail("Restore should have failed");
		}
		finally {
			FileUtils.forceDelete(aDir);
			aKernel.logout();			
		}
	}
}
