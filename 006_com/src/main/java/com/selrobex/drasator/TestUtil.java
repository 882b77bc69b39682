/*
 * Test helpers that build Drasator indexes, databases, servers and query fixtures, and check
 * results against expected data. A static block runs TestEnvironment.setUp() and builds one shared
 * Guice injector, and create() serves most helpers from it. A second injector built from
 * OperatorModule alone supplies the Translator and SolutionFactory. The Drasator, the embedded
 * server and IndexIO are created on first use and then reused. The database and security helpers
 * share one order of steps: clear the thread's subject, start the embedded server if it is
 * stopped, log in as admin through getKernel(), do the work, then log out or clear credentials in
 * a finally block.
 */
package com.selrobex.drasator;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.query.parser.sparql.SPARQLParser;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.OperatorModule;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.base.Charsets;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.google.inject.util.Providers;

import info.aduna.io.FileUtil;
import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.Iterations;

import io.netty.channel.local.LocalAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.util.ThreadContext;
import org.junit.Assert;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.util.ModelUtil;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.dawg.DAWGTestResultSetUtil;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.query.impl.TupleQueryResultBuilder;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParserRegistry;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.Rio;

/**
 * TestUtil
 * <p/>
 * Utility functions for tests
 *
 */
public class TestUtil {

	/**
	 * Shared injector built once in the static block. Every create() call and drasator() use it,
	 * while newInjector builds separate injectors that are never stored here.
	 */
	private static Injector injector;

	static {
		// Runs before the injector is built, ahead of the TestEnvironment.getHome() call that
		// supplies the home module.
		TestEnvironment.setUp();
		// Modules.override lets the home module and DrasatorModules.all() replace the bindings of
		// BaseDrasatorModule. This must run before the field initializers below that call create.
		injector = Guice.createInjector(Modules.override(new BaseDrasatorModule())
		                                       .with(Iterables.concat(Collections.singleton(DrasatorModules.homeModule(TestEnvironment.getHome())),
		                                                              DrasatorModules.all())));
	}

	/**
	 * Prints the contents of FunctionRegistry.Instance, copied into a list, and
	 * PropertyFunctions.Instance to standard error. No other helper here calls it.
	 */
	public static void main(String[] args) throws Exception {
		System.err.println(Lists.newArrayList(FunctionRegistry.Instance));
	    System.err.println(PropertyFunctions.Instance);
	}

	/**
	 * Value factory used for every URI this class builds, including REMOVE_URI and the statements
	 * in getDataToAdd.
	 */
	public static final ValueFactory VF = DrasatorValueFactory.instance();

	/**
	 * The URI to remove
	 */
	public static final URI REMOVE_URI = VF.createURI("http://localhost/publications/articles/Journal1/1940/Article1");

	/**
	 * Filled lazily by getIndexIO. systemInfo(Index) reads the field directly, so it passes null
	 * until getIndexIO has run at least once.
	 */
	private static IndexIO mIndexIO;

	/**
	 * Looked up from the injector during class initialization, after the static block. The field
	 * is public and not final, and getLoaderFactory returns its current value, so a reassignment
	 * reaches every loader helper below.
	 */
	public static IndexBulkLoaderFactory LOADER_FACTORY = create(IndexBulkLoaderFactory.class);

	public static final String EMBEDDED_URL = "snarl://local";

	/**
	 * Built on the first call to drasator() and reused afterwards. newDrasator never reads or sets
	 * it.
	 */
	private static Drasator mDrasator;

	/** Meta-property marking a test database that is kept when the test databases are reinitialized. */
	private static final MetaProperty<Boolean> DO_NOT_DELETE = MetaProperty.config("DO_NOT_DELETE", false).build();

	/**
	 * Map of the known test databases and their options.
	 */
	private static Map<String, Metadata> TEST_DBS = ImmutableMap.<String, Metadata>builder()
	                                                            .put("mem", IndexOptions.memory())
	                                                            .put("mem_lax", IndexOptions.memory().set(DatabaseOptions.STRICT_PARSING, false))
	                                                            .put("test", IndexOptions.memory())
	                                                            .put("txtests", IndexOptions.memory())
	                                                            .put("reasoningTest", IndexOptions.memory())
	                                                            .put("sp2b", IndexOptions.memory())
	                                                            .put("icv", IndexOptions.memory())
	                                                            .put("icv_strict", IndexOptions.memory().set(DatabaseOptions.ICV_ENABLED, true))
	                                                            .put("icv_strict_consistency", IndexOptions.memory().set(DatabaseOptions.ICV_ENABLED, true)
	                                                                                                       .set(DatabaseOptions.ICV_REASONING_TYPE, ReasoningType.QL)
	                                                                                                       .set(DatabaseOptions.ICV_CONSISTENCY_AUTOMATIC, true))
	                                                            .put("sp2bSearch", IndexOptions.memory().set(DatabaseOptions.SEARCHABLE, true))
	                                                            .put("testMisc", IndexOptions.memory().set(DatabaseOptions.SEARCHABLE, true))
	                                                            .put("dawg", IndexOptions.memory().set(IndexOptions.CANONICAL_LITERALS, false))
	                                                            .put("dawg_disk", diskOptions().set(IndexOptions.CANONICAL_LITERALS, false))
	                                                            .put("jenaTest", IndexOptions.memory())
	                                                            .put("sesameTest", IndexOptions.memory())
	                                                            .put("noSearch", IndexOptions.memory())
	                                                            .put("reasoningTestSuite", IndexOptions.memory())
	                                                            .put("secTestDb", IndexOptions.memory().set(DO_NOT_DELETE, true))
	                                                            .put("durableTest", diskOptions().set(DatabaseOptions.TRANSACTIONS_DURABLE, true))
	                                                            .put("durableSP2BSearch", diskOptions()
	                                                                                      .set(DatabaseOptions.TRANSACTIONS_DURABLE, true)
	                                                                                      .set(DatabaseOptions.SEARCHABLE, true))
	                                                            .put("fullDurableTest", diskOptions()
	                                                                                    .set(DatabaseOptions.TRANSACTIONS_DURABLE, true)
	                                                                                    .set(DatabaseOptions.ICV_ENABLED, true)
	                                                                                    .set(DatabaseOptions.ICV_REASONING_TYPE, ReasoningType.QL)
	                                                                                    .set(DatabaseOptions.SEARCHABLE, true))
	                                                            .put("testDisk", diskOptions())
	                                                            .put("reasoningAllGraphs", IndexOptions.memory().set(DatabaseOptions.SCHEMA_GRAPHS, ContextSets.ALL))
	                                                            .put("provDB", diskOptions().set(DatabaseOptions.ARCHETYPES, ImmutableSet.of("prov")))
	                                                            .put("skosDB", diskOptions().set(DatabaseOptions.ARCHETYPES, ImmutableSet.of("skos")))
	                                                            .put("provSkosDB", diskOptions().set(DatabaseOptions.ARCHETYPES, ImmutableSet.of("prov", "skos")))
	                                                            .build();

