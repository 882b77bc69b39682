/*
 * Replication transaction used on the node that took the cluster write lock for this transaction.
 * It behaves like its parent, except that closing it first releases the write lock held under the
 * transaction id and then runs the parent's close.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.pack.replication.tx.Replicate;
import com.selrobex.tx.api.logging.TxLog;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The replication transaction of the node holding the write lock; the lock is released when it is closed.
 */
final class ReplicationCoordinatorTransaction extends ReplicationTransaction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationCoordinatorTransaction.class);

    public ReplicationCoordinatorTransaction(ClusterMember myNode,Replicate.Replicator<PackConnection> theReplicator,
                                             String theDb, UUID theTx, Map<String, Exception> theReplicateFailures, TxLog theTxLog) {
        super(myNode, theReplicator, theDb, theTx, theReplicateFailures, theTxLog);
    }

    @Override
    public void close() {
        LOGGER.debug("Closing coordinator {} transaction {}", mNodeId, mTx);
        try{
            // A release failure is only logged, and the finally block still closes the base
            // transaction and the replicator.
            myNode.getOwningCluster().getDatabase().writeLock().release(mTx);
        }catch (Exception e){
            LOGGER.error("Failed to release transaction write lock", e);
        }finally {
            super.close();
        }
    }
}
