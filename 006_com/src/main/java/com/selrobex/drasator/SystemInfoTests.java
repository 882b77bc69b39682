/*
 * Runs one set of SystemInfo tests against two backings picked by the parameterized runner: a
 * StaticSystemInfo seeded in code, and an RdfSystemInfo read from a TriG catalog loaded into a
 * disk index. Both suppliers seed the same three entries, foo, bar and baz, so the assertFoo,
 * assertBar and assertBaz helpers hold for either. Class setup installs a Shiro security manager
 * and builds a memory index. Before each test a subject logs in and a fresh SystemInfo is built;
 * after each test that instance is closed and credentials are cleared. The tests cover add, set,
 * save, delete, read, list, null arguments and use after close.
 */
package com.selrobex.drasator;

import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.util.Providers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.openrdf.rio.RDFFormat;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(value = Parameterized.class)
public class SystemInfoTests {

	/**
	 * Built once per parameter row; each call to get() yields a new, independently seeded
	 * SystemInfo.
	 */
	private final Supplier<SystemInfo> mSupplier;

	/**
	 * Fresh instance per test, so entries added by one test never reach another.
	 */
	private SystemInfo mInfo;

	@Parameterized.Parameters()
	public static Collection<Object[]> parameters() {

		// Each row holds the single constructor argument, so the whole class runs twice, once per
		// supplier class.
		Object[][] aParams = new Object[][] {
			{StaticSystemInfoSupplier.class},
			{RDFSystemInfoSupplier.class}
		};

		return Arrays.asList(aParams);
	}

	public SystemInfoTests(Class<Supplier<SystemInfo>> theSupplierClass) {
		mSupplier = TestUtil.create(theSupplierClass);
	}

