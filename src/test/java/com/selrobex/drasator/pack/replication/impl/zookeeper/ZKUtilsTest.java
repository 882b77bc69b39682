/*
 * Checks that ZKUtils.visitKids, started at the root of a fresh in-process ZooKeeper, hands its
 * visitor the path of a child the test created there.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

public class ZKUtilsTest {

	@Test
	public void visitKidsWalksTheChildrenOfTheRoot() throws Exception {
		// Resources close in reverse order, so the client closes before the server.
		try (TestingServer aServer = new TestingServer(true);
		     CuratorFramework aCurator = CuratorFrameworkFactory.newClient(aServer.getConnectString(), new RetryOneTime(100))) {
			aCurator.start();
			aCurator.blockUntilConnected(10, TimeUnit.SECONDS);
			aCurator.create().forPath("/kid", "data".getBytes());

			final List<String> aPaths = new ArrayList<>();
			ZKUtils.visitKids(aCurator, "/", (thePath, theData) -> aPaths.add(thePath));

			// The check is containment only, so other children of the root, such as ZooKeeper's
			// own /zookeeper node, cannot fail it.
			assertTrue(aPaths.toString(), aPaths.contains("/kid"));
		}
	}
}