	/**
	 * Bound on the first call to getEmbeddedServer and kept for the rest of the run. Every start,
	 * running check and database helper goes through that same instance.
	 */
	private static Server EMBEDDED_SERVER;

	/**
	 * Return an instance of a class looked up from the global injector
	 *
	 * @param theClass
	 * @param <T>
	 * @return
	 */
	public static <T> T create(Key<T> theClass) {
		// A Key can name generic or annotated bindings that a Class literal cannot express. Guice
		// throws an unchecked exception if it cannot provide the type.
		return injector.getInstance(theClass);
	}

	/**
	 * Return an instance of a class looked up from the global injector
	 *
	 * @param theClass
	 * @param <T>
	 * @return
	 */
	public static <T> T create(Class<T> theClass) {
		// Resolved against the shared injector, so the home module and the DrasatorModules.all()
		// bindings take precedence over BaseDrasatorModule.
		return injector.getInstance(theClass);
	}

	/**
	 * Return the drasator server
	 *
	 * @return
	 */
	public static Drasator drasator() {
		// The first call builds a Drasator from the shared injector and the test home, and every
		// later call returns that same object.
		if (mDrasator == null) {
			mDrasator = new Drasator(injector, TestEnvironment.getHome());
		}

		return mDrasator;
	}

	public static Drasator newDrasator(File theHome, Injector theInjector) {
		// Returns a fresh Drasator on each call and caches nothing, which lets a test pair its own
		// home with an injector from newInjector.
		return new Drasator(theInjector, theHome);
	}

	/**
	 * Uses column 2 as each solution's value, so width should be at least 3 for that key to name a
	 * filled column.
	 */
	public static Collection<Solution> buildRandomSolutions(int width, int SIZE, int range) {
		return buildRandomSolutionEntries(width, SIZE, range, 2);
	}

	/**
	 * Builds SIZE solutions, each with width columns of random ints below range, and copies the
	 * column at index key into the solution's value. For example, width 3, SIZE 2 and key 2 could
	 * give [4,7,1] with value 1 and [0,9,5] with value 5.
	 */
	public static Collection<Solution> buildRandomSolutionEntries(int width, int SIZE, int range, int key) {
		SolutionFactory aSolnFactory = createSolutionFactory();
		List<Solution> list = Lists.newArrayList();

		for (int i = 0; i < SIZE; i++) {
			Solution se = aSolnFactory.newSolution(width);
			for (int j = 0; j < width; j++) {
				se.set(j, Math.abs(TestEnvironment.RANDOM.nextInt(range)));
			}
			se.setValue(se.get(key));
			list.add(se);
		}

		return list;
	}

	/**
	 * Each call builds a new injector with the layering described inside, independent of the
	 * shared one. Objects it creates are therefore not the ones create() returns.
	 */
	public static Injector newInjector(File theHome, Module... theOverrides) {
		// There are three layers. theOverrides win over DrasatorModules.all() plus the home module,
		// which win over BaseDrasatorModule. A null theOverrides is treated as no overrides.
		return Guice.createInjector(Modules.override(new BaseDrasatorModule())
		                                   .with(Modules.override(Iterables.concat(DrasatorModules.all(), Collections.singleton(DrasatorModules.homeModule(theHome))))
		                                                .with(theOverrides == null ? Collections.<Module>emptyList() : Lists.newArrayList(theOverrides))));
	}

	/**
	 * Walks the expected solutions in order and requires the operator to yield an equal solution
	 * for each one. Any solutions left after the last expected one are not examined.
	 */
	public static void assertSolutionEquals(Collection<Solution> theEntries, Operator theOperator) throws OperatorException {
		for (Solution aEntry : theEntries) {
			Assert.assertTrue(theOperator.hasNext());
			Solution aNext = theOperator.next();
			Assert.assertEquals(aEntry, aNext);
		}
	}

