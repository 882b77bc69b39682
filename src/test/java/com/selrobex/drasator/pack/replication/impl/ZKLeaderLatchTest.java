/*
 * Runs coordinator election between nodes that share one in-process ZooKeeper, each with its own
 * Curator session. node() builds each session under the drasator namespace and wraps it in a
 * ZKClient. latch() builds each ZKLeaderLatch, and both register what they make in mToClose, which
 * stop closes in reverse. The tests cover three cases: the first joined node wins and a second
 * takes over when it leaves, a node that never joined stays out, and a newly connected client
 * reads the members and the coordinator. Because ZooKeeper updates reach other sessions
 * asynchronously, eventually polls instead of reading once.
 */
package com.selrobex.drasator.pack.replication.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.common.collect.ImmutableSet;
import com.selrobex.drasator.pack.replication.ZKClient;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Coordinator election and the cluster state that a node joining the cluster reads, against an
 * in-process ZooKeeper; each node has its own session.
 */
public class ZKLeaderLatchTest {

	private TestingServer mServer;

	/**
	 * Latches are added after their clients, so closing in reverse ends each latch before the
	 * session it uses.
	 */
	private final List<AutoCloseable> mToClose = new ArrayList<>();

	@Before
	public void start() throws Exception {
		mServer = new TestingServer(true);
	}

	@After
	public void stop() throws Exception {
		for (int i = mToClose.size() - 1; i >= 0; i--) {
			mToClose.get(i).close();
		}
		mServer.close();
	}

	private ZKClient node() throws InterruptedException {
		// The namespace makes every path relative to /drasator, so /current_coordinator below
		// lives under that root.
		CuratorFramework aCurator = CuratorFrameworkFactory.builder()
		                                                   .connectString(mServer.getConnectString())
		                                                   .namespace("drasator")
		                                                   .retryPolicy(new RetryOneTime(100))
		                                                   .build();
		aCurator.start();
		aCurator.blockUntilConnected(10, TimeUnit.SECONDS);
		ZKClient aClient = ZKClient.builder(aCurator).build();
		mToClose.add(aClient);
		return aClient;
	}

	private ZKLeaderLatch latch(final ZKParticipant theParticipant, final ZKClient theClient) {
		ZKLeaderLatch aLatch = new ZKLeaderLatch(theParticipant, theClient);
		mToClose.add(aLatch);
		return aLatch;
	}

	/**
	 * Polls every 50 ms for up to 10 s and returns the last value read, so a timed-out
	 * assertEquals shows the actual value rather than a bare false.
	 */
	private static <T> T eventually(final Callable<T> theValue, final T theExpected) throws Exception {
		long aEnd = System.currentTimeMillis() + 10_000;
		T aValue = theValue.call();
		while (!Objects.equals(aValue, theExpected) && System.currentTimeMillis() < aEnd) {
			Thread.sleep(50);
			aValue = theValue.call();
		}
		return aValue;
	}

	@Test
	public void oneJoinedNodeIsElectedAndAnotherTakesOverWhenItLeaves() throws Exception {
		ZKClient aClient1 = node(), aClient2 = node();
		ZKParticipant aNode1 = new ZKParticipant(aClient1, "node1"), aNode2 = new ZKParticipant(aClient2, "node2");
		// Both nodes join as participants before any election starts; the second test shows what
		// happens without this.
		aNode1.join();
		aNode2.join();

		AtomicBoolean aElected = new AtomicBoolean();
		ZKLeaderLatch aLatch1 = latch(aNode1, aClient1);
		// The listener is set before entering the election so it is in place when node1 is chosen.
		aLatch1.setListener(() -> aElected.set(true));
		aLatch1.joinCoordinatorElection();
		aLatch1.await();
		// node2's latch starts only after aLatch1.await() returned, so node1 entered the election
		// first.
		ZKLeaderLatch aLatch2 = latch(aNode2, aClient2);
		aLatch2.joinCoordinatorElection();

		// Read through node2's session to show the coordinator is visible to other nodes, not just
		// the winner.
		assertEquals("node1", eventually(aClient2::getCoordinator, "node1"));
		assertTrue(aElected.get());

		aLatch1.abandonCoordinatorElection();
		// Read through node1's own session, which stays open after it leaves the election.
		assertEquals("node2", eventually(aClient1::getCoordinator, "node2"));
	}

	@Test
	public void aNodeNotYetJoinedGivesUpTheElection() throws Exception {
		ZKClient aClient = node();
		ZKLeaderLatch aLatch = latch(new ZKParticipant(aClient, "node1"), aClient);
		aLatch.joinCoordinatorElection();
		aLatch.await();

		// The expected outcome is an absence, which has nothing to poll for, so the test waits a
		// fixed time and then checks.
		Thread.sleep(200);
		assertFalse(aClient.nodeExists("/current_coordinator"));
		assertNull(aClient.getCoordinator());
	}

	@Test
	public void aJoiningNodeReadsTheMembersAndTheCoordinator() throws Exception {
		ZKClient aClient1 = node(), aClient2 = node();
		ZKParticipant aNode1 = new ZKParticipant(aClient1, "node1");
		aNode1.join();
		new ZKParticipant(aClient2, "node2").join();
		ZKLeaderLatch aLatch1 = latch(aNode1, aClient1);
		aLatch1.joinCoordinatorElection();
		aLatch1.await();
		// Waits until the coordinator is visible before the new client reads; the assertions below
		// check the result.
		eventually(aClient1::getCoordinator, "node1");

		ZKClient aJoining = node();
		// This client never joined, yet it sees both participants.
		assertEquals(ImmutableSet.of("node1", "node2"), aJoining.getParticipantIds());
		assertEquals("node1", aJoining.getCoordinator());
	}
}
