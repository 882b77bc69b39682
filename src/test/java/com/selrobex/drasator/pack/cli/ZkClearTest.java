/*
 * Leaves the ZooKeeper state of a running cluster in an in-process server through ZkCluster, then
 * runs ZkClear against it in three stages. While an ephemeral member is registered, a plain clear
 * keeps the data. Once that member is gone, a clear of a relative path removes only that node, and
 * a final plain clear removes the whole root. The server, the inspecting curator and the cluster
 * are made in start and closed in reverse order in stop.
 */
package com.selrobex.drasator.pack.cli;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ConfiguredCuratorFactory;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZkCluster;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * `drasator-admin zk clear`: it deletes the cluster's ZooKeeper data, but not while nodes are registered (without
 * --force).
 */
public class ZkClearTest {

	/**
	 * Where the assertions expect the cluster data; it has to match the root ZkCluster writes
	 * under.
	 */
	private static final String ROOT = "/drasator/cluster/4.3";

	private TestingServer mServer;

	private CuratorFramework mCurator;

	private ZkCluster mCluster;

	@Before
	public void start() throws Exception {
		mServer = new TestingServer(true);
		// Each run gets a fresh temporary directory as drasator.home.
		System.setProperty("drasator.home", Files.createTempDirectory("zkclear").toString());
		// A separate client with the same auth string, used only by the test to create and check
		// nodes.
		mCurator = new ConfiguredCuratorFactory().newCurator(mServer.getConnectString(), Options.of(ClusterOptions.ZOOKEEPER_AUTH_STRING, "admin:admin"));
		// the state a running cluster leaves: its paths and a database's last transaction
		mCluster = new ZkCluster(new ConfiguredCuratorFactory(), mServer.getConnectString(), Options.of(ClusterOptions.ZOOKEEPER_AUTH_STRING, "admin:admin"), null, "zkclear");
		mCluster.getDatabase().setLastTransaction("db1", "tx-1");
	}

	@After
	public void stop() throws Exception {
		// Reverse order of creation, so both clients close while the server still runs.
		mCluster.close();
		mCurator.close();
		mServer.close();
	}

	private void clear() throws Exception {
		// Only the connection string is set and no path, so the clear covers the whole cluster
		// data, as the last assertion shows.
		final ZkClear aClear = new ZkClear(null);
		aClear.mZkConnString = mServer.getConnectString();
		aClear.call();
	}

	@Test
	public void clearDeletesTheClusterDataUnlessNodesAreRegistered() throws Exception {
		// ZooKeeper appends a counter to the name, so the returned path is kept for the delete
		// below.
		final String aMember = mCurator.create().withMode(CreateMode.EPHEMERAL_SEQUENTIAL).forPath(ROOT + "/members/node1-");
		clear();
		// The data survives because a member is still registered and no force was given.
		assertNotNull(mCurator.checkExists().forPath(ROOT + "/databases/db1"));

		// With its only member gone, the cluster no longer blocks a clear.
		mCurator.delete().forPath(aMember);
		// a path relative to the root
		final ZkClear aClear = new ZkClear(null);
		aClear.mZkConnString = mServer.getConnectString();
		aClear.path = "databases/db1";
		aClear.call();
		assertNull(mCurator.checkExists().forPath(ROOT + "/databases/db1"));
		// Only the named node goes; its parent stays.
		assertNotNull(mCurator.checkExists().forPath(ROOT + "/databases"));

		clear();
		assertNull(mCurator.checkExists().forPath(ROOT));
	}
}
