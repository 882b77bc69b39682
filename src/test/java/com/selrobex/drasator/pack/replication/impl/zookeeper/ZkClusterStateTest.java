/*
 * Registers two members and one database transaction through a running node's session, then reads
 * them back through a second session as a joining node. The joining node must see both member ids,
 * node1 as coordinator and the database with its last transaction. The two Curator clients share
 * one in-process server and close before it in stop.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableSet;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.ClusterMember;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cluster state a node joining the cluster reads through {@link ZkCluster}, against an in-process ZooKeeper: the
 * members, the coordinator (the member that joined first) and the last transaction of each database.
 */
public class ZkClusterStateTest {

	private TestingServer mServer;

	/**
	 * Two sessions, so the joining node reads only what reached ZooKeeper, not state cached in the
	 * running node's client.
	 */
	private CuratorFramework mRunning, mJoining;

	@Before
	public void start() throws Exception {
		mServer = new TestingServer(true);
		mRunning = curator();
		mJoining = curator();
	}

	@After
	public void stop() throws Exception {
		// Clients close before the server they connect to.
		mJoining.close();
		mRunning.close();
		mServer.close();
	}

	private CuratorFramework curator() throws InterruptedException {
		CuratorFramework aCurator = CuratorFrameworkFactory.newClient(mServer.getConnectString(), new RetryOneTime(100));
		aCurator.start();
		aCurator.blockUntilConnected(10, TimeUnit.SECONDS);
		return aCurator;
	}

	@Test
	public void aJoiningNodeReadsTheMembersTheCoordinatorAndTheLastTransactions() throws Exception {
		// Built on an existing client, so no connection string is passed; clusterMembershipPath
		// gives the parent the members go under.
		ZkCluster aRunning = new ZkCluster(mRunning, null, Options.create(), null, "node1");
		// two nodes in the cluster, registered as a member registers itself on joining (node1 first)
		mRunning.create().withMode(CreateMode.EPHEMERAL_SEQUENTIAL).forPath(aRunning.clusterMembershipPath + "/node1-");
		// The id itself holds a hyphen, and the expected node-2 below shows that only the final
		// hyphen and the counter ZooKeeper appends after it are stripped.
		mRunning.create().withMode(CreateMode.EPHEMERAL_SEQUENTIAL).forPath(aRunning.clusterMembershipPath + "/node-2-");
		aRunning.getDatabase().setLastTransaction("db1", "tx-42");

		// node3 is never registered; it only reads.
		ZkCluster aJoining = new ZkCluster(mJoining, null, Options.create(), null, "node3");
		Set<String> aIds = aJoining.allMembers().stream().map(ClusterMember::getId).collect(Collectors.toSet());

		assertEquals(ImmutableSet.of("node1", "node-2"), aIds);
		// Sequential children of one parent get rising counters, so node1, created first, holds
		// the lowest and is the coordinator.
		assertEquals("node1", aJoining.getCurrentCoordinator().getId());
		// Copied into a set so the comparison ignores the order and collection type the call
		// returns.
		assertEquals(ImmutableSet.of("db1"), ImmutableSet.copyOf(aJoining.getDatabase().getDatabases()));
		assertEquals("tx-42", aJoining.getDatabase().getLastTransaction("db1"));
	}
}
