/*
 * Tests replication by building several in-memory replicated databases in one JVM. Each database
 * gets its own cluster state, made from a shared state that is fresh for every test. Each is
 * registered by name with a shared node factory and joins the cluster. A test logs in as the first
 * cluster's coordinator, writes through the first database's connection, then checks that the
 * replicas match. Failure variants inject a faulty remote-database wrapper or a failing or
 * blocking connectable factory. They then assert either that the faulty node is dropped from the
 * participants or that the commit throws and every copy stays equal.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.GraphStatementIteration;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorKernelTests;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.pack.replication.impl.JVMClusterNodeFactory;
import com.selrobex.drasator.pack.replication.impl.JVMClusterState;
import com.selrobex.drasator.pack.replication.impl.JVMRemoteDatabase;
import com.selrobex.drasator.pack.replication.impl.MultiNodeTransactionStatusFactory;
import com.selrobex.drasator.pack.replication.security.ClusterRealm;
import com.selrobex.drasator.pack.replication.security.Crypto;
import com.selrobex.drasator.pack.replication.util.FailingDatabases;
import com.selrobex.drasator.pack.replication.util.FailingFactories;
import com.selrobex.drasator.pack.replication.util.TxTimeouts;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.realm.Realm;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Resource;
import org.quartz.Scheduler;

import static com.selrobex.drasator.TestUtil.assertException;
import static com.selrobex.drasator.index.IterableTestUtils.assertEqualsUnordered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HolyReplicationBatman {

	private static final Function<ClusterNode,String> NAME_FUNC = new Function<ClusterNode, String>() {
		@Override
		public String apply(final ClusterNode theNode) {
			return theNode.id();
		}
	};

	/**
	 * Connectable factory used when no fault is injected: create yields absent, so this factory
	 * contributes no connectable of its own to the database's factory set.
	 */
	private static final ConnectableFactory NOT_FAILING_CONNECTABLE = new ConnectableFactory<Connectable>() {
		@Override
		public com.google.common.base.Optional<Connectable> create(ConnectableMetadata theMetadata, Index theIndex) throws Exception {
			return com.google.common.base.Optional.absent();
		}

		@Override
		public com.google.common.base.Optional<Connectable> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) throws Exception {
			return null;
		}
	};

	/**
	 * Identity wrapper, so the JVMRemoteDatabase is registered unchanged.
	 */
	private static final Function<RemoteDatabase, RemoteDatabase> NOT_FAILING_DB = Functions.identity();

	/**
	 * Kernel shared by every test in the class; it is initialized once in beforeClass, and login
	 * and logout act on it.
	 */
	private static Kernel mKernel;

	/**
	 * Root from which each test database's cluster state is created; it is replaced before each
	 * test, so clusters from earlier tests are not visible.
	 */
	private JVMClusterState.SharedState mState;
	/**
	 * Node factory with which each remote database is registered under its database name.
	 */
	private JVMClusterNodeFactory mFactory;
	/**
	 * Every database created in the current test, closed in after.
	 */
	private List<Database> databases = Lists.newArrayList();
	/**
	 * Cluster states in creation order, so index 0 belongs to the first database created; the
	 * tests depend on this, as testBasicReplication shows that the first state is the coordinator.
	 */
	private List<JVMClusterState> clusters = Lists.newArrayList();

	/**
	 * Built once in beforeClass; create and createTestDb resolve their dependencies from it.
	 */
	private static Injector INJECTOR;

	/**
	 * Resets all per-test state; the lists are cleared here, not in after, so they still hold the
	 * previous test's entries until the next test starts.
	 */
	@Before
	public void before() throws Exception {
		mState = new JVMClusterState.SharedState();
		mFactory = new JVMClusterNodeFactory();
		databases.clear();
		clusters.clear();
	}

	/**
	 * Closes every database the test created; cluster states are not closed here.
	 */
	@After
	public void after() throws Exception {
		mState = null;
		for (final Database db : databases) {
			db.close();
		}
	}

	/**
	 * The single Pack instance bound into the injector; login swaps its cluster state to whichever
	 * cluster is being logged into.
	 */
	private static Pack PACK = new Pack();

	@BeforeClass
	public static void beforeClass() throws Exception {
		// Binds Pack to the shared instance and Realm to ClusterRealm as a singleton, then builds
		// and initializes the kernel once for all tests.
		INJECTOR = TestUtil.newInjector(TestEnvironment.getHome(),
				new AbstractModule() {
					@Override
					protected void configure() {
						bind(Pack.class).toInstance(PACK);
						bind(Realm.class).to(ClusterRealm.class).in(Singleton.class);
					}
				});

		mKernel = INJECTOR.getInstance(Kernel.class);
		mKernel.initialize();
	}

	/**
	 * Looks up an instance by Guice key from the class injector; beforeClass must have run first.
	 */
	public static <T> T create(Key<T> theClass) {
		return INJECTOR.getInstance(theClass);
	}

	public static <T> T create(Class<T> theClass) {
		return INJECTOR.getInstance(theClass);
	}

	@AfterClass
	public static void afterClass() throws Exception {
	}

	/**
	 * Builds one replicated test database and joins it to a new cluster. The database name also
	 * serves as the node id, the transaction status id and the registered name, because aId is the
	 * same string. The wrapper decides how calls to the remote view behave, and the connectable
	 * factory is added to the database's factory set.
	 */
	private Database createTestDb(String theDbName, Function<RemoteDatabase, RemoteDatabase> theDbWrapper, ConnectableFactory theConenctabeFactory) throws Exception {
		final String aId = theDbName;

		final JVMClusterState aState = mState.create(mFactory);
		clusters.add(aState);

		// The factory set is the injected Set<ConnectableFactory>, plus the supplied factory, plus
		// a replication factory bound to a Pack for this cluster state; ImmutableSet drops
		// duplicates.
		final Database aDb = new ReplicatedDatabaseImpl(ImmutableSet.<ConnectableFactory>builder().addAll(create(Key.get(new TypeLiteral<Set<ConnectableFactory>>(){}))).add(theConenctabeFactory).add(new ReplicationConnectableFactory(Pack.create(aState))).build(),
		                                                create(Scheduler.class),
		                                                INJECTOR.getInstance(DrasatorConfiguration.class),
		                                                new MultiNodeTransactionStatusFactory(aId, aState.getMultiNodeTransactionStatus()),
		                                                DefaultConnectableMetadata.of(IndexOptions.memory(theDbName)),
		                                                TestUtil.createEmptyIndex());
		// The database is initialized before its remote view is built and registered.
		aDb.initialize();

		databases.add(aDb);

		// The coordinator supplier reads aState on every get, so the remote view reports whoever
		// is coordinator at call time, not at creation.
		final RemoteDatabase aRemoteDb = theDbWrapper.apply(new JVMRemoteDatabase(aDb, aId,
		                                                new Supplier<String>() {
			                                                public String get() {
				                                                return aState.getCoordinator().id();
			                                                }
		                                                }));
		mFactory.registerDatabase(theDbName, aRemoteDb);

		// Joins last, after the remote database has been registered under the same name.
		aState.join(theDbName);

		return aDb;
	}

	/**
	 * Creates a database with no injected faults.
	 */
	private Database createTestDb(String theDbName) throws Exception {
		return createTestDb(theDbName, NOT_FAILING_DB, NOT_FAILING_CONNECTABLE);
	}

	/**
	 * Points the shared PACK at the given cluster before logging in. The login uses the
	 * coordinator's id as the user name and, as the password, the coordinator id signed with
	 * PACK's secret key.
	 */
	private void login(final JVMClusterState theState) throws Exception {
		PACK.setClusterState(theState);

		mKernel.login(null, theState.getCoordinator().id(), Crypto.sign(theState.getCoordinator().id(), PACK.getSecretKey().getBytes()).toCharArray());
	}

	private void logout() {
		mKernel.logout();
	}

	/**
	 * Checks that the first node alone has no participants and is its own coordinator. After a
	 * second node joins, the first stays coordinator and each node sees only the other as
	 * participant. Then add, rolled-back clear, remove and re-add must each leave both databases
	 * equal.
	 */
	@Test
	public void testBasicReplication() throws Exception {
		final Database db = createTestDb("db");
		final JVMClusterState s1 = clusters.get(0);

		assertEqualsUnordered(s1.getParticipants(), new ClusterNode[0]);
		assertNotNull(s1.getParticipantID());
		assertEquals(s1.getParticipantID(), s1.getCoordinator().id());

		final Database db2 = createTestDb("db2");
		final JVMClusterState s2 = clusters.get(1);

		assertNotNull(s2.getParticipantID());
		assertEquals(s1.getParticipantID(), s1.getCoordinator().id());
		assertEquals(s1.getParticipantID(), s2.getCoordinator().id());
		assertEquals(s1.getParticipantID(), Iterables.getOnlyElement(s2.getParticipants()).id());
		assertEquals(s2.getParticipantID(), Iterables.getOnlyElement(s1.getParticipants()).id());

		final DatabaseConnection aConn = db.openConnection(ConnectionContext.empty());

		try {
			login(s1);

			aConn.begin();
			aConn.add(MemoryStatementSource.of(TestUtil.getDataToAdd()));
			aConn.commit();

			DrasatorKernelTests.assertDatabaseEquals(db, db2);

			// clearAll inside a rolled-back transaction must reach neither copy.
			aConn.begin();
			aConn.clearAll();
			aConn.rollback();

			DrasatorKernelTests.assertDatabaseEquals(db, db2);

			aConn.begin();
			aConn.remove(MemoryStatementSource.of(TestUtil.getDataToAdd()));
			aConn.commit();

			DrasatorKernelTests.assertDatabaseEquals(db, db2);

			aConn.begin();
			aConn.add(MemoryStatementSource.of(TestUtil.getDataToAdd()));
			aConn.commit();

			DrasatorKernelTests.assertDatabaseEquals(db, db2);
		}
		finally {
			logout();
			aConn.close();
		}
	}

	/**
	 * db2's remote view fails on commit. Timeouts on the first cluster use a 10 s builder value
	 * (TimeUnit.SECONDS.toMillis(10) = 10000 ms) with the prepare phase set to 100 ms.
	 */
	@Test
	public void testCommitCallFail() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", FailingDatabases.failingCommit(), NOT_FAILING_CONNECTABLE);
		final Database db3 = createTestDb("db3");

		clusters.get(0).getConfiguration().set(ClusterOptions.TX_TIMEOUTS, TxTimeouts.builder(TimeUnit.SECONDS.toMillis(10)).prepare(100).build());

		testCommitFail(db, db2, db3);
	}

	/**
	 * db2's remote view times out on commit; the commit phase is limited to 100 ms against the
	 * 10000 ms builder value.
	 */
	@Test
	public void testCommitCallTimeout() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", FailingDatabases.failingCommitTxTimeout(), NOT_FAILING_CONNECTABLE);
		final Database db3 = createTestDb("db3");

		clusters.get(0).getConfiguration().set(ClusterOptions.TX_TIMEOUTS, TxTimeouts.builder(TimeUnit.SECONDS.toMillis(10)).commit(100).build());

		testCommitFail(db, db2, db3);
	}

	@Test
	public void testRollbackFails() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", FailingDatabases.failingRollback(), NOT_FAILING_CONNECTABLE);
		final Database db3 = createTestDb("db3");

		testRollbackFail(db, db2, db3);
	}

	/**
	 * db2's connectable blocks on commit until the latch opens, and the commit phase is limited to
	 * 100 ms. The countDown in finally releases the blocked commit even when an assertion fails.
	 */
	@Test
	public void testCommitTxTimeout() throws Exception {
		final CountDownLatch aLatch = new CountDownLatch(1);
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", Functions.<RemoteDatabase>identity(), FailingFactories.blockOnCommit(aLatch));
		final Database db3 = createTestDb("db3");

		clusters.get(0).getConfiguration().set(ClusterOptions.TX_TIMEOUTS, TxTimeouts.builder(TimeUnit.SECONDS.toMillis(10)).commit(100).build());

		try {
			testCommitFail(db, db2, db3);
		}
		finally {
			aLatch.countDown();
		}
	}

	@Test
	public void testCommitTxFail() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", Functions.<RemoteDatabase>identity(), FailingFactories.failingCommit());
		final Database db3 = createTestDb("db3");

		testCommitFail(db, db2, db3);
	}

	/**
	 * Shared check for commit-phase faults on db2: commit on the first database returns normally.
	 * Afterwards the first cluster no longer lists db2's participant id, clusters index 1, but
	 * still lists db3's, index 2.
	 */
	private void testCommitFail(final Database db, final Database db2, final Database db3) throws Exception {
		login(clusters.get(0));

		final DatabaseConnection aConn = db.openConnection(ConnectionContext.empty());

		try {
			DrasatorKernelTests.assertDatabaseEquals(db, db2);
			DrasatorKernelTests.assertDatabaseEquals(db2, db3);

			aConn.begin();
			aConn.add(MemoryStatementSource.of(TestUtil.getDataToAdd()));
			aConn.commit();

			assertFalse(clusters.get(0).isParticipant(clusters.get(1).getParticipantID()));
			assertTrue(clusters.get(0).isParticipant(clusters.get(2).getParticipantID()));
		}
		finally {
			aConn.close();
			logout();
		}
	}

	/**
	 * A replicate failure on db2 is checked through the prepare-failure path: the commit must
	 * throw and all three copies stay equal.
	 */
	@Test
	public void testReplicateCallFail() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", FailingDatabases.failingReplicate(), NOT_FAILING_CONNECTABLE);
		final Database db3 = createTestDb("db3");

		testPrepareFail(db, db2, db3);
	}

	/**
	 * Uses a statement source whose data can be read only from the test's own call stack, so the
	 * commit must throw and all three databases stay equal.
	 */
	@Test
	public void testReplicateTxFail() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2");
		final Database db3 = createTestDb("db3");

		final Predicate<StackTraceElement> calledByThisClassDirectly = new Predicate<StackTraceElement>() {
			@Override
			public boolean apply(final StackTraceElement ste) {
				// Matches only frames whose class name is exactly this outer class; anonymous
				// inner classes carry a $-suffixed name and do not match.
				return ste.getClassName().equals(HolyReplicationBatman.class.getName());
			}
		};

		final StatementSource failingSource = new StatementSource() {
			@Override
			public StatementIteration<Exception> iteration() throws IOException {

				// The exception is created first to capture the current thread's stack, and it is
				// thrown only when no frame of this class is on that stack.
				final RuntimeException e = new RuntimeException("Statement iteration failed");

				if (Iterables.tryFind(Arrays.asList(e.getStackTrace()), calledByThisClassDirectly).isPresent()) {
					return new GraphStatementIteration(TestUtil.getDataToAdd());
				}

				throw e;
			}

			@Override
			public Resource getContext() {
				return null;
			}

			@Override
			public void close() throws IOException {

			}
		};

		login(clusters.get(0));
		final DatabaseConnection aConn = db.openConnection(ConnectionContext.empty());

		try {
			aConn.begin();
			// The source is added while still on the test thread; the failing read is expected
			// later, during commit.
			aConn.add(failingSource);

			assertException(Exception.class, new Callable<Void>() {
				public Void call() throws Exception {
					aConn.commit();
					return null;
				}
			});

			DrasatorKernelTests.assertDatabaseEquals(db, db2);
			DrasatorKernelTests.assertDatabaseEquals(db, db3);
		}
		finally {
			aConn.close();
			logout();
		}
	}

	@Test
	public void testPrepareTxFail() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", Functions.<RemoteDatabase>identity(), FailingFactories.failingPrepare());
		final Database db3 = createTestDb("db3");

		testPrepareFail(db, db2, db3);
	}

	/**
	 * db2's connectable blocks on prepare until the latch opens; prepare and rollback are each
	 * limited to 100 ms against the 10000 ms builder value.
	 */
	@Test
	public void testPrepareTxTimeout() throws Exception {
		final CountDownLatch aLatch = new CountDownLatch(1);
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", Functions.<RemoteDatabase>identity(), FailingFactories.blockOnPrepare(aLatch));
		final Database db3 = createTestDb("db3");

		clusters.get(0).getConfiguration().set(ClusterOptions.TX_TIMEOUTS, TxTimeouts.builder(TimeUnit.SECONDS.toMillis(10)).prepare(100).rollback(100).build());

		try {
			testPrepareFail(db, db2, db3);
		}
		finally {
			aLatch.countDown();
		}
	}

	/**
	 * Shared check for prepare-phase faults: commit must throw, and since nothing is committed all
	 * three databases must still be equal.
	 */
	private void testPrepareFail(final Database db, final Database db2, final Database db3) throws Exception {
		login(clusters.get(0));
		final DatabaseConnection aConn = db.openConnection(ConnectionContext.empty());

		try {
			aConn.begin();
			aConn.add(MemoryStatementSource.of(TestUtil.getDataToAdd()));

			assertException(Exception.class, new Callable<Void>() {
				public Void call() throws Exception {
					aConn.commit();
					return null;
				}
			});

			DrasatorKernelTests.assertDatabaseEquals(db, db2);
			DrasatorKernelTests.assertDatabaseEquals(db, db3);
		}
		finally {
			aConn.close();
			logout();
		}
	}

	/**
	 * Only two databases are created and no login is done. db2 blocks on begin, and the begin
	 * phase is limited to 100 ms, so begin on the first database must throw and both copies stay
	 * equal.
	 */
	@Test
	public void testBeginTxTimeout() throws Exception {
		final CountDownLatch aLatch = new CountDownLatch(1);
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", Functions.<RemoteDatabase>identity(), FailingFactories.blockOnBegin(aLatch));

		clusters.get(0).getConfiguration().set(ClusterOptions.TX_TIMEOUTS, TxTimeouts.builder(TimeUnit.SECONDS.toMillis(10)).begin(100).build());

		final DatabaseConnection aConn = db.openConnection(ConnectionContext.empty());

		try {
			assertException(Exception.class, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					aConn.begin();
					return null;
				}
			});

			DrasatorKernelTests.assertDatabaseEquals(db, db2);
		}
		finally {
			aConn.close();
			// The latch is released only after the connection is closed.
			aLatch.countDown();
		}
	}

	@Test
	public void testRollbackTxFail() throws Exception {
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", Functions.<RemoteDatabase>identity(), FailingFactories.failingRollback());
		final Database db3 = createTestDb("db3");

		testRollbackFail(db, db2, db3);
	}

	/**
	 * db2 blocks on rollback until the latch opens, with the rollback phase limited to 500 ms.
	 */
	@Test
	public void testRollbackTxTimeout() throws Exception {
		final CountDownLatch aLatch = new CountDownLatch(1);
		final Database db = createTestDb("db");
		final Database db2 = createTestDb("db2", Functions.<RemoteDatabase>identity(), FailingFactories.blockOnRollback(aLatch));
		final Database db3 = createTestDb("db3");

		clusters.get(0).getConfiguration().set(ClusterOptions.TX_TIMEOUTS, TxTimeouts.builder(TimeUnit.SECONDS.toMillis(10)).rollback(500).build());

		try {
			testRollbackFail(db, db2, db3);
		}
		finally {
			aLatch.countDown();
		}
	}

	/**
	 * Shared check for rollback-phase faults: a committed add must reach every copy. Then a
	 * rolled-back clear must leave the data on the first database, and the first database must
	 * still equal db3.
	 */
	private void testRollbackFail(final Database db, final Database db2, final Database db3) throws Exception {
		login(clusters.get(0));
		final DatabaseConnection aConn = db.openConnection(ConnectionContext.empty());

		try {
			DrasatorKernelTests.assertDatabaseEquals(db, db2);
			DrasatorKernelTests.assertDatabaseEquals(db2, db3);

			aConn.begin();
			aConn.add(MemoryStatementSource.of(TestUtil.getDataToAdd()));
			aConn.commit();

			DrasatorKernelTests.assertDatabaseEquals(db, db2);
			DrasatorKernelTests.assertDatabaseEquals(db2, db3);

			aConn.begin();
			aConn.clearAll();
			aConn.rollback();

			// Proves the rollback undid clearAll on the first database despite db2's fault.
			DrasatorKernelTests.assertContains(aConn, TestUtil.getDataToAdd());

			DrasatorKernelTests.assertDatabaseEquals(db, db3);

			// the tx failed on db2, so db2 should have been removed while db and db3 stay in sync
			assertFalse(clusters.get(0).isParticipant(clusters.get(1).getParticipantID()));
			assertTrue(clusters.get(0).isParticipant(clusters.get(2).getParticipantID()));
		}
		finally {
			aConn.close();
			logout();
		}
	}
}
