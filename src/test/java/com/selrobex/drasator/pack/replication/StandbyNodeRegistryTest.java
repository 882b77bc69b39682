package com.selrobex.drasator.pack.replication;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import com.google.common.collect.ImmutableSet;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The standby members that {@link StandbyNodeRegistry} reads back from the entries kept in an in-process ZooKeeper.
 */
public class StandbyNodeRegistryTest {

	private TestingServer mServer;

	private CuratorFramework mCurator;

	@Before
	public void start() throws Exception {
		mServer = new TestingServer(true);
		mCurator = CuratorFrameworkFactory.newClient(mServer.getConnectString(), new RetryOneTime(100));
		mCurator.start();
		mCurator.blockUntilConnected(10, TimeUnit.SECONDS);
	}

	@After
	public void stop() throws Exception {
		mCurator.close();
		mServer.close();
	}

	@Test
	public void memberNameHoldingTheDelimiterIsReadWhole() throws Exception {
		StandbyNodeRegistry aRegistry = new StandbyNodeRegistry(mCurator, null);
		// the entry addMember writes: the name, the delimiter, then the sequence number ZooKeeper appends
		mCurator.create().withMode(CreateMode.PERSISTENT_SEQUENTIAL)
		        .forPath("/drasator/cluster/4.3/standby/node" + StandbyNodeRegistry.mDelim + "a" + StandbyNodeRegistry.mDelim);

		assertEquals(ImmutableSet.of("node" + StandbyNodeRegistry.mDelim + "a"), aRegistry.getMembers());
	}
}
