package com.selrobex.drasator.pack.replication;

import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Connections;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.pack.replication.Cluster.Node;
import com.selrobex.drasator.pack.replication.util.TestKernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.rio.RDFFormat;

import static com.selrobex.drasator.TestEnvironment.file;
import static com.selrobex.drasator.api.ConnectionTestUtils.assertQueryResultsSize;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * Tests for a node that leaves the cluster and joins again. Each test takes a non-coordinator node
 * out and changes the cluster through mClusterConn. It then checks that only joined nodes see the
 * change, rejoins the node, and checks that the node caught up. The later tests check how joins
 * contend with transactions and admin writes for the join and write locks.
 */
public class NodeEntryTests extends AbstractAdminReplicationTests {

	/**
	 * Connects through CLUSTER_URL rather than to a single node.
	 */
	public AdminConnection createProxyAdminConnection() throws Exception {
		return AdminConnectionConfiguration.toServer(CLUSTER_URL).credentials("admin", "admin").connect();
	}

	/**
	 * Connects through CLUSTER_URL rather than to a single node.
	 */
	public Connection createProxyConnection(final String theDb) throws Exception {
		return ConnectionConfiguration.to(theDb).server(CLUSTER_URL).credentials("admin", "admin").connect();
	}

	public void closeQuietly(final List<Connection> aConnections) throws Exception {
		for (Connection aConn : aConnections) {
			Connections.closeQuietly(aConn);
		}
	}

	/**
	 * Left empty; each test creates and drops its own databases.
	 */
	@Override
	public void _before() throws Exception {}

	/**
	 * Prefixes the test class name, e.g. dbName("dropDB") gives "NodeEntryTests_dropDB".
	 */
	private static String dbName(final String theName) {
		return NodeEntryTests.class.getSimpleName() + "_" + theName;
	}