	/**
	 * Builds an index with no data from the default memory loader, which has an unlimited key
	 * limit. Any Throwable is printed and rethrown inside a RuntimeException.
	 */
	public static Index createEmptyIndex() {
		try {
			return createMemLoader().build();
		}
		catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static Index createDiskIndex(File theIndexFile, File theInput) throws Exception {

		theIndexFile.mkdirs();
		// The directory's own name becomes the index name. The key limit is set to UNLIMITED on
		// top of the disk defaults.
		IndexBulkLoader aLoader = getLoaderFactory().createDiskIndexBulkLoader(DiskOptions.diskDefault(theIndexFile.getName(), theIndexFile).set(IndexLimit.KEY, IndexLimit.UNLIMITED));

		// With a null input the result is an empty disk index.
		if (theInput != null) {
			DrasatorIndexLoader.load(aLoader, theInput);
		}

		return aLoader.build();
	}

	public static Index createDiskIndex(File theIndexFile, Metadata theOptions, File theInput) throws Exception {

		theIndexFile.mkdirs();
		// The caller's options are applied over the disk defaults, and IndexLimit.KEY is set to
		// UNLIMITED afterwards, so a key limit in theOptions is replaced.
		IndexBulkLoader aLoader = getLoaderFactory().createDiskIndexBulkLoader(DiskOptions.diskDefault(theIndexFile.getName(),
		                                                                                               theIndexFile).setAll(theOptions)
		                                                                                                            .set(IndexLimit.KEY,
		                                                                                                                 IndexLimit.UNLIMITED));
		if (theInput != null) {
			InputStream aStream = new FileInputStream(theInput);
			try {
				// The RDF format is chosen from the input file's name by RDFFormat.forFileName.
				DrasatorIndexLoader.load(aLoader, aStream, RDFFormat.forFileName(theInput.getName()));
			}
			finally {
				// Passing true makes an IOException from close be logged and dropped, so it cannot
				// hide an exception thrown by the load.
				Closeables.close(aStream, true);
			}
		}

		return aLoader.build();
	}

	/**
	 * Returns five statements with no context: a chain urn:a to urn:b to urn:c over urn:p, a
	 * second path urn:a to urn:d to urn:c over urn:p2 and urn:p3, and an unrelated urn:e to urn:f
	 * over urn:p4.
	 */
	public static Graph getDataToAdd() {
		Graph aGraph = Graphs.newGraph();
		aGraph.add(VF.createURI("urn:a"), VF.createURI("urn:p"), VF.createURI("urn:b"));
		aGraph.add(VF.createURI("urn:b"), VF.createURI("urn:p"), VF.createURI("urn:c"));
		aGraph.add(VF.createURI("urn:a"), VF.createURI("urn:p2"), VF.createURI("urn:d"));
		aGraph.add(VF.createURI("urn:d"), VF.createURI("urn:p3"), VF.createURI("urn:c"));
		aGraph.add(VF.createURI("urn:e"), VF.createURI("urn:p4"), VF.createURI("urn:f"));
		return aGraph;
	}

	/**
	 * Counts the elements by consuming them, so an empty iteration gives 0. The close in finally
	 * runs even when hasNext or next throws.
	 */
	public static <E extends Exception> int consumeAndClose(Iteration<?, E> i) throws E {
		try {
			int aSize = 0;
			while (i.hasNext()) {
				aSize++;
				i.next();
			}

			return aSize;
		}
		finally {
			i.close();
		}
	}

	/**
	 * Does the same as the overload above for Aduna's CloseableIteration: it counts every element
	 * and always closes.
	 */
	public static <E extends Exception> int consumeAndClose(CloseableIteration<?, E> i) throws E {
		try {
			int aSize = 0;
			while (i.hasNext()) {
				aSize++;
				i.next();
			}

			return aSize;
		}
		finally {
			i.close();
		}
	}

	/**
	 * Appends one {subj, obj} pair to stmts for each object. With no objects the list is left
	 * unchanged.
	 */
	public static void addStatements(Resource subj, List<Value[]> stmts, Value... objects) {
		for (Value obj : objects) {
			stmts.add(new Value[]{ subj, obj });
		}
	}

	/**
	 * A null s or o acts as a wildcard for that position. For example, s = urn:a with o = null
	 * keeps every pair whose first value is urn:a. The matches are returned in the iterable's
	 * order.
	 */
	public static Value[][] filterStatements(Iterable<Value[]> statements, final Value s, final Value o) {
		Predicate<Value[]> filterInferences = new Predicate<Value[]>() {
			public boolean apply(Value[] input) {
				return (s == null || s.equals(input[0])) && (o == null || o.equals(input[1]));
			}
		};
		return Iterators.toArray(Iterators.filter(statements.iterator(), filterInferences), Value[].class);
	}

	/**
	 * Disk defaults with a bulk-loading bucket size of 1000. TEST_DBS calls this for each of its
	 * disk-backed databases while the class initializes.
	 */
	private static Metadata diskOptions() {
		return DiskOptions.defaults().set(DiskOptions.BULK_LOADING_BUCKET_SIZE, 1000);
	}

	/**
	 * Reset the test databases without creating any of the named ones
	 */
	public static void initTestDbs() {
		// An empty name list makes filterKeys select nothing. Only the reset runs: test users are
		// added, unprotected databases are dropped and stray directories are deleted.
		initTestDbs(Arrays.<String>asList());
	}

	/**
	 * Init the list of test databases in the list by name
	 *
	 * @param dbs
	 */
	public static void initTestDbs(String... dbs) {
		initTestDbs(Arrays.asList(dbs));
	}

	/**
	 * Init the list of test databases in the list by name
	 *
	 * @param dbs
	 */
	public static void initTestDbsDefaultSecurityResources(String... dbs) {
		initTestDbsDefaultSecurityResources(Arrays.asList(dbs));
	}

	/**
	 * Init the list of test databases in the list by name. Initialize the security resources to defaults.
	 */
	public static void initTestDbsDefaultSecurityResources(Collection<String> dbs) {
		// Names that are not keys of TEST_DBS are ignored without error. Passing true skips
		// initTestSecurityResources, so the security store stays as it is.
		initTestDbs(Maps.filterKeys(TEST_DBS, Predicates.in(dbs)).entrySet(), true);
	}

	/**
	 * Init the list of test databases in the list by name
	 */
	public static void initTestDbs(Collection<String> dbs) {
		// Keeps only the TEST_DBS entries whose names are listed, and runs the reset with the test
		// users, roles and permissions added first.
		initTestDbs(Maps.filterKeys(TEST_DBS, Predicates.in(dbs)).entrySet(), false);
	}

	/**
	 * Init the given databases, each named by its options.
	 *
	 * @param dbs
	 */
	public static void initTestDbs(Metadata... dbs) {
		// Each database is named by IndexOptions.name, and the options need not appear in
		// TEST_DBS. If two options share a name, the later one replaces the earlier one in the
		// map.
		Map<String, Metadata> map = Maps.newHashMap();
		for (Metadata options : dbs) {
			map.put(IndexOptions.name(options), options);
		}
		initTestDbs(map.entrySet(), false);
	}

	/**
	 * The first call also creates the Drasator through drasator(). Starting the server is a
	 * separate step done by startEmbeddedServer.
	 */
	public static Server getEmbeddedServer() {

		if (EMBEDDED_SERVER == null) {
			// The server is bound once to the local address "drasator" and then reused.
			EMBEDDED_SERVER = drasator().server().bind(new LocalAddress("drasator"));
		}

		return EMBEDDED_SERVER;
	}

	/**
	 * Drops every existing database except those whose TEST_DBS options set DO_NOT_DELETE, then
	 * creates each requested database that is not still present. Finally it deletes leftover
	 * directories under the home. For example, with existing {mem, secTestDb, foo} and a request
	 * for mem, both mem and foo are dropped, secTestDb is kept, and mem is created fresh.
	 */
	private static void initTestDbs(Iterable<Map.Entry<String, Metadata>> dbs, boolean defaultSecurityResources) {
		// Set up the test users, roles and permissions unless only the defaults are wanted.
		if (!defaultSecurityResources) {
			// initTestSecurityResources does its own server start, admin login and logout, and it
			// finishes before this method logs in.
			initTestSecurityResources();
		}

		boolean needsShutdown = false;

		try {
			// Clears any subject bound to this thread so the admin login below starts from an
			// empty context.
			cleanCredentials();

			// needsShutdown records whether this call started the server, so the finally block
			// only acts on a server it started itself.
			if (!getEmbeddedServer().isRunning()) {
				startEmbeddedServer();
				needsShutdown = true;
			}

			getKernel().login(null, "admin", "admin".toCharArray());

			// The names are copied into a mutable set because entries are removed through the
			// iterator while looping. After the loop the set holds only the databases that were
			// kept.
			Set<String> existingDBs = Sets.newHashSet(getKernel().list());

			Iterator<String> i = existingDBs.iterator();
			while (i.hasNext()) {
				String existingDB = i.next();
				Metadata options = TEST_DBS.get(existingDB);

				// options is null for a database that is not in TEST_DBS, and such a database is
				// always dropped.
				if (options != null && options.is(DO_NOT_DELETE)) {
					continue;
				}

				getKernel().drop(existingDB);

				i.remove();
			}

			for (Map.Entry<String, Metadata> entry : dbs) {
				final Metadata options = entry.getValue();
				final String db = entry.getKey();

				// add returns false for a name that survived the drop loop, so a kept database
				// such as secTestDb is not created a second time.
				if (existingDBs.add(db)) {
					// Only the options marked CREATABLE are passed on, with NAME set to the map
					// key.
					getKernel().createDatabase(MetaProperties.filter(options, MetaProperties.CREATABLE).set(DatabaseOptions.NAME, db));
				}
			}

			// Deletes every directory under the home unless it is named system, belongs to a
			// remaining database, or has a name starting with a dot. Plain files are left in
			// place.
			for (File aFile : TestEnvironment.getHome().listFiles()) {
				if (!aFile.getName().equals("system") && !existingDBs.contains(aFile.getName()) && !aFile.getName().startsWith(".") && aFile.isDirectory()) {
					FileUtil.deltree(aFile);
				}
			}
		}
		catch (Exception e) {
			// Checked exceptions from the kernel and the server are wrapped in RuntimeException so
			// callers need no throws clause.
			throw new RuntimeException(e);
		}
		finally {
			// Logout runs on every path, including when login or a drop failed partway through.
			getKernel().logout();

			try {
				if (needsShutdown) {

					killEmbeddedServer();
				}
			}
			catch (DrasatorException e) {
				e.printStackTrace();
			}
		}
	}

	public static IndexBulkLoader createMemLoader() throws IndexException {
		// Uses memory defaults with an unlimited key limit. The overload below passes its options
		// through unchanged, so it sets no such limit.
		return getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memory().set(IndexLimit.KEY,
		                                                                             IndexLimit.UNLIMITED));
	}