	@BeforeClass()
	public static void beforeClass() throws Exception {

		// Environment and home are set up before the security manager is installed and the index
		// is built under that home.
		TestEnvironment.setUp();
		TestEnvironment.resetHome();

		SecurityUtils.setSecurityManager(TestUtil.getSecurityManager());

		// Builds a memory-persistable index named foo under the test home with no size limit, once
		// for the whole class.
		TestUtil.getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memoryPersistable("foo", true,
											new File(TestEnvironment.getHome(), "foo"))
											.set(IndexLimit.KEY, IndexLimit.UNLIMITED)
											).build();
	}

	@AfterClass()
	public static void afterClass() throws Exception {
		// Detaches the security manager so later test classes do not inherit it.
		SecurityUtils.setSecurityManager(null);
	}

	@Before
	public void before() {
		// Tries the admin account first and falls back to the test account only if admin
		// authentication is rejected.
		try {
			SecurityUtils.getSubject().login(new UsernamePasswordToken("admin", "admin"));
		}
		catch (AuthenticationException e) {
			SecurityUtils.getSubject().login(new UsernamePasswordToken("testuser", "testpass"));
		}
		// Obtained after login, so any supplier work runs as the authenticated subject.
		mInfo = mSupplier.get();
	}

	@After
	public void after() throws DrasatorException {
		// Guards against before() having failed before mInfo was assigned.
		if (mInfo != null) {
			mInfo.close();
		}

		// Runs after close, so the instance is closed while the subject is still logged in.
		TestUtil.cleanCredentials();
	}

	@Test
	public void testClose() throws DrasatorException {
		// Uses its own instance rather than mInfo, so closing here leaves the one that after()
		// closes untouched.
		SystemInfo aInfo = mSupplier.get();

		// A read first makes the instance populated, so the failures below come from the closed
		// state rather than an empty one.
		aInfo.read();
		aInfo.close();

		// Each block below expects IllegalStateException; any other outcome, including success,
		// fails the test.
		try {
			aInfo.getInfo("foo");
			fail("Should not have worked on a closed IndexInfo");
		}
		catch (IllegalStateException e) {

		}

		try {
			aInfo.read();
			fail("Should not have worked on a closed IndexInfo");
		}
		catch (IllegalStateException e) {

		}

		try {
			aInfo.save();
			fail("Should not have worked on a closed IndexInfo");
		}
		catch (IllegalStateException e) {

		}

		try {
			aInfo.delete("foo");
			fail("Should not have worked on a closed IndexInfo");
		}
		catch (IllegalStateException e) {

		}

		try {
			aInfo.add(IndexInfoTests.info("bar", false, false, false, false, ContextSets.DEFAULT_ONLY, ReasoningType.NONE));
			fail("Should not have worked on a closed IndexInfo");
		}
		catch (IllegalStateException e) {

		}

		// A second close must not throw, since any exception here fails the test.
		aInfo.close();
	}

	@Test
	public void testSaveChange() throws DrasatorException {
		// The first save stores blee with online false, so the later switch to true is an
		// observable change.
		mInfo.add(blee());
		mInfo.save();

		// Changes one option on a name that already exists; setting on an unknown name is
		// rejected, as testNoSetNonexistent shows.
		mInfo.set("blee", DatabaseOptions.ONLINE, true);
		mInfo.save();

		IndexInfo aInfo = mInfo.getInfo("blee");

		assertNotNull(aInfo);

		// Reading back through getInfo shows that set and the second save kept the new value.
		assertTrue(aInfo.getOptions().is(DatabaseOptions.ONLINE));
	}

	/**
	 * Test that its possible to use add to save for items registered in memory only
	 * 
	 * @throws Exception
	 */
	@Test
	public void testAddMemOnlySave() throws Exception {
		// The first false puts persist off, matching the check of isPersist below; argument
		// positions line up with the assertions in the helpers.
		mInfo.add(IndexInfoTests.info("asdf", false, false, true, false, ContextSets.DEFAULT_ONLY, ReasoningType.NONE));
		mInfo.save();

		IndexInfo aInfo = mInfo.getInfo("asdf");

		assertNotNull(aInfo);

		assertEquals("asdf", aInfo.getName());
		assertEquals(false, aInfo.isPersist());
		assertEquals(false, aInfo.isDurableTransactions());
		assertEquals(true, aInfo.isOnline());
		assertEquals(false, aInfo.getOptions().is(DatabaseOptions.ICV_ENABLED));
		assertEquals(ContextSets.DEFAULT_ONLY, aInfo.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS));
		// With persist off the entry is still kept after save and read back with every other
		// option intact.
		assertEquals(ReasoningType.NONE, aInfo.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
	}

	@Test
	public void testAdd() throws DrasatorException {
		mInfo.add(blee());

		IndexInfo aBlee = mInfo.getInfo("blee");

		assertNotNull(aBlee);

		// getInfo returns the added entry straight away, with no save in between.
		assertBlee(aBlee);
	}

	@Test(expected = IllegalArgumentException.class)
	public void testNoReAdd() throws DrasatorException {
		// A second add under a name already present must throw IllegalArgumentException; the fail
		// call is reached only if it does not.
		mInfo.add(blee());
		mInfo.add(blee());
		fail("Should have failed and not reach this statement");
	}

	@Test(expected = DrasatorException.class)
	public void testNoSetNonexistent() throws DrasatorException {
		// blee is not among the three seeded entries, so set must fail with DrasatorException
		// rather than create it.
		mInfo.set("blee", DatabaseOptions.ICV_ENABLED, true);
	}

	@Test
	public void testDelete() throws DrasatorException {
		// blee was never added, so deleting an absent name must not throw, and lookup then returns
		// null.
		mInfo.delete("blee");
		assertNull(mInfo.getInfo("blee"));
	}

	@Test(expected = NullPointerException.class)
	public void testCantAddNull() throws DrasatorException {
		mInfo.add(null);
	}

	@Test(expected = NullPointerException.class)
	public void testDeleteNull() throws DrasatorException {
		mInfo.delete(null);
	}

	@Test(expected = NullPointerException.class)
	public void testGetInfoNull() throws DrasatorException {
		mInfo.getInfo(null);
	}

	@Test(expected = NullPointerException.class)
	public void testSetNullName() throws DrasatorException {
		mInfo.set(null, null, null);
	}

	@Test(expected = NullPointerException.class)
	public void testSetNullProperty() throws DrasatorException {
		// foo exists in both backings, so the NullPointerException comes from the null option, not
		// from a failed lookup.
		mInfo.set("foo", null, null);
	}

	@Test(expected = NullPointerException.class)
	public void testSetNullPropertyValue() throws DrasatorException {
		// Both name and option are valid here; only the null value should trigger the exception.
		mInfo.set("foo", DatabaseOptions.CREATION_TIME, null);
	}

	@Test
	public void testRead() throws DrasatorException {
		// After an explicit read, the three seeded names are present and blee, never added, is
		// absent.
		mInfo.read();

		IndexInfo foo = mInfo.getInfo("foo");
		IndexInfo bar = mInfo.getInfo("bar");
		IndexInfo baz = mInfo.getInfo("baz");
		IndexInfo blee = mInfo.getInfo("blee");

		assertNotNull(foo);
		assertNotNull(bar);
		assertNotNull(baz);
		assertNull(blee);

		assertFoo(foo);
		assertBar(bar);
		assertBaz(baz);
	}

	@Test
	public void testList() throws DrasatorException {
		Collection<String> aList = mInfo.list();

		assertNotNull(aList);
		// Exactly three names: the seeded entries, with nothing extra added by either supplier.
		assertEquals(3, aList.size());
		assertTrue(aList.contains("foo"));
		assertTrue(aList.contains("bar"));
		assertTrue(aList.contains("baz"));
	}

	@Test
	public void testImplicitRead() throws DrasatorException {
		// No read call precedes these lookups, so getInfo must load the seeded entries on its own.
		IndexInfo foo = mInfo.getInfo("foo");
		IndexInfo bar = mInfo.getInfo("bar");
		IndexInfo baz = mInfo.getInfo("baz");
		IndexInfo blee = mInfo.getInfo("blee");

		assertNotNull(foo);
		assertNotNull(bar);
		assertNotNull(baz);
		assertNull(blee);

		assertFoo(foo);
		assertBar(bar);
		assertBaz(baz);
	}

	/**
	 * foo: persisted, not durable, online, ICV off, default graph only, no reasoning.
	 */
	private void assertFoo(IndexInfo theInfo) {
		assertEquals("foo", theInfo.getName());
		assertEquals(true, theInfo.isPersist());
		assertEquals(false, theInfo.isDurableTransactions());
		assertEquals(true, theInfo.isOnline());
		assertEquals(false, theInfo.getOptions().is(DatabaseOptions.ICV_ENABLED));
		assertEquals(ContextSets.DEFAULT_ONLY, theInfo.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS));
		assertEquals(ReasoningType.NONE, theInfo.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
	}

	/**
	 * bar: persisted, durable, offline, ICV on, all graphs, QL reasoning.
	 */
	private void assertBar(IndexInfo theInfo) {
		assertEquals("bar", theInfo.getName());
		assertEquals(true, theInfo.isPersist());
		assertEquals(true, theInfo.isDurableTransactions());
		assertEquals(false, theInfo.isOnline());
		assertEquals(true, theInfo.getOptions().is(DatabaseOptions.ICV_ENABLED));
		assertEquals(ContextSets.ALL, theInfo.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS));
		assertEquals(ReasoningType.QL, theInfo.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
	}

	/**
	 * baz: like bar but online and limited to the default graph.
	 */
	private void assertBaz(IndexInfo theInfo) {
		assertEquals("baz", theInfo.getName());
		assertEquals(true, theInfo.isPersist());
		assertEquals(true, theInfo.isDurableTransactions());
		assertEquals(true, theInfo.isOnline());
		assertEquals(true, theInfo.getOptions().is(DatabaseOptions.ICV_ENABLED));
		assertEquals(ContextSets.DEFAULT_ONLY, theInfo.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS));
		assertEquals(ReasoningType.QL, theInfo.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
	}

	/**
	 * blee matches the arguments in blee(): persist true, the rest false, all graphs, no
	 * reasoning.
	 */
	private void assertBlee(IndexInfo theInfo) {
		assertEquals("blee", theInfo.getName());
		assertEquals(true, theInfo.isPersist());
		assertEquals(false, theInfo.isDurableTransactions());
		assertEquals(false, theInfo.isOnline());
		assertEquals(false, theInfo.getOptions().is(DatabaseOptions.ICV_ENABLED));
		assertEquals(ContextSets.ALL, theInfo.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS));
		assertEquals(ReasoningType.NONE, theInfo.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
	}

	private IndexInfo blee() {
		// Not seeded by either supplier, so tests can add it without clashing with foo, bar or
		// baz.
		return IndexInfoTests.info("blee", true, false, false, false, ContextSets.ALL, ReasoningType.NONE);
	}

	/**
	 * Holds the injected collaborators; only the RDF supplier uses them, the static one builds
	 * everything itself.
	 */
	private static abstract class AbstractSystemInfoSupplier implements Supplier<SystemInfo> {

		@Inject
		protected IndexIO mIndexIO;

		@Inject
		protected IndexBulkLoaderFactory mFactory;
	}

	private static class StaticSystemInfoSupplier extends AbstractSystemInfoSupplier implements Supplier<SystemInfo> {

		public SystemInfo get() {

			// A new instance per call, so nothing added in one test is shared with another.
			StaticSystemInfo aInfo = new StaticSystemInfo();

			IndexInfo foo = IndexInfoTests.info("foo", true, false, true, false, ContextSets.DEFAULT_ONLY, ReasoningType.NONE);
			IndexInfo bar = IndexInfoTests.info("bar", true, true, false, true, ContextSets.ALL, ReasoningType.QL);
			IndexInfo baz = IndexInfoTests.info("baz", true, true, true, true, ContextSets.DEFAULT_ONLY, ReasoningType.QL);

			// Supplier.get cannot throw checked exceptions, so a DrasatorException from add is
			// rethrown unchecked.
			try {
				aInfo.add(foo);
				aInfo.add(bar);
				aInfo.add(baz);
			}
			catch (DrasatorException e) {
				throw new RuntimeException(e);
			}

			return aInfo;
		}
	}

	private static class RDFSystemInfoSupplier extends AbstractSystemInfoSupplier implements Supplier<SystemInfo> {

		public SystemInfo get() {

			// A new temporary directory per call, so each RDF-backed instance gets its own on-disk
			// index.
			File aDir = Files.createTempDir();
			try {

				// Disk options for an index named system inside the temporary directory, with no
				// size limit.
				Metadata aMetadata = DiskOptions.diskDefault("system", new File(aDir, "system")).set(IndexLimit.KEY, IndexLimit.UNLIMITED);
				Index aIdx = mFactory.createDiskIndexBulkLoader(aMetadata).build();

				// Parses the TriG catalog from its UTF-8 bytes and loads every statement into the
				// new index before it is wrapped.
				Indexes.add(aIdx, GraphIO.readGraph(new ByteArrayInputStream(RDF.getBytes(Charsets.UTF_8)), RDFFormat.TRIG));

				// Providers.of always hands RdfSystemInfo this same index.
				return new RdfSystemInfo(Providers.of(aIdx), mIndexIO);
			}
			catch (Exception e) {
				// Any failure while building or loading the index surfaces as an unchecked
				// exception from get.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * TriG text with one named catalog graph that describes foo, bar and baz using the same option
	 * values the static supplier passes in code.
	 */
	private static String RDF = "@prefix : <http://system.drasator.com/> .\n" +
			                    "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n" +
			                    "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n" +
			                    "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n" +
			                    "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n" +
			                    "\n" +
			                    ":catalog {\n" +
			                    "\n" +
			                    "_:foo a <http://system.drasator.com/Index> ;\n" +
			                    "\trdfs:label \"foo\" ;\n" +
			                    "\t<http://system.drasator.com/database.name> \"foo\"^^xsd:string ;\n" +
			                    "\t<http://system.drasator.com/database.online> \"true\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/icv.active.graphs> [rdf:value <tag:drasator:api:context:default>] ;\n" +
			                    "\t<http://system.drasator.com/icv.reasoning.type> \"NONE\" ;\n" +
			                    "\t<http://system.drasator.com/transactions.durable> \"false\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/icv.enabled> \"false\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/index.persist> \"true\"^^xsd:boolean .\n" +
			                    "\n" +
			                    "_:bar a <http://system.drasator.com/Index> ;\n" +
			                    "\trdfs:label \"bar\" ;\n" +
			                    "\t<http://system.drasator.com/database.name> \"bar\"^^xsd:string ;\n" +
			                    "\t<http://system.drasator.com/database.online> \"false\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/icv.active.graphs>  [rdf:value <tag:drasator:api:context:all>] ;\n" +
			                    "\t<http://system.drasator.com/icv.reasoning.type> \"QL\" ;\n" +
			                    "\t<http://system.drasator.com/transactions.durable> \"true\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/icv.enabled> \"true\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/index.persist> \"true\"^^xsd:boolean .\n" +
			                    "\n" +
			                    "_:baz a <http://system.drasator.com/Index> ;\n" +
			                    "\trdfs:label \"baz\" ;\n" +
			                    "\t<http://system.drasator.com/database.name> \"baz\"^^xsd:string ;\n" +
			                    "\t<http://system.drasator.com/database.online> \"true\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/icv.active.graphs> [rdf:value <tag:drasator:api:context:default>] ;\n" +
			                    "\t<http://system.drasator.com/icv.reasoning.type> \"QL\" ;\n" +
			                    "\t<http://system.drasator.com/transactions.durable> \"true\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/icv.enabled> \"true\"^^xsd:boolean ;\n" +
			                    "\t<http://system.drasator.com/index.persist> \"true\"^^xsd:boolean .\n" +
			                    "}";
}
