/*
 * Runs whole-cluster scenarios on a two-node cluster built by Cluster.createCluster. Each test
 * makes nodes leave and waits until the cluster state reports the expected participant count. It
 * then tries to add a node from a fresh temporary home and expects the start to throw. The
 * temporary directory is deleted and the cluster closed in finally blocks. The first test also
 * checks that the failed start leaves the active count unchanged; the second checks that created
 * databases stay listed after every node has left.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * <p>One-off tests of various cluster scenarios.</p>
 */
public class MiscPackTests {


	@Test
	// the coordinator leaves and a new node fails to bind to the port; the cluster must be left intact
	public void testEnsureCleanShutdownWhenUnableToBind() throws Exception {
		final Cluster aCluster = Cluster.createCluster(2);
		final File aFile = Files.createTempDir();

		try {
			assertEquals(2, aCluster.getPack().getClusterState().getActiveParticipants().size());

			final Cluster.Node aCoordinatorNode = aCluster.getCoordinatorNode();

			aCoordinatorNode.leave();

			ClusterTestUtils.waitForParticipantToLeave(aCluster.getPack().getClusterState(), aCoordinatorNode, 1);

			assertEquals(1, aCluster.getPack().getClusterState().getActiveParticipants().size());

			TestEnvironment.createHome(aFile, 2);

			try {
				// fails, because it cannot bind to the port
				aCluster.newNode(aFile, 5000);

				// fail throws an AssertionError, which is not an Exception, so the catch below
				// cannot swallow it.
				fail("Should not have started");
			}
			catch (Exception e) {
				// expected
			}

			// still only one
			assertEquals(1, aCluster.getPack().getClusterState().getActiveParticipants().size());
		}
		finally {
			FileUtils.deleteQuietly(aFile);
			aCluster.close();
		}
	}

	@Test
	public void testComeBackAliveToDefunctCluster() throws Exception {
		final Cluster aCluster = Cluster.createCluster(2);
		final String aName = Strings2.getRandomString(5);
		final File aFile = Files.createTempDir();

		try {
			final AdminConnection aConnection = aCluster.getAdminConnection();

			aConnection.disk(aName).create();

			try {
				assertTrue(aConnection.list().contains(aName));
			} finally {
				aConnection.close();
			}

			// remove all the nodes to make the cluster 'defunct'
			int aSize = aCluster.getNodes().size();
			for (final Cluster.Node aNode : aCluster.getNodes()) {
				aNode.leave();

				// The count is decremented before it is passed, so with two nodes the wait is for
				// 1 remaining, then 0.
				ClusterTestUtils.waitForParticipantToLeave(aCluster.getPack().getClusterState(), aNode, --aSize);
			}

			// Even with no nodes left, the cluster state still lists the created database
			// alongside "system".
			assertEquals(Sets.newHashSet(aName, "system"), Sets.newHashSet(aCluster.getPack().getClusterState().getDatabases()));

			TestEnvironment.createHome(aFile, 2);

			// re-create a node
			try {
				aCluster.newNode(aFile, TestEnvironment.getRandomPort());

				fail("Should not have started");
			}
			catch (Exception e) {
				// expected
			}
		}
		finally {
			FileUtils.deleteQuietly(aFile);
			aCluster.close();
		}
	}
}