	public static IndexBulkLoader createMemLoader(Metadata theOptions) throws IndexException {
		return getLoaderFactory().createMemIndexBulkLoader(theOptions);
	}

	public static Graph applyContext(Graph unnamedGraph, URI context) {
		// Delegates to Graphs.withContext with the given context resource.
		return Graphs.withContext(unnamedGraph,context);

	}

	public static SystemInfo systemInfo() {
		// Returns the SystemInfo binding from the shared injector.
		return create(SystemInfo.class);
	}

	public static SystemInfo systemInfo(Index theSystemIndex) {
		try {
			// The provider returns the given index on each request, and the IndexIO used is the
			// cached field, which may still be null.
			return new RdfSystemInfo(Providers.of(theSystemIndex), mIndexIO);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Built during class initialization from OperatorModule alone, so none of the shared
	 * injector's bindings or overrides apply to Translator or SolutionFactory.
	 */
	private static Injector OperatorModuleInjector = Guice.createInjector(new OperatorModule());

	public static Translator getTranslator() {
		return OperatorModuleInjector.getInstance(Translator.class);
	}

	public static SolutionFactory createSolutionFactory() {
		return OperatorModuleInjector.getInstance(SolutionFactory.class);
	}

	/**
	 * The unchecked warning is suppressed because the class literal yields a raw DatabaseFactory
	 * that is returned as DatabaseFactory<Database>.
	 */
	@SuppressWarnings ("unchecked")
	public static DatabaseFactory<Database> getDatabaseFactory() {
		return create(DatabaseFactory.class);
	}

	public static Database createDatabase(String theId, Metadata theOptions, Index theIndex, boolean theInitialize) throws DrasatorException {
		try {
			// The options are copied so that setting NAME does not change the caller's metadata.
			// Any failure is wrapped in DrasatorException.
			Metadata aMeta = theOptions.copy();
			aMeta.set(DatabaseOptions.NAME, theId);

			// The copied metadata is wrapped by DefaultConnectableMetadata.of and read back with
			// get(). When theInitialize is false the database is returned without initialize()
			// being called.
			Database db = getDatabaseFactory().create(DefaultConnectableMetadata.of(aMeta), theIndex).get();

			if (theInitialize) {
				db.initialize();
			}

			return db;
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Collects every distinct value bound to theVar. Rows where the variable is unbound are
	 * skipped, and the predicate returns true for every binding set. theResults is closed in
	 * finally even if iteration fails.
	 */
	public static Set<Value> collectResults(TupleQueryResult theResults, final String theVar) throws QueryEvaluationException {
		final Set<Value> aResults = Sets.newHashSet();

		try {
			AdunaIterations.each(theResults, new Predicate<BindingSet>() {
				@Override
				public boolean apply(BindingSet theBindings) {
					Value aValue = theBindings.getValue(theVar);

					if (aValue != null) {
						aResults.add(aValue);
					}

					return true;
				}
			});
		}
		finally {
			theResults.close();
		}

		return aResults;
	}

	/**
	 * Each variable starts with an empty set, so a variable that is never bound maps to an empty
	 * set, not to null. For example, with variables x and y and rows {x=a} and {x=b, y=c}, the
	 * result is x to {a, b} and y to {c}.
	 */
	public static Map<String, Set<Value>> collectResults(TupleQueryResult theResults, final String... theVar) throws QueryEvaluationException {
		final Map<String, Set<Value>> aResults = Maps.newHashMap();

		for (String aVar : theVar) {
			aResults.put(aVar, Sets.<Value>newHashSet());
		}

		try {
			AdunaIterations.each(theResults, new Predicate<BindingSet>() {
				@Override
				public boolean apply(BindingSet theBindings) {
					for (String aVar : theVar) {
						Value aValue = theBindings.getValue(aVar);

						if (aValue != null) {
							aResults.get(aVar).add(aValue);
						}
					}

					return true;
				}
			});
		}
		finally {
			theResults.close();
		}

		return aResults;
	}

	public static IndexIO getIndexIO() {
		// Looked up from the injector on first use and cached in the field that systemInfo(Index)
		// also reads.
		if (mIndexIO == null) {
			mIndexIO = create(IndexIO.class);
		}
		return mIndexIO;
	}

	public static IndexBulkLoaderFactory getLoaderFactory() {
		// Reads the field on each call, so it reflects any reassignment of LOADER_FACTORY.
		return LOADER_FACTORY;
	}

	/**
	 * Every kernel call in this class goes through here, including each step of the user, role and
	 * permission setup.
	 */
	public static Kernel getKernel() {
		try {
			// initialize is called on every retrieval. The checked DrasatorException is rethrown
			// unchecked.
			Kernel aKernel = create(Kernel.class);
			aKernel.initialize();
			return aKernel;
		}
		catch (DrasatorException e) {
			throw Throwables.propagate(e);
		}
	}


	public static org.apache.shiro.mgt.SecurityManager getSecurityManager() {
		// Returns Shiro's SecurityManager as bound in the shared injector.
		return create(org.apache.shiro.mgt.SecurityManager.class);
	}


	public static void startEmbeddedServer() throws Exception {

		// getEmbeddedServer binds the server on first use, and start is only called when it is not
		// already running.
		if (!getEmbeddedServer().isRunning()) {

			getEmbeddedServer().start();
		}
	}

	public static void killEmbeddedServer() throws DrasatorException {
	}

	/**
	 * Return the a parsed {@link ParsedQuery} representation of the query string.
	 *
	 * @param theQuery
	 * @return
	 * @throws MalformedQueryException
	 */
	public static ParsedQuery parse(String theQuery) throws MalformedQueryException {
		// The SPARQL parse uses "tag:drasator:api:" as its base URI.
		return new SPARQLParser().parseQuery(theQuery, "tag:drasator:api:");
	}

	/**
	 * The file name is resolved against TestEnvironment.projectHome(). A missing file throws from
	 * the FileInputStream constructor, and the stream is closed in finally.
	 */
	public static Map<String, String> loadProperties(String fileName) throws IOException {
		Properties aProps = new Properties();
		InputStream aStream = new FileInputStream(new File(TestEnvironment.projectHome(), fileName));
		try {
			aProps.load(aStream);
		}
		finally {
			aStream.close();
		}

		return Maps.newHashMap(aProps);
	}

	/**
	 * Also accepts the expected type when it appears anywhere in the cause chain.
	 */
	public static void assertException(final Class<? extends Throwable> theExpectedException, Callable<?> theCallable) {
		assertException(theExpectedException, theCallable, true);
	}

	/**
	 * Passes when the thrown exception, or with theWrappedException set any of its causes, is an
	 * instance of the expected type or a subclass. For example, expecting IOException, a
	 * RuntimeException caused by an IOException passes when the flag is true and fails when it is
	 * false. The fail at the end is reached only if the call returns normally.
	 */
	public static void assertException(final Class<? extends Throwable> theExpectedException, Callable<?> theCallable, boolean theWrappedException) {
		try {
			theCallable.call();
		}
		catch (Throwable original) {
			Throwable t = original;
			while (t != null) {
				if (theExpectedException.isAssignableFrom(t.getClass())) {
					return;
				}

				if (!theWrappedException) {
					break;
				}

				t = t.getCause();
			}

			Assert.fail(theExpectedException + " expected but caught " + original.getClass() + " " + original.getMessage());
		}

		Assert.fail(theExpectedException + " expected but nothing thrown");
	}

	/**
	 * Removes the first five characters of each graph URI to get a file path, so file:/data/a.ttl
	 * becomes /data/a.ttl. Named graphs map their file to the URI itself, which becomes the
	 * context.
	 */
	public static Index createIndex(Dataset theDataset) throws IndexException {
		Map<File, Resource> aContextData = Maps.newHashMap();
		for (URI aURI : theDataset.getNamedGraphs()) {
			aContextData.put(new File(aURI.toString().substring(5)), aURI);
		}

		List<File> aDefaults = Lists.newArrayList();
		for (URI aURI : theDataset.getDefaultGraphs()) {
			aDefaults.add(new File(aURI.toString().substring(5)));
		}

		return createIndex(aDefaults, aContextData);
	}

	/**
	 * Create an in-memory index from the data in theDefaultGraphData and the data in theContextData.
	 *
	 * @param theDefaultGraphData
	 * @param theContextData
	 * @return
	 */
	public static Index createIndex(Iterable<File> theDefaultGraphData, Map<File, Resource> theContextData) throws IndexException {
		// Loads the default-graph files first, without a context, and then each named file under
		// its resource. IOException and RDFParseException are both wrapped in IndexException.
		IndexBulkLoader aLoader = createMemLoader();

		try {
			for (File aFile : theDefaultGraphData) {
				DrasatorIndexLoader.load(aLoader, aFile);
			}

			for (Map.Entry<File, Resource> aEntry : theContextData.entrySet()) {
				// Builds a stream for the entry's file with the entry's resource set as its
				// context.
				DrasatorIndexLoader.load(aLoader, RDFStreams.forFile(aEntry.getKey()).context(aEntry.getValue()).build());
			}
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
		catch (RDFParseException e) {
			throw new IndexException(e);
		}
		return aLoader.build();
	}

	/**
	 * Replaces System.in for the whole JVM with the string's bytes in the platform default
	 * charset. A null input leaves System.in unchanged.
	 */
	public static void keyboardInput(final String theInput) {
		if (theInput != null) {
			System.setIn(new ByteArrayInputStream(theInput.getBytes()));
		}
	}

	/**
	 * Adds five users, four roles, three user-role links, the secTestDb database and four database
	 * permissions. A ResourceExistsException at any step skips every later step without error, so
	 * a repeat call stops at the first addUser.
	 */
	public static void initTestSecurityResources()  {

		boolean needsShutdown = false;


		try {
			cleanCredentials();


			if (!getEmbeddedServer().isRunning()) {
				startEmbeddedServer();
				needsShutdown = true;
			}

			getKernel().login(null, "admin", "admin".toCharArray());

			getKernel().getUserManager().addUser("testuser", true, "testpass".toCharArray());
			getKernel().getUserManager().addUser("testuser2", true, "testuser2".toCharArray());
			// Disable testuser2
			getKernel().getUserManager().setUserEnabled("testuser2", false);
			getKernel().getUserManager().addUser("testuser3", false, "testpass".toCharArray());
			getKernel().getUserManager().addUser("testro", false, "ropass".toCharArray());
			getKernel().getUserManager().addUser("testwo", false, "wopass".toCharArray());

			getKernel().getRoleManager().addRole("full-everything");
			getKernel().getRoleManager().addRole("secTestDb-wo");
			getKernel().getRoleManager().addRole("secTestDb-ro");
			getKernel().getRoleManager().addRole("secTestDb-full");

			getKernel().getUserManager().addUserRole("testuser", "full-everything");
			getKernel().getUserManager().addUserRole("testwo", "secTestDb-wo");
			getKernel().getUserManager().addUserRole("testro", "secTestDb-ro");

			// create the db by hand with its test options
			final Metadata options = TEST_DBS.get("secTestDb");
			// Created here by hand rather than through initTestDbs. Its TEST_DBS entry sets
			// DO_NOT_DELETE, so later resets keep it.
			getKernel().createDatabase(MetaProperties.filter(options, MetaProperties.CREATABLE).set(DatabaseOptions.NAME, "secTestDb"));

			// The full role gets both read and write, while the wo and ro roles each get one
			// action on secTestDb. No user is linked to the full role above.
			getKernel().getPermissionManager().addRolePerm("secTestDb-full", ActionType.READ, DrasatorGenericSecurityResourceType.DATABASE, "secTestDb");
			getKernel().getPermissionManager().addRolePerm("secTestDb-full", ActionType.WRITE, DrasatorGenericSecurityResourceType.DATABASE, "secTestDb");
			getKernel().getPermissionManager().addRolePerm("secTestDb-wo", ActionType.WRITE, DrasatorGenericSecurityResourceType.DATABASE, "secTestDb");
			getKernel().getPermissionManager().addRolePerm("secTestDb-ro", ActionType.READ, DrasatorGenericSecurityResourceType.DATABASE, "secTestDb");
		}
		catch (ResourceExistsException e) {
			// the resources already exist
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {

			// Logs out on every path, including when a resource already existed.
			getKernel().logout();

			try {
				if (needsShutdown) {
					killEmbeddedServer();
				}
			}
			catch (DrasatorException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Deletes every user except admin and anonymous and every role except reader, then drops
	 * secTestDb. The drop is ignored if that database does not exist. The finally block clears the
	 * thread's subject instead of calling logout.
	 */
	public static void cleanSecurityIndex() {

		boolean needsShutdown = false;

		try {
			cleanCredentials();

			if (!getEmbeddedServer().isRunning()) {
				startEmbeddedServer();
				needsShutdown = true;
			}

			getKernel().login(null, "admin", "admin".toCharArray());

			for (String aUser : getKernel().getUserManager().getAllUsers()) {
				if (!aUser.equals("admin") && !aUser.equals("anonymous")) {
					getKernel().getUserManager().deleteUser(aUser);
				}
			}

			for (String aRole : getKernel().getRoleManager().getAllRoles()) {
				if (!aRole.equals("reader")) {
					getKernel().getRoleManager().deleteRole(aRole, true);
				}
			}

			try {
				getKernel().drop("secTestDb");
			}
			catch (UnknownDatabaseException e) {
				// swallow
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {

			cleanCredentials();

			try {
				if (needsShutdown) {
					killEmbeddedServer();
				}
			}
			catch (DrasatorException e) {
				e.printStackTrace();
			}
		}
	}

	public static String readQueryString(final String theQueryFile) throws IOException {
		// theQueryFile is opened as a URL, not a plain path, and its content is decoded as UTF-8.
		final InputStream aStream = new URL(theQueryFile).openStream();
		try {
			return CharStreams.toString(new InputStreamReader(aStream, Charsets.UTF_8));
		}
		finally {
			aStream.close();
		}
	}

	public static TupleQueryResult readExpectedTupleQueryResult(final String theResultFileURL, final ValueFactory theFactory) throws Exception {
		// If the file name maps to a tuple result format it is parsed directly. Otherwise the file
		// is read as an RDF graph and converted with DAWGTestResultSetUtil.
		TupleQueryResultFormat aResultFormat = QueryResultIO.getParserFormatForFileName(theResultFileURL);

		if (aResultFormat != null) {
			final InputStream in = new URL(theResultFileURL).openStream();
			try{
				TupleQueryResultParser aParser = QueryResultIO.createParser(aResultFormat);
				aParser.setValueFactory(theFactory);

				TupleQueryResultBuilder aBuilder = new TupleQueryResultBuilder();
				aParser.setQueryResultHandler(aBuilder);

				aParser.parseQueryResult(in);

				// The builder holds the whole result in memory, so it stays usable after the
				// stream is closed in finally.
				return aBuilder.getQueryResult();
			}
			finally {
				in.close();
			}
		}
		else {
			Set<Statement> aResultGraph = readExpectedGraphQueryResult(theResultFileURL);
			return DAWGTestResultSetUtil.toTupleQueryResult(aResultGraph);
		}
	}

	public static boolean readExpectedBooleanQueryResult(final String theResultFile) throws Exception {
		// Follows the same two paths as the tuple reader: a known boolean result format is parsed
		// directly, and anything else is read as an RDF graph and converted.
		BooleanQueryResultFormat aFormat = BooleanQueryResultParserRegistry.getInstance().getFileFormatForFileName(theResultFile);

		if (aFormat != null) {
			final InputStream in = new URL(theResultFile).openStream();
			try {
				return QueryResultIO.parse(in, aFormat);
			}
			finally {
				in.close();
			}
		}
		else {
			Set<Statement> aResultGraph = readExpectedGraphQueryResult(theResultFile);
			return DAWGTestResultSetUtil.toBooleanQueryResult(aResultGraph);
		}
	}

	/**
	 * The URL is also the base URI for parsing. Statements go into a HashSet, so duplicates
	 * collapse, and an unknown file type raises a RuntimeException.
	 */
	public static Set<Statement> readExpectedGraphQueryResult(String theResultFileURL) throws Exception {
		RDFFormat aFormat = Rio.getParserFormatForFileName(theResultFileURL);

		if (aFormat != null) {

			Set<Statement> aResult = null;
			final InputStream aStream = new URL(theResultFileURL).openStream();
			try {
				aResult = Sets.newHashSet(GraphIO.readGraph(aStream, aFormat, theResultFileURL));
			}
			finally {
				aStream.close();
			}

            return aResult;
		}
		else {
			throw new RuntimeException("Unable to determine file type of results file");
		}

	}


	/**
	 * Utility method for comparing two query results.
	 *
	 * @param theName
	 * @param theLaxCardinality
	 * @param theQueryResult
	 * @param theExpectedResult
	 * @throws Exception
	 */
	public static void compareTupleQueryResults(final String theName, final boolean theLaxCardinality, TupleQueryResult theQueryResult, TupleQueryResult theExpectedResult) throws Exception {
		// Create MutableTupleQueryResult to be able to re-iterate over the
		// results
		MutableTupleQueryResult aQueryResultTable = new MutableTupleQueryResult(theQueryResult);
		// Lax cardinality compares the results with QueryResults.isSubset instead of
		// QueryResults.equals.
		MutableTupleQueryResult aExpectedResultTable = new MutableTupleQueryResult(theExpectedResult);

		boolean aResultsEqual;
		if (theLaxCardinality) {
			aResultsEqual = QueryResults.isSubset(aQueryResultTable, aExpectedResultTable);
		}
		else {
			aResultsEqual = QueryResults.equals(aQueryResultTable, aExpectedResultTable);
		}

		if (!aResultsEqual) {
			// The comparison consumed both tables, so they are rewound before being listed for the
			// message.
			aQueryResultTable.beforeFirst();
			aExpectedResultTable.beforeFirst();

			List<BindingSet> aQueryBindings = Iterations.asList(aQueryResultTable);
			List<BindingSet> aExpectedBindings = Iterations.asList(aExpectedResultTable);

			// removeAll drops every equal copy, so results that differ only in how often a row
			// repeats leave both difference lists empty.
			List<BindingSet> aMissingBindings = new ArrayList<BindingSet>(aExpectedBindings);
			aMissingBindings.removeAll(aQueryBindings);

			List<BindingSet> aUnexpectedBindings = new ArrayList<BindingSet>(aQueryBindings);
			aUnexpectedBindings.removeAll(aExpectedBindings);

			StringBuilder aMessage = new StringBuilder(128);

			aMessage.append("\n============ ");
			aMessage.append(theName);
			aMessage.append(" =======================\n");
			aMessage.append("Lax Cardinality? ").append(theLaxCardinality).append("\n");
			aMessage.append("Actual size: ").append(aQueryBindings.size()).append("\n");
			aMessage.append("Expected size: ").append(aExpectedBindings.size()).append("\n");

			if (!aMissingBindings.isEmpty()) {
				aMessage.append("Missing bindings: \n");
				for (BindingSet bs : aMissingBindings) {
					aMessage.append(bs);
					aMessage.append("\n");
				}

				aMessage.append("=============");
				// The closing rule grows with the name length so it lines up with the header line.
				aMessage.append(Strings.repeat("=", theName.length()));
				aMessage.append("========================\n");
			}

			if (!aUnexpectedBindings.isEmpty()) {
				aMessage.append("Unexpected bindings: \n");
				for (BindingSet bs : aUnexpectedBindings) {
					aMessage.append(bs);
					aMessage.append("\n");
				}

				aMessage.append("=============");
				aMessage.append(Strings.repeat("=", theName.length()));
				aMessage.append("========================\n");
			}

			// This covers a difference only in repeat counts. For example, actual [a, a] against
			// expected [a] gives empty difference lists with sizes 2 and 1, so both full lists are
			// printed.
			if (aUnexpectedBindings.isEmpty() && aMissingBindings.isEmpty() && aQueryBindings.size() != aExpectedBindings.size()) {
				aMessage.append("Results\n");
				aMessage.append("=============\n");
				for (BindingSet bs : aQueryBindings) {
					aMessage.append(bs).append("\n");
				}
				aMessage.append("Expected\n");
				aMessage.append("=============\n");
				for (BindingSet bs : aExpectedBindings) {
					aMessage.append(bs).append("\n");
				}
			}

			Assert.fail(aMessage.toString());
		}
	}

	public static void compareGraphs(final String theName, Set<Statement> queryResult, Set<Statement> expectedResult) throws Exception {
        // ModelUtil.equals compares the two sets with blank nodes matched by structure rather than
        // by their IDs. On a mismatch both statement sets are listed in full.
        if (!ModelUtil.equals(expectedResult, queryResult)) {
            StringBuilder aMessage = new StringBuilder(128);

            aMessage.append("\n============ ");
            aMessage.append(theName);
            aMessage.append(" =======================\n");
            aMessage.append("Expected result: \n");
            for (Statement st : expectedResult) {
                aMessage.append(st.toString());
                aMessage.append("\n");
            }
            aMessage.append("=============");
            aMessage.append(Strings.repeat("=", theName.length()));
            aMessage.append("========================\n");

            aMessage.append("Query result: \n");
            for (Statement st : queryResult) {
                aMessage.append(st.toString());
                aMessage.append("\n");
            }
            aMessage.append("=============");
            aMessage.append(Strings.repeat("=", theName.length()));
            aMessage.append("========================\n");

            Assert.fail(aMessage.toString());
        }
    }

	/**
	 * Tear down any subject that might have been bound to the thread.
	 */
	public static void cleanCredentials() {
		try {
			// Called before each admin login and at the end of cleanSecurityIndex, so a subject
			// left on this thread by earlier work is not reused.
			ThreadContext.unbindSubject();
		} catch (UnavailableSecurityManagerException e) {
			// no security manager available, so there is nothing to unbind
		}
	}
}
