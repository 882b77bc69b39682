/*
 * Base ClusterState that keeps the local participant ID set by join, a shared
 * MultiNodeTransactionStatus and a per-instance Options object. Creating a transaction or an admin
 * transaction requires a prior join. Both take the enabled participants, open a database or remote
 * kernel on each, drop from the cluster any node that fails, and wrap what succeeded in a
 * multi-node transaction. Subclasses provide participant listing, enablement, removal and the
 * coordinator.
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
import com.selrobex.drasator.pack.replication.util.TxTimeouts;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Base class for a {@link ClusterState}.
 */
public abstract class AbstractClusterState implements ClusterState {

    private final MultiNodeTransactionStatus mTxStatus;

    /**
     * Created empty per instance; getConfiguration returns this same object, so callers set
     * TX_TIMEOUTS and other options on it directly.
     */
    private final Options mConfiguration = Options.create();

    protected String mParticipant;

    public AbstractClusterState(MultiNodeTransactionStatus theTxStatus) {
        mTxStatus = theTxStatus;
    }

    protected MultiNodeTransactionStatus getMultiNodeTransactionStatus() {
        return mTxStatus;
    }

    private void assertParticipant() {
        Preconditions.checkState(mParticipant != null, "No participant associated with this state");
    }

    @Override
    public MultiNodeTransaction createTransaction(final String theDatabaseName, final UUID theTxId) throws Exception {

        assertParticipant();

        final List<RemoteDatabase> aDatabases = Lists.newArrayList();
        for (ClusterNode aNode : getActiveParticipants()) {
            try {
                aDatabases.add(aNode.openDatabase(theDatabaseName));
            }
            catch (Exception e) {
                // A node that cannot open the database is removed from the cluster state and left
                // out of the transaction, which then proceeds with the remaining nodes; with none
                // left the list is empty.
                remove(aNode.id());
            }
        }

        // The transaction shares this state's status object, and its timeouts are read and cast
        // from the configuration at creation time.
        return new DefaultMultiNodeTransaction(theTxId, aDatabases, mTxStatus, (TxTimeouts) mConfiguration.get(ClusterOptions.TX_TIMEOUTS));
    }

    @Override
    public List<ClusterNode> getActiveParticipants() throws Exception {
        final List<ClusterNode> aList = getParticipants();

        // Filters the list from getParticipants in place, so that list must support
        // Iterator.remove.
        final Iterator<ClusterNode> aIter = aList.iterator();
        while(aIter.hasNext()) {
            if(!isParticipantEnabled(aIter.next().id())) {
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
                // As in createTransaction, a node whose kernel cannot be reached is removed and
                // skipped.
                remove(aNode.id());
            }
        }

        return new DefaultAdminMultiNodeTransaction(aKernels);
    }

    @Override
    public TransactionStatusFactory getTransactionStatusFactory() {
        assertParticipant();

        // Each call builds a new factory bound to the joined participant ID and the shared status.
        return new MultiNodeTransactionStatusFactory(mParticipant, mTxStatus);
    }

    @Override
    public String getParticipantID() {
        return mParticipant;
    }

    @Override
    public boolean isCoordinator(final String theParticipantID) throws Exception {
        // A null argument throws NullPointerException here rather than returning false.
        return theParticipantID.equals(getCoordinator().id());
    }

    @Override
    public void join(final String theClusterNodeID) throws Exception {
        // Re-joining with the same ID is allowed: join("a") then join("a") succeeds, but join("b")
        // afterwards throws IllegalStateException.
        Preconditions.checkState(mParticipant == null || mParticipant.equals(theClusterNodeID), "Already joined the cluster with address %s", mParticipant);

        mParticipant = theClusterNodeID;
    }

    @Override
    public Options getConfiguration() {
        return mConfiguration;
    }
}
