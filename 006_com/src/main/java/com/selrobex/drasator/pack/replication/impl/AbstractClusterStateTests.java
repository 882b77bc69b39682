/*
 * Drives a set of ClusterState instances, one per simulated node, through joins, removals and a
 * shared transaction. It checks that every node agrees on a single coordinator and on the
 * membership count. addNode builds each node as an in-process JVMClusterNode over a mock database
 * and kernel, and registers its state in mClusterStatesMap under its participant id. The helpers
 * then poll or query every state in that map. Subclasses supply the ClusterState implementation
 * under test through createState.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.selrobex.drasator.pack.replication.tx.TxStateChangeListener;
import com.selrobex.drasator.pack.replication.tx.TxStateChangedEvent;
import com.selrobex.drasator.pack.replication.util.MockRemoteDatabase;
import com.selrobex.drasator.pack.replication.util.MockRemoteKernel;
import com.selrobex.tx.api.TxState;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public abstract class AbstractClusterStateTests {

	/**
	 * The mapping of cluster nodes to their associated state
	 */
	private final Map<String, ClusterState> mClusterStatesMap = Maps.newHashMap();

	/**
	 * Transactions created against the nodes
	 */
	private final Collection<MultiNodeTransaction> mTransactions = Sets.newHashSet();

	/**
	 * Events which could be triggered
	 */
	private final Set<String> events = Sets.newHashSet();

	/**
	 * Called once per added node, with a factory that turns a participant id into an in-process
	 * node.
	 */
	protected abstract ClusterState createState(ClusterNodeFactory theFactory);

	@Before
	public void before() throws Exception {
		// Resets the node map, the transactions and the recorded event strings, so no test sees
		// state left by another.
		mClusterStatesMap.clear();
		mTransactions.clear();
		events.clear();
	}

	@Test
	public void test1() throws Exception {
		addNodes(1);
		assertSize(1);
		assertCoordinator();
	}

	/**
	 * Passes only if some step throws IllegalStateException, as assertCoordinator does when no
	 * state reports a coordinator after the single node removes itself.
	 */
	@Test(expected = IllegalStateException.class)
	public void test2() throws Exception {
		final String[] nodes = addNodes(1);
		assertCoordinator();
		removeNodes(nodes[0]);
		assertSize(1);
		assertCoordinator();
	}

	@Test
	public void test3() throws Exception {
		addNodes(4);
		assertSize(4);
		assertCoordinator();
	}

	@Test
	public void test4() throws Exception {
		final String[] nodes = addNodes(4);
		assertSize(4);
		assertCoordinator();
		removeNodes(nodes[1]);
		assertSize(3);
		assertCoordinator();
		removeNodes(nodes[0], nodes[2]);
		assertSize(1);
		assertCoordinator();
	}

	@Test(expected = IllegalStateException.class)
	public void test5() throws Exception {
		addNodes(1);
		addNodes(1);
		assertSize(1);
		assertCoordinator();
	}

	@Test(expected = IllegalStateException.class)
	public void test6() throws Exception {
		final String[] nodes = addNodes(2);
		assertSize(2);
		assertCoordinator();
		removeNodes(nodes[0]);
		assertSize(1);
		assertCoordinator();
		removeNodes(nodes[1]);
		assertSize(0);
		assertCoordinator();
	}

	@Test
	public void test7() throws Exception {
		final String[] nodes = addNodes(4);
		assertSize(4);
		final String coordinator1 = assertCoordinator();
		removeNodes(coordinator1);
		assertSize(3);
		final String coordinator2 = assertCoordinator();
		Assert.assertFalse(coordinator1.equals(coordinator2));
		// Re-adding the first coordinator with a fresh state must not take the role back from the
		// node chosen in its absence.
		addNode(coordinator1);
		assertSize(4);
		final String coordinator3 = assertCoordinator();
		Assert.assertTrue(coordinator3.equals(coordinator2));
		// Removes a node other than the current coordinator: nodes[1] if the coordinator is
		// nodes[0], otherwise nodes[0]. The coordinator is therefore expected to stay the same.
		removeNodes(coordinator3.equals(nodes[0]) ? nodes[1] : nodes[0]);
		assertSize(3);
		final String coordinator4 = assertCoordinator();
		Assert.assertTrue(coordinator4.equals(coordinator2));
	}

	@Test
	public void test8() throws Exception {
		final String[] nodes = addNodes(1);
		assertSize(1);
		assertCoordinator();
		removeNodes(nodes[0]);
		assertSize(1);
		addNode(nodes[0]);
		assertSize(1);
		assertCoordinator();
	}

	@Test
	public void test9() throws Exception {
		final String[] nodes = addNodes(4);
		assertSize(4);
		assertCoordinator();
		MultiNodeTransaction aTx = addTransaction("DB1", UUID.randomUUID());
		assertDirty(aTx, true);
		// Sets the state through every node's own status factory, so each node records Active for
		// the same transaction id.
		setTransactionState(aTx, TxState.Active);
		assertParticipantState(aTx, nodes[0], TxState.Active);
		assertParticipantState(aTx, nodes[1], TxState.Active);
		assertParticipantState(aTx, nodes[2], TxState.Active);
		assertParticipantState(aTx, nodes[3], TxState.Active);
		// time for events to fire
		Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
		for (String node : nodes) {
			Assert.assertTrue(events.contains("Node " + node + " is in state Active"));
		}
		aTx.setDirty(false);
		assertDirty(aTx, false);
		setTransactionState(aTx, TxState.Inactive);
		// time for events to fire
		Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
		for (String node : nodes) {
			Assert.assertTrue(events.contains("Node " + node + " is in state Inactive"));
		}
	}

	private void assertParticipantState(MultiNodeTransaction theTx, String theParticipantID, TxState theState) throws Exception {
		Assert.assertEquals(theState, theTx.getState(theParticipantID));
	}

	private void assertDirty(MultiNodeTransaction theTx, boolean theFlag) throws Exception {
		Assert.assertEquals(theFlag, theTx.isDirty());
	}

	private void assertSize(int theExpectedNumber) throws Exception {
		for (ClusterState aClusterState : mClusterStatesMap.values()) {
			if (aClusterState.getParticipantID() == null) {
				continue;
			}
			final Stopwatch aStopwatch = Stopwatch.createStarted();
			// Polls for up to 5 seconds so membership changes can settle; the return on the first
			// match ends the whole check, so later states are not examined.
			do {
				// Adds one to the count, so getParticipants is taken to leave out the node itself:
				// with 4 nodes, a state listing 3 others gives 3 + 1 = 4.
				if (theExpectedNumber == aClusterState.getParticipants().size() + 1) {
					return;
				}
			}
			while (aStopwatch.elapsed(TimeUnit.SECONDS) < 5);
			Assert.fail();
		}
	}

	/**
	 * Validate there is only one coordinator and return it
	 *
	 * @return
	 * @throws Exception
	 */
	private String assertCoordinator() throws Exception {
		// Collects each state's coordinator id into a set, so agreement among all states leaves
		// exactly one element.
		Set<String> coordinator = Sets.newHashSet();
		for (ClusterState aClusterState : mClusterStatesMap.values()) {
			coordinator.add(aClusterState.getCoordinator().id());
		}
		// no null coordinator
		coordinator.remove(null);
		if (coordinator.isEmpty()) {
			throw new IllegalStateException("No coordinator!");
		}
		if (coordinator.size() > 1) {
			throw new IllegalStateException("More than one coordinator!");
		}
		return Iterables.getOnlyElement(coordinator);
	}

	/**
	 * Remove the cluster nodes with the specified identifiers
	 *
	 * @param theNodeIDs
	 * @throws Exception
	 */
	private void removeNodes(String... theNodeIDs) throws Exception {
		for (String aParticipantID : theNodeIDs) {
			// Each node asks its own state to remove it; an id missing from the map makes get
			// return null and throws NullPointerException.
			mClusterStatesMap.get(aParticipantID).remove(aParticipantID);
		}
	}

	/**
	 * Create and add a node for the specified participant
	 *
	 * @param theParticipantID
	 * @throws Exception
	 */
	private void addNode(String theParticipantID) throws Exception {
		final ClusterNodeFactory aFactory = new ClusterNodeFactory() {
			@Override
			public ClusterNode createNode(String theParticipantID) {
				// The mock database and kernel are keyed by the same participant id as the node.
				return new JVMClusterNode(new MockRemoteDatabase(theParticipantID), new MockRemoteKernel(theParticipantID), theParticipantID);
			}
		};
		final ClusterState aClusterState = createState(aFactory);
		// Joins before registering, so the map holds only states that have a participant id; an
		// existing entry for the same id is replaced.
		aClusterState.join(theParticipantID);
		mClusterStatesMap.put(theParticipantID, aClusterState);
	}

	/**
	 * Add theCount nodes, returning their identifiers
	 *
	 * @param theCount
	 */
	private String[] addNodes(int theCount) throws Exception {
		final String[] aNodes = new String[theCount];
		for (int i = 0; i < theCount; i++) {
			final String aParticipantID = "0.0.0.0:" + i;
			aNodes[i] = aParticipantID;
			addNode(aParticipantID);
		}
		return aNodes;
	}

	private void setTransactionState(MultiNodeTransaction theTx, TxState theState) {
		for (ClusterState aClusterState : mClusterStatesMap.values()) {
			// Each state's factory is bound to that state's participant id, so each node sets its
			// own entry for the transaction id.
			aClusterState.getTransactionStatusFactory().create(theTx.id()).setState(theState);
		}
	}

	private MultiNodeTransaction addTransaction(String theDatabaseName, UUID theTxId) throws Exception {
		MultiNodeTransaction result = null;
		boolean transactionCreated = false; 
		for (ClusterState aClusterState : mClusterStatesMap.values()) {
			// Only the first pass creates the transaction, on the state of the coordinator
			// reported by the first state iterated; an empty map returns null.
			if (!transactionCreated) {
				result = mClusterStatesMap.get(aClusterState.getCoordinator().id()).createTransaction(theDatabaseName, theTxId);
				result.setDirty(true);
				result.registerListener(new TxStateChangeListener() {
					@Override
					public void stateChanged(TxStateChangedEvent theEvent) {
						events.add("Node " + theEvent.getClusterNodeId() + " is in state " + theEvent.getState());
					}
				});
				mTransactions.add(result);
				transactionCreated = true;
			}
		}
		return result;
	}
}