	@Test
	public void createDB() throws Exception {
		String aName = dbName("createDB");
		Node aNode = mCluster.getNonCoordinatorNode();
		aNode.leave();

		Assert.assertFalse(aNode.isJoined());

		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));
		Connection aProxyConn = null;
		try {
			for (Node aServer : mCluster.getNodes()) {
				// node should appear as joined or not at this point
				if (aServer.isJoined()) {
					assertDbSize(aServer, aName, 11);
					continue;
				}

				// unjoined node does not have the database yet
				assertDbExists(aServer, aName, false);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 11);
			}

			aProxyConn = createProxyConnection(aName);

			aProxyConn.begin();

			aProxyConn.add().io().file(file("test/data/api_tests2.nt"));
			aProxyConn.commit();

			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 33);
			}
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void createBigDB() throws Exception {
		String aName = dbName("createDB");
		Node aNode = mCluster.getNonCoordinatorNode();
		aNode.leave();

		Assert.assertFalse(aNode.isJoined());

		mClusterConn.disk(aName).create(file("test/data/sp2b_100k.n3"));
		Connection aProxyConn = null;
		try {
			for (Node aServer : mCluster.getNodes()) {
				// node should appear as joined or not at this point
				if (aServer.isJoined()) {
					// The big file gives 100073 statements, and adding api_tests2.nt brings it to
					// 100090 (17 more). In createDB the same file takes 11 to 33.
					assertDbSize(aServer, aName, 100073);
					continue;
				}

				// unjoined node does not have the database yet
				assertDbExists(aServer, aName, false);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 100073);
			}

			aProxyConn = createProxyConnection(aName);

			aProxyConn.begin();

			aProxyConn.add().io().file(file("test/data/api_tests2.nt"));
			aProxyConn.commit();

			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 100090);
			}
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void missingTx() throws Exception {
		final String aName = dbName("missingTx");

		// First, create a database
		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));
		Connection aProxyConn = null;

		try {
			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 11);
			}

			final Node aNode = mCluster.getNonCoordinatorNode();
			aNode.leave();

			Assert.assertFalse(aNode.isJoined());

			aProxyConn = createProxyConnection(aName);

			aProxyConn.begin();

			aProxyConn.add().io().file(file("test/data/api_tests2.nt"));

			aProxyConn.commit();

			for (Node aServer : mCluster.getNodes()) {
				// The commit reached only joined nodes: they hold 33 statements, and the left node
				// stays at 11 until it rejoins.
				assertDbSize(aServer, aName, aServer.isJoined() ? 33 : 11);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 33);
			}
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void dropDB() throws Exception {
		String aName = dbName("dropDB");
		Node aNode = mCluster.getNonCoordinatorNode();

		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

		for (Node aServer : mCluster.getNodes()) {
			assertDbSize(aServer, aName, 11);
		}

		aNode.leave();

		mClusterConn.drop(aName);

		// The drop reached only joined nodes. The left node keeps the database until it rejoins,
		// after which no node has it.
		for (Node aServer : mCluster.getNodes()) {
			// node should appear as joined or not at this point
			assertDbExists(aServer, aName, !aServer.isJoined());
		}

		aNode.join();

		for (Node aServer : mCluster.getNodes()) {
			assertDbExists(aServer, aName, false);
		}
	}

	@Test
	public void recreateDB() throws Exception {
		final String aName = dbName("recreateDB");
		final Node aNode = mCluster.getNonCoordinatorNode();

		// First, create a database
		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

		Connection aProxyConn = null;
		try {
			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 11);
			}

			aNode.leave();

			mClusterConn.drop(aName);

			mClusterConn.disk(aName).create(file("test/data/api_tests2.nt"));

			for (Node aServer : mCluster.getNodes()) {
				// Joined nodes hold the recreated database with 33 statements; the left node still
				// has the old one with 11.
				assertDbSize(aServer, aName, aServer.isJoined() ? 33 : 11);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 33);
			}
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void offlineDB() throws Exception {
		final String aName = dbName("offlineDB");

		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

		try {
			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 11);
			}

			final Node aNode = mCluster.getNonCoordinatorNode();
			aNode.leave();

			Assert.assertFalse(aNode.isJoined());

			mClusterConn.offline(aName);

			for (Node aServer : mCluster.getNodes()) {
				// Only joined nodes took the offline state; the left node stays online until it
				// rejoins.
				assertOption(aServer, aName, DatabaseOptions.ONLINE, aServer.isJoined() ? false : true);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertOption(aServer, aName, DatabaseOptions.ONLINE, false);
			}
		}
		finally {
			mClusterConn.online(aName);
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void missingUser() throws Exception {
		final String aName = dbName("missingUser");
		final String aUser = "clusterUser";

		final Node aNode = mCluster.getNonCoordinatorNode();

		// First, create a database
		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));
		Connection aProxyConn = null;

		try {
			for (Node aServer : mCluster.getNodes()) {
				assertDbSize(aServer, aName, 11);
			}

			aNode.leave();

			// The user and its read permission are added while the node is out. Connecting as that
			// user on every node after the rejoin shows both reached it.
			mClusterConn.getUserManager().addUser(aUser, false, aUser.toCharArray());
			mClusterConn.getPermissionManager().addUserPerm(aUser, ActionType.READ, DrasatorGenericSecurityResourceType.DATABASE, aName);

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				Connection aConnection = null;

				try {
					aConnection = aServer.connect(aName, aUser, aUser);
					Assert.assertEquals("Size failed for " + aNode.getParticipant(), 11, aConnection.size());
				}
				catch (UnknownDatabaseException UDExpected) {
					Assert.fail("Database does not exist in node " + aNode.getParticipant());
				}
				finally {
					if (aConnection != null) {
						aConnection.close();
					}
				}
			}
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void searchIndexUpdated() throws Exception {
		final String aName = dbName("searchIndexUpdated");

		// First, create a database
		mClusterConn.disk(aName).searchable(true).create(file("test/data/api_tests.nt"));
		Connection aProxyConn = null;

		try {
			// there should be 1 result for the query
			for (Node aServer : mCluster.getNodes()) {
				assertSearchResults(aServer, aName, "measles", 1);
			}

			final Node aNode = mCluster.getNonCoordinatorNode();
			aNode.leave();

			Assert.assertFalse(aNode.isJoined());

			aProxyConn = createProxyConnection(aName);

			aProxyConn.begin();

			// add data to the DB that will result in 2 values
			aProxyConn.add().io().file(file("test/data/add_data.nt"));

			aProxyConn.commit();

			for (Node aServer : mCluster.getNodes()) {
				// joined nodes should have 2 values in the search index
				assertSearchResults(aServer, aName, "value", aServer.isJoined() ? 2 : 0);
			}

			aNode.join();

			// 2 values in the index
			for (Node aServer : mCluster.getNodes()) {
				assertSearchResults(aServer, aName, "value", 2);
			}
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void searchEnabled() throws Exception {
		final String aName = dbName("searchEnabled");

		// First, create a database
		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

		try {
			// there should be no search index for this db
			for (Node aServer : mCluster.getNodes()) {
				// -1 means the database has no search enabled on that node.
				assertSearchResults(aServer, aName, "measles", -1);
			}

			final Node aNode = mCluster.getNonCoordinatorNode();
			aNode.leave();

			Assert.assertFalse(aNode.isJoined());

			mClusterConn.offline(aName);

			mClusterConn.set(aName, DatabaseOptions.SEARCHABLE, true);

			mClusterConn.online(aName);

			// when node joins there should a search index that has 1 entry
			for (Node aServer : mCluster.getNodes()) {
				// Only joined nodes saw the option change; the left node has no search until it
				// rejoins.
				assertSearchResults(aServer, aName, "measles", aServer.isJoined() ? 1 : -1);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertSearchResults(aServer, aName, "measles", 1);
			}
		}
		finally {
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void icvUpdated() throws Exception {
		final String aName = dbName("icvUpdated");
		// First, create a database
		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));
		ICVConnection aProxyConn = null;

		try {
			// Ensure all nodes have the DB
			for (Node aServer : mCluster.getNodes()) {
				// Constraints can be read here before ICV_ENABLED is set; every node starts with
				// none.
				assertConstraintsSize(aServer, aName, 0);
			}

			final Node aNode = mCluster.getNonCoordinatorNode();

			aNode.leave();

			Assert.assertFalse(aNode.isJoined());

			aProxyConn = createProxyConnection(aName).as(ICVConnection.class);

			aProxyConn.begin();

			// add constraints
			aProxyConn.addConstraints().format(RDFFormat.RDFXML).file(file("test/data/lubm-constraints.owl"));

			aProxyConn.commit();

			for (Node aServer : mCluster.getNodes()) {
				// joined nodes should have 4 constraints
				assertConstraintsSize(aServer, aName, aServer.isJoined() ? 4 : 0);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertConstraintsSize(aServer, aName, 4);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			mClusterConn.drop(aName);
		}
	}

	@Test
	public void icvEnabled() throws Exception {
		final String aName = dbName("icvEnabled");
		// First, create a database
		mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

		ICVConnection aProxyConn = null;
		try {
			// Ensure all nodes have the DB
			for (Node aServer : mCluster.getNodes()) {
				assertConstraintsSize(aServer, aName, 0);
			}

			final Node aNode = mCluster.getNonCoordinatorNode();

			aNode.leave();

			Assert.assertFalse(aNode.isJoined());

			mClusterConn.offline(aName);

			mClusterConn.set(aName, DatabaseOptions.ICV_ENABLED, true);

			mClusterConn.online(aName);

			aProxyConn = createProxyConnection(aName).as(ICVConnection.class);

			aProxyConn.begin();

			// add constraints
			aProxyConn.addConstraints().format(RDFFormat.RDFXML).file(file("test/data/lubm-constraints.owl"));

			aProxyConn.commit();

			for (Node aServer : mCluster.getNodes()) {
				// joined nodes should have 4 constraints
				assertConstraintsSize(aServer, aName, aServer.isJoined() ? 4 : 0);
			}

			aNode.join();

			for (Node aServer : mCluster.getNodes()) {
				assertConstraintsSize(aServer, aName, 4);
			}
		}
		finally {
			if (aProxyConn != null) {
				aProxyConn.close();
			}
			// Drop the DB
			mClusterConn.drop(aName);
		}
	}

	/**
	 * Test joining a node while it is not in the cluster but within a transaction.  The join should occur only after the transaction is committed or
	 * rolled back.
	 */
	@Test
	public void testJoinWhileInTransaction() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testJoinWhileInTransaction");
		Node aNode = null;

		try {
			// Create a database to use
			mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			// Waits until the cluster state no longer lists the node, so the checks below do not
			// race the leave. Later participant counts are 2 while it is out and 3 after it
			// rejoins.
			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			// Start a transaction
			final Connection aConnection = mCluster.getConnection(aName);

			// A zero count makes await return at once, so the join starts without waiting.
			final CountDownLatch aInLatch = new CountDownLatch(0);
			final JoinThread aThread = new JoinThread(aNode, aInLatch);
			try {
				aConnection.begin();
				aThread.start();

				// Should not join immediately
				Uninterruptibles.sleepUninterruptibly(5, MILLISECONDS);
				Assert.assertFalse(aNode.isJoined());
				Assert.assertFalse(aThread.isJoined());
				Assert.assertFalse(aThread.isComplete());

				// Rollback, should then join
				aConnection.rollback();
				Uninterruptibles.joinUninterruptibly(aThread, 5, SECONDS);
				aThread.rethrowIfError();
				Assert.assertTrue("Should have completed", aThread.isComplete());

				Assert.assertEquals("Cluster size should reflect the rejoin", 3, mCluster.getPack().getClusterState().getParticipants().size());
				Assert.assertTrue("Node should have rejoined", aNode.isJoined());
			}
			finally {
				aConnection.close();
			}
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}
		}
	}

	/**
	 * Test joining a node while it is not in the cluster but within a transaction, but the join lock can't be obtained in the timeout period.
	 */
	@Test
	public void testJoinWhileInTransactionTimeout() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testJoinWhileInTransactionTimeout");
		Node aNode = null;

		try {
			// Create a database to use
			mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			// Start a transaction
			final Connection aConnection = mCluster.getConnection(aName);

			final CountDownLatch aInLatch = new CountDownLatch(0);
			final JoinThread aThread = new JoinThread(aNode, aInLatch);
			TestKernel aKernel = (TestKernel) aNode.getKernel();
			// The join lock timeout is 5 ms, while the transaction stays open about 15 ms (the 5
			// ms and 10 ms sleeps) before rollback. So the join gives up and the thread records
			// the timeout exception checked below.
			aKernel.delegate().setJoinTimeout(5, MILLISECONDS);
			try {
				aConnection.begin();
				aThread.start();

				// Should not join successfully
				Uninterruptibles.sleepUninterruptibly(5, MILLISECONDS);
				Assert.assertFalse(aNode.isJoined());
				Assert.assertFalse(aThread.isJoined());
				Assert.assertFalse(aThread.isComplete());

				// Wait and rollback, should error
				Uninterruptibles.sleepUninterruptibly(10, MILLISECONDS);
				aConnection.rollback();
				Uninterruptibles.joinUninterruptibly(aThread, 5, SECONDS);
				// Both the type and the exact message must match.
				aThread.assertException(DrasatorException.class, "Could not obtain join lock, acquisition timed out");
				Assert.assertTrue("Should have completed", aThread.isComplete());

				// The failed join leaves the cluster at two participants.
				Assert.assertEquals("Cluster size should reflect failure to join", 2, mCluster.getPack().getClusterState().getParticipants().size());
				Assert.assertFalse("Node should not have rejoined", aNode.isJoined());
			}
			finally {
				aConnection.close();
			}
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}
		}
	}

	/**
	 * Test joining a node while it is not in the cluster but within multiple transactions.  the join should occur only after all transactions are
	 * committed or rolled back.
	 */
	@Test
	public void testMultiTxPreventJoin() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testMultiTxPreventJoin");
		Node aNode = null;

		try {
			// Create a database to use
			mClusterConn.disk(aName).create(file("test/data/api_tests.nt"));

			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			// Start a transaction
			final Connection aConnection = mCluster.getConnection(aName);
			final Connection aConnection2 = mCluster.getConnection(aName);

			final CountDownLatch aInLatch = new CountDownLatch(0);
			final JoinThread aThread = new JoinThread(aNode, aInLatch);
			final TestKernel aKernel = (TestKernel) aNode.getKernel();
			// Three minutes, so the join keeps waiting while both transactions are open instead of
			// timing out.
			aKernel.delegate().setJoinTimeout(3, MINUTES);
			try {
				aConnection.begin();
				aConnection2.begin();
				aThread.start();

				// Should not join immediately
				Uninterruptibles.sleepUninterruptibly(5, MILLISECONDS);
				Assert.assertFalse(aNode.isJoined());
				Assert.assertFalse(aThread.isJoined());
				Assert.assertFalse(aThread.isComplete());

				// With one of the two transactions still open, the join must stay blocked.
				aConnection.rollback();

				Assert.assertFalse(aNode.isJoined());
				Assert.assertFalse(aThread.isJoined());
				Assert.assertFalse(aThread.isComplete());

				// Rollback, should then join
				aConnection2.rollback();
				Uninterruptibles.joinUninterruptibly(aThread, 5, SECONDS);
				aThread.rethrowIfError();
				Assert.assertTrue("Should have completed", aThread.isComplete());

				Assert.assertEquals("Cluster size should reflect the rejoin", 3, mCluster.getPack().getClusterState().getParticipants().size());
				Assert.assertTrue("Node should have rejoined", aNode.isJoined());
			}
			finally {
				Connections.closeQuietly(aConnection);
				Connections.closeQuietly(aConnection2);
			}
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}
		}
	}

	/**
	 * Test that a write operation prevents a node from joining, but the join is successful after the admin operation
	 */
	@Test
	public void testAdminWritePreventsJoins() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testAdminWritePreventsJoins");
		Node aNode = null;

		try {
			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			final CountDownLatch aLatch = new CountDownLatch(1);
			// aLatch is released when the database creation finishes, even on failure.
			final CreateDb aWrite = new CreateDb(aName, aLatch);
			final JoinThread aJoinThread = new JoinThread(aNode, null);
			aWrite.start();
			aJoinThread.start();

			// Should not join immediately
			Assert.assertFalse(aNode.isJoined());
			Assert.assertFalse(aJoinThread.isJoined());
			Assert.assertFalse(aJoinThread.isComplete());

			// Waits for the creation, then gives the join 5 seconds to finish behind it.
			aLatch.await();
			Uninterruptibles.joinUninterruptibly(aJoinThread, 5, SECONDS);
			aJoinThread.rethrowIfError();
			aWrite.rethrowIfError();
			Assert.assertTrue("Should have completed", aJoinThread.isComplete());

			Assert.assertEquals("Cluster size should reflect the rejoin", 3, mCluster.getPack().getClusterState().getParticipants().size());
			Assert.assertTrue("Node should have rejoined", aNode.isJoined());
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}
		}
	}

	/**
	 * Test that the join lock prevents an admin write operation, and that this operation eventually succeeds
	 */
	@Test
	public void testJoinPreventsAdminWrite() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testJoinPreventsAdminWrite");
		Node aNode = null;

		try {
			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			mClusterConn.disk(aName).create(file("test/data/sp2b_100k.n3"));

			final CountDownLatch aLatch = new CountDownLatch(1);
			final CountDownLatch aOutLatch = new CountDownLatch(1);
			// aLatch is counted down when the join finishes, success or failure. aOutLatch is
			// counted down when the user addition finishes.
			final JoinThread aJoinThread = new JoinThread(aNode, null, aLatch);
			final AddUser aAddUser = new AddUser(aName, aOutLatch);
			aJoinThread.start();
			aAddUser.start();

			// Should not join immediately
			Assert.assertFalse(aNode.isJoined());
			// The user name is the database name; the cleanup below deletes the user by that name.
			Assert.assertFalse(mClusterConn.getUserManager().getAllUsers().contains(aName));

			aLatch.await();
			aOutLatch.await();
			aJoinThread.rethrowIfError();
			aAddUser.rethrowIfError();

			Assert.assertTrue(aNode.isJoined());
			Assert.assertTrue(mClusterConn.getUserManager().getAllUsers().contains(aName));
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}

			// Clean up th user
			if (mClusterConn.getUserManager().getAllUsers().contains(aName)) {
				mClusterConn.getUserManager().deleteUser(aName);
			}
		}
	}

	/**
	 * Test that the join lock prevents a transaction, but does not prevent that transaction from continuing once the join completes
	 */
	@Test
	public void testJoinPreventsTransaction() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testJoinPreventsTransaction");
		Node aNode = null;

		try {
			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			// Create a db
			mClusterConn.disk(aName).create(file("test/data/sp2b_100k.n3"));

			// Create a connection to the db
			final Connection aConn = mCluster.getConnection(aName);
			try {
				final CountDownLatch aLatch = new CountDownLatch(1);
				final CountDownLatch aOutLatch = new CountDownLatch(1);
				final JoinThread aJoinThread = new JoinThread(aNode, null, aLatch);
				// This latch holds the transaction open until it is counted down below; it does
				// not signal completion.
				final StartTxThread aTxThread = new StartTxThread(aConn, aOutLatch);
				aJoinThread.start();
				aTxThread.start();

				// Should not join immediately
				Assert.assertFalse(aNode.isJoined());
				Assert.assertFalse(aTxThread.isTransactionOpen());

				aLatch.await();
				aJoinThread.join();
				// Gives the transaction thread 500 ms to get through begin once the join has
				// released its lock.
				Uninterruptibles.sleepUninterruptibly(500, MILLISECONDS);

				Assert.assertTrue(aNode.isJoined());
				Assert.assertTrue(aTxThread.isAlive());
				Assert.assertTrue(aTxThread.isTransactionOpen());

				aOutLatch.countDown();

				aJoinThread.join();
				aTxThread.join();
			}
			finally {
				aConn.close();
			}
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}
		}
	}

	/**
	 * Test that the join lock prevents a transaction, but the transaction wins once the join lock is timed out.
	 */
	@Test
	public void testJoinPreventsTransactionThenTimeout() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testJoinPreventsTransactionThenTimeout");
		Node aNode = null;

		try {
			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			// Create a db
			mClusterConn.disk(aName).create(file("test/data/sp2b_100k.n3"));

			// Create a connection to the db
			final Connection aConn = mCluster.getConnection(aName);
			try {
				// Time out on the write lock
				final TestKernel aKernel = (TestKernel) mCluster.getCoordinatorNode().getKernel();
				// The coordinator's write lock times out after 1 ms, so a write that waits behind
				// the join lock gives up instead of waiting.
				aKernel.delegate().setWriteLockTimeout(1, MILLISECONDS);

				final CountDownLatch aLatch = new CountDownLatch(1);
				final CountDownLatch aOutLatch = new CountDownLatch(1);
				final JoinThread aJoinThread = new JoinThread(aNode, null, aLatch);
				final StartTxThread aTxThread = new StartTxThread(aConn, aOutLatch);
				aJoinThread.start();
				aTxThread.start();

				// Should not join immediately
				Assert.assertFalse(aNode.isJoined());
				Assert.assertFalse(aTxThread.isTransactionOpen());

				// Released once the join is done; the transaction begun meanwhile must still be
				// open.
				aLatch.await();

				// Node is joined and the transaction is still open
				Assert.assertTrue(aNode.isJoined());
				Assert.assertTrue(aTxThread.isTransactionOpen());

				aOutLatch.countDown();

				aTxThread.join();
			}
			finally {
				aConn.close();
			}
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}
		}
	}

	/**
	 * Test that the join lock prevents an admin write operation, but the admin operation wins once the join lock is timed out.
	 */
	@Test
	public void testJoinPreventsAdminWriteThenTimeout() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName = dbName("testJoinPreventsAdminWriteThenTimeout");
		Node aNode = null;

		try {
			aNode = selectParticipant();

			// Leave the cluster
			aNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(mCluster.getPack().getClusterState(), aNode, 2);

			mClusterConn.disk(aName).create(file("test/data/sp2b_100k.n3"));

			// Time out on the write lock
			final TestKernel aKernel = (TestKernel) mCluster.getCoordinatorNode().getKernel();
			// With a 1 ms write lock timeout on the coordinator, the user addition that waits
			// behind the join fails. The checks below expect that exception and no new user.
			aKernel.delegate().setWriteLockTimeout(1, MILLISECONDS);

			final CountDownLatch aLatch = new CountDownLatch(1);
			final JoinThread aJoinThread = new JoinThread(aNode, null, aLatch);
			final AddUser aAdminWriteThread = new AddUser(aName, null);
			aJoinThread.start();
			aAdminWriteThread.start();

			// Should not join immediately
			Assert.assertFalse(aNode.isJoined());
			Assert.assertFalse(mClusterConn.getUserManager().getAllUsers().contains(aName));

			// Released when the join completes, whether it succeeded or not.
			aLatch.await();

			// Node is still joined, however
			Assert.assertTrue(aNode.isJoined());

			// Wait for both threads to finish
			aJoinThread.join();
			aAdminWriteThread.join();

			aJoinThread.rethrowIfError();
			aAdminWriteThread.assertException(DrasatorSecurityException.class, "Unable to add user, could not obtain write lock");

			Assert.assertFalse(mClusterConn.getUserManager().getAllUsers().contains(aName));
		}
		finally {
			// Make sure the node is joined again
			if (aNode != null && !aNode.isJoined()) {
				aNode.join();
			}

			// Clean up the db
			if (mClusterConn.list().contains(aName)) {
				mClusterConn.drop(aName);
			}

			// Clean up th user
			if (mClusterConn.getUserManager().getAllUsers().contains(aName)) {
				mClusterConn.getUserManager().deleteUser(aName);
			}
		}
	}

	/**
	 * Test that multiple nodes can join concurrently
	 */
	@Test
	public void testAllowConcurrentJoins() throws Exception {
		// Ensure we're in a normal state
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		final String aName1 = dbName("testAllowConcurrentJoins1");
		final String aName2 = dbName("testAllowConcurrentJoins2");

		Node aNode1 = null;
		Node aNode2 = null;

		JoinThread aThread1 = null;
		JoinThread aThread2 = null;
		try {
			aNode1 = selectParticipant();

			// Leave the cluster
			aNode1.leave();

			// Node 1 misses a large database plus added data, while node 2 misses only an empty
			// one, so node 1 has far more to catch up on.
			mClusterConn.disk(aName1).create(file("test/data/sp2b_100k.n3"), file("test/data/drasator_dump.trig"), file("test/data/catalog.rdf"));

			final Connection aConn = mCluster.getConnection(aName1);
			try {
				Connections.add(aConn, TestUtil.getDataToAdd());
			}
			finally {
				Connections.closeQuietly(aConn);
			}

			aNode2 = selectParticipant();
			aNode2.leave();

			mClusterConn.disk(aName2).create();

			((TestKernel) aNode1.getKernel()).delegate().setJoinTimeout(10, MINUTES);
			((TestKernel) aNode1.getKernel()).delegate().setWriteLockTimeout(10, MINUTES);

			((TestKernel) aNode2.getKernel()).delegate().setJoinTimeout(10, MINUTES);
			((TestKernel) aNode2.getKernel()).delegate().setWriteLockTimeout(10, MINUTES);

			aThread1 = new JoinThread(aNode1, null);
			aThread2 = new JoinThread(aNode2, null);
			// want thread 1 to start first
			aThread1.start();
			Assert.assertFalse(aThread1.isComplete());
			Uninterruptibles.sleepUninterruptibly(5, MILLISECONDS);
			aThread2.start();

			// wait for good measure
			aThread2.join();

			// thread 2 should complete first
			Assert.assertTrue(aThread2.isComplete());
			// Thread 2 started later, so its finishing while thread 1 is still running shows the
			// two joins overlap.
			Assert.assertFalse(aThread1.isComplete());
			Assert.assertTrue(aThread2.isJoined());
			Assert.assertFalse(aThread1.isJoined());

			aThread1.join();

			aThread1.rethrowIfError();
			aThread2.rethrowIfError();

			Assert.assertTrue(aThread2.isComplete());
			Assert.assertTrue(aThread1.isComplete());
			Assert.assertTrue(aThread2.isJoined());
			Assert.assertTrue(aThread1.isJoined());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			// Wait for the join threads to finish
			if (aThread1 != null) {
				Uninterruptibles.joinUninterruptibly(aThread1);
			}
			if (aThread2 != null) {
				Uninterruptibles.joinUninterruptibly(aThread2);
			}

			// Make sure the nodes are joined again
			if (aNode1 != null && !aNode1.isJoined()) {
				aNode1.join();
			}

			if (aNode2 != null && !aNode2.isJoined()) {
				aNode2.join();
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName1)) {
				mClusterConn.drop(aName1);
			}

			// Clean up th db
			if (mClusterConn.list().contains(aName2)) {
				mClusterConn.drop(aName2);
			}
		}
	}

	/**
	 * A missing database fails the assertion with the node named, instead of surfacing
	 * UnknownDatabaseException.
	 */
	private void assertDbSize(final Node aNode, final String theDb, final long theExpectedSize) throws DrasatorException {
		Connection aConnection = null;
		try {
			aConnection = aNode.connect(theDb);
			Assert.assertEquals("Size failed for " + aNode.getParticipant(), theExpectedSize, aConnection.size());
		}
		catch (UnknownDatabaseException UDExpected) {
			Assert.fail("Database does not exist in node " + aNode.getParticipant());
		}
		finally {
			if (aConnection != null) {
				aConnection.close();
			}
		}
	}

	private void assertQueryResults(final Node aNode, final String theDb, final String theQuery, final int theSize) throws Exception {
		Connection aConnection = null;
		try {
			aConnection = aNode.connect(theDb);
			assertQueryResultsSize(aConnection.select(theQuery), theSize);
		}
		finally {
			if (aConnection != null) {
				aConnection.close();
			}
		}
	}

	private void assertSearchResults(final Node aNode, final String theDb, final String theQuery, final int theSize) throws Exception {
		Connection aConnection = null;
		SearchConnection aSearchConn = null;

		try {
			aConnection = aNode.connect(theDb);

			// to verify that search is enabled/disabled
			try {
				// as throws DrasatorException when search is off for the database. An expected size
				// of -1 stands for that case.
				aSearchConn = aConnection.as(SearchConnection.class);
			}
			catch (DrasatorException exception) {
				// search is disabled
				Assert.assertEquals("Search is disabled", theSize, -1);
				return;
			}

			long aActualSize = Iterations.size(aSearchConn.search().query(theQuery).search().iteration());
			Assert.assertEquals("Search query failed for " + aNode.getParticipant(), theSize, aActualSize);
		}
		finally {
			if (aConnection != null) {
				aConnection.close();
			}
		}
	}

	private <T> void assertOption(final Node aNode, final String theDb, final MetaProperty<T> theOption, final T theExpectedValue) throws DrasatorException {
		AdminConnection aConnection = null;
		try {
			aConnection = aNode.connect();

			Assert.assertEquals(theDb + " for " + aNode.getParticipant(), theExpectedValue, aConnection.get(theDb, theOption));
		}
		finally {
			aConnection.close();
		}
	}

	private void assertDbExists(final Node aNode, final String theDb, final boolean theExists) throws DrasatorException {
		AdminConnection aConnection = null;
		try {
			aConnection = aNode.connect();

			Assert.assertEquals(theDb + " for " + aNode.getParticipant(), theExists, aConnection.list().contains(theDb));
		}
		finally {
			aConnection.close();
		}
	}

	/**
	 * Expects -1 when ICV is disabled on the node. A missing database fails the assertion with the
	 * node named.
	 */
	private void assertConstraintsSize(final Node aNode, final String theDb, final long theExpectedSize) throws DrasatorException {
		Connection aConnection = null;
		ICVConnection aICVConnection = null;

		try {
			aConnection = aNode.connect(theDb);

			// to verify that ICV is enabled/disabled
			try {
				// as throws DrasatorException when ICV is off for the database. An expected size of
				// -1 stands for that case.
				aICVConnection = aConnection.as(ICVConnection.class);
			}
			catch (DrasatorException exception) {
				// ICV is disabled
				Assert.assertEquals("ICV is disabled", theExpectedSize, -1);
				return;
			}

			Assert.assertEquals("Constraints size failed for " + aNode.getParticipant(), theExpectedSize, aICVConnection.getConstraints().size());
		}
		catch (UnknownDatabaseException exception) {
			Assert.fail("Database does not exist in node " + aNode.getParticipant());
		}
		finally {
			if (aConnection != null) {
				aConnection.close();
			}
		}
	}

	/**
	 * Base for the helper threads. A non-null in-latch is awaited before _run. A non-null
	 * out-latch is counted down in finally, so a waiter on it is released even when _run fails.
	 * Failures are recorded rather than thrown, and the test thread checks them through
	 * rethrowIfError or assertException.
	 */
	private static abstract class TestThread extends Thread {
		private final CountDownLatch mInLatch;
		private final CountDownLatch mOutLatch;
		private Exception mException = null;

		protected TestThread(final CountDownLatch theInLatch, final CountDownLatch theOutLatch) {
			mInLatch = theInLatch;
			mOutLatch = theOutLatch;
		}

		protected abstract void _run();

		/**
		 * Final, so every subclass gets the same latch handling. Only InterruptedException from
		 * the in-latch is caught here, so each _run catches and records its own failures.
		 */
		@Override
		public final void run() {
			try {
				if (mInLatch != null) {
					mInLatch.await();
				}
				_run();
			}
			catch (InterruptedException e) {
				setException(e);
			}
			finally {
				if (mOutLatch != null) {
					mOutLatch.countDown();
				}
			}
		}

		/**
		 * Only the first exception is kept; later ones are dropped.
		 */
		protected final void setException(final Exception theE) {
			if (mException == null) {
				mException = theE;
			}
		}

		public void rethrowIfError() throws Exception {
			if (mException != null) {
				throw mException;
			}
		}

		/**
		 * Passes only when the recorded exception is an instance of theClass and its message
		 * equals theMsg exactly. A null theMsg matches only a null message.
		 */
		public void assertException(final Class<? extends Throwable> theClass, final String theMsg) {
			if (mException == null) {
				throw new AssertionError(theClass + " was expected, but no exception was thrown");
			}

			if (com.google.common.base.Objects.equal(theMsg, mException.getMessage()) && theClass.isInstance(mException)) {
				return;
			}

			throw new AssertionError(String.format("Expected %s, but found %s", theClass, mException));
		}
	}

	private static final class StartTxThread extends TestThread {
		private final Connection mConnection;
		private final CountDownLatch mLatch;
		private volatile boolean mTransactionOpen = false;

		/**
		 * The hold latch is kept here instead of going to the base class as its out-latch. The
		 * base counts that latch down only after _run returns, and _run waits on it, so the thread
		 * would never finish.
		 */
		private StartTxThread(final Connection theConnection, final CountDownLatch theOutLatch) {
			super(null, null);
			mConnection = theConnection;
			mLatch = theOutLatch;
		}

		@Override
		protected void _run() {
			try {
				mConnection.begin();

				// Set only after begin returns, so it stays false while begin is held back by a
				// join in progress. The join tests read it to see that.
				mTransactionOpen = true;

				mLatch.await();

				mConnection.rollback();
			}
			catch (Exception e) {
				setException(e);
			}
			finally {
				// Cleared in finally, so it reads false once the transaction is rolled back or
				// once begin has failed.
				mTransactionOpen = false;
			}
		}

		public boolean isTransactionOpen() {
			return mTransactionOpen;
		}
	}

	private static final class AddUser extends TestThread {
		private final String mName;

		private AddUser(final String theName, final CountDownLatch theOutLatch) {
			super(null, theOutLatch);
			mName = theName;
		}

		@Override
		public void _run() {
			try {
				// AddUser and CreateDb are static nested classes, so mClusterConn is a static
				// field of the base class.
				mClusterConn.getUserManager().addUser(mName, false, "password".toCharArray());
			}
			catch (DrasatorException e) {
				setException(e);
			}
		}
	}

	private static final class CreateDb extends TestThread {
		private final String mName;

		private CreateDb(final String theName, final CountDownLatch theOutLatch) {
			super(null, theOutLatch);
			mName = theName;
		}

		@Override
		public void _run() {
			try {
				mClusterConn.disk(mName).create(file("test/data/sp2b_100k.n3"));
			}
			catch (DrasatorException e) {
				setException(e);
			}
		}
	}

	private static final class JoinThread extends TestThread {
		private final Node mNode;
		private boolean mJoined = false;
		private boolean mComplete = false;

		/**
		 * No out-latch, so nothing is counted down when this join finishes.
		 */
		private JoinThread(final Node theNode, final CountDownLatch theInLatch) {
			this(theNode, theInLatch, null);
		}

		private JoinThread(final Node theNode, final CountDownLatch theInLatch, final CountDownLatch theOutLatch) {
			super(theInLatch, theOutLatch);
			mNode = theNode;
		}

		@Override
		public void _run() {
			try {
				mNode.join();
				// Set only when join returns normally. mComplete is set either way, so complete
				// but not joined means the join failed.
				mJoined = true;
			}
			catch (Exception e) {
				setException(e);
			}
			finally {
				mComplete = true;
			}
		}

		public boolean isJoined() {
			return mJoined;
		}

		public boolean isComplete() {
			return mComplete;
		}
	}
}
