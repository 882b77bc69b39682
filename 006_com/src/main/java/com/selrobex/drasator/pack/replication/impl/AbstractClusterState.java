/*
 * Tracks one node's view of a replication cluster. A node first calls join with its id; after that
 * it can build data and admin transactions over the currently enabled participants, and a status
 * factory bound to its id. getActiveParticipants filters getParticipants through
 * isParticipantEnabled. Both transaction builders drop from the cluster any node that fails to
 * open the database or to hand out its kernel. The MultiNodeTransactionStatus given at
 * construction is passed to every transaction and status factory this state creates.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.pack.replication.tx.AdminMultiNodeTransaction;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class AbstractClusterState implements ClusterState {

	/**
	 * State of the participants in the cluster
	 */
	private final MultiNodeTransactionStatus mTxStatus;

	/**
	 * All of the configuration options for this state
	 */
	private final Options mConfiguration = Options.create();

	/**
	 * This state's participant, null if not yet joined the cluster
	 */
	protected String mParticipant;

	public AbstractClusterState(MultiNodeTransactionStatus theTxStatus) {
		mTxStatus = theTxStatus;
	}

	protected MultiNodeTransactionStatus getMultiNodeTransactionStatus() {
		return mTxStatus;
	}

	/**
	 * Guards every operation that needs this node's identity, throwing IllegalStateException until
	 * join has set mParticipant.
	 */
	private void assertParticipant() {
		Preconditions.checkState(mParticipant != null, "No participant associated with this state");
	}

	@Override
	public MultiNodeTransaction createTransaction(String theDatabaseName, UUID theTxId) throws Exception {
		assertParticipant();
		// get a list of the databases
		final List<RemoteDatabase> aDatabases = Lists.newArrayList();
		// A node whose openDatabase throws is removed from the cluster and left out, so the
		// transaction may span fewer nodes than were active, or none at all.
		for (ClusterNode aNode : getActiveParticipants()) {
			try {
				aDatabases.add(aNode.openDatabase(theDatabaseName));
			}
			catch (Exception e) {
				// if not available, remove from candidates
				remove(aNode.id());
			}
		}
		// Timeouts come from the TX_TIMEOUTS entry of this state's own configuration.
		return new DefaultMultiNodeTransaction(theTxId, aDatabases, mTxStatus, mConfiguration.get(ClusterOptions.TX_TIMEOUTS));
	}

	@Override
	public List<ClusterNode> getActiveParticipants() throws Exception {
		final List<ClusterNode> aList = getParticipants();
		// Disabled nodes are removed in place through the iterator, so the list returned by
		// getParticipants must support removal.
		for (Iterator<ClusterNode> aIter = aList.iterator(); aIter.hasNext(); ) {
			if (!isParticipantEnabled(aIter.next().id())) {
				aIter.remove();
			}
		}
		return aList;
	}

	@Override
	public AdminMultiNodeTransaction createAdminTransaction() throws Exception {
		assertParticipant();
		final List<RemoteKernel> aKernels = Lists.newArrayList();
		for (ClusterNode aNode : getActiveParticipants()) {
			try {
				aKernels.add(aNode.getRemoteKernel());
			}
			catch (Exception e) {
				// if not available, remove from candidates
				remove(aNode.id());
			}
		}
		return new DefaultAdminMultiNodeTransaction(aKernels);
	}

	@Override
	public TransactionStatusFactory getTransactionStatusFactory() {
		assertParticipant();
		return new MultiNodeTransactionStatusFactory(mParticipant, mTxStatus);
	}

	@Override
	public String getParticipantID() {
		return mParticipant;
	}

	@Override
	public boolean isCoordinator(String theParticipantID) throws Exception {
		// Compares against the current coordinator's id; a null argument throws
		// NullPointerException.
		return theParticipantID.equals(getCoordinator().id());
	}

	@Override
	public void join(String theClusterNodeID) throws Exception {
		// Joining again with the same id is allowed and changes nothing, but joining with a
		// different id after a join throws IllegalStateException.
		Preconditions.checkState(mParticipant == null || mParticipant.equals(theClusterNodeID), "Already joined the cluster with address %s", mParticipant);
		mParticipant = theClusterNodeID;
	}

	@Override
	public Options getConfiguration() {
		return mConfiguration;
	}
}
