/*
 * Coordinator-side resource that mirrors a local transaction onto the other pack nodes through a
 * MultiNodeTransaction. The constructor takes the cluster write lock and creates the multi-node
 * transaction. It then registers two listeners on the local transaction: data events are
 * replicated to all nodes, and the close event ends the multi-node transaction. Callers must call
 * begin before joining this resource to the local transaction. Prepare fails if any replication
 * failed. Commit and rollback remove from the cluster each failing node whose state is not rolled
 * back, and close releases the write lock at most once.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.TransactionCloseEvent;
import com.selrobex.tx.api.event.TransactionDataEvent;
import com.google.common.base.Function;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Represents a single "Replication" transaction.</p>
 */
final class ReplicationCoordinatorTransaction extends BaseResourceTransaction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationCoordinatorTransaction.class);

    /**
     * This node's participant ID, used only in log messages.
     */
    private final String aNodeId;

	private final ClusterState mClusterState;

    private final MultiNodeTransaction mMultiTx;

    /**
     * Volatile so that a failure flagged by the data listener is visible to prepare even when they
     * run on different threads.
     */
    private volatile boolean mReplicateError = false;

    /**
     * True only while this object holds the write lock; both close and the constructor's failure
     * path clear it before releasing the lock.
     */
    private boolean mUnlock = false;

    public ReplicationCoordinatorTransaction(final Transaction theTransaction, final String theDatabaseName, final Pack thePack) throws Exception {
        super("replication".getBytes(), false);

	    mClusterState = thePack.getClusterState();
	    aNodeId = mClusterState.getParticipantID();

        try {
            LOGGER.debug("Attempting to grab transaction write lock");
            // Waits up to the pack's write-lock timeout in milliseconds. A false result means the
            // lock was not taken, and the constructor throws without setting mUnlock.
            if (!mClusterState.writeLock().acquire(thePack.getWriteLockTimeout(), TimeUnit.MILLISECONDS)) {
                throw new DrasatorException("Unable to acquire the transaction lock to begin transaction.");
            }

            // don't leak the lock
            mUnlock = true;
        } catch (Exception e) {
            LOGGER.error("There was a failure in acquiring the write lock for the transaction {}",
                    theTransaction.getId(), e);
            throw e;
        }
        LOGGER.debug("Successfully obtained lock, proceeding with transaction creation");

	    try {
	        // If creating the multi-node transaction fails, the constructor releases the lock
	        // itself, because the caller never receives an object it could close.
	        mMultiTx = mClusterState.createTransaction(theDatabaseName, theTransaction.getId());
	    } catch (Exception e) {
	        mUnlock = false;
	        mClusterState.writeLock().release();
	        throw e;
	    }

        final UUID aTxId = mMultiTx.id();

        // This listener will actually send the data to all of the nodes
        Transactions.listenFor(theTransaction, TransactionDataEvent.class, new Function<TransactionDataEvent, Void>() {
                    @Override
                    public Void apply(final TransactionDataEvent input) {
                        MultiNodeExecutionResult<RemoteDatabase, ?> aResult = null;

                        try {
                            // we replicate it to all of our nodes
                            aResult = mMultiTx.replicate(input.getData());
                            if (!aResult.isSuccess()) {
                                LOGGER.warn("Error replicating data for transaction {} to nodes {}", aTxId, aResult.getFailures().keySet());
                                for (Map.Entry<RemoteDatabase, Exception> aFailure : aResult.getFailures().entrySet()) {
                                    RemoteDatabase aFailedDB = aFailure.getKey();
										LOGGER.warn(String.format("Coordinator %s: Failed to replicate data to node %s for tx %s", aNodeId, aFailedDB.getNode(), mMultiTx.id()), aFailure.getValue());
                                }
                                mReplicateError = true;
                            }
                        } catch (DrasatorException e) {
                            LOGGER.warn("Error in replicating data", e);
                            mReplicateError = true;
                        }
                        return null;
                    }
                }
        );

        // Listen for when the transaction closes and end the multi node transaction
        Transactions.listenFor(theTransaction, TransactionCloseEvent.class, new Function<TransactionCloseEvent, Void>() {
            @Override
            public Void apply(final TransactionCloseEvent theEvent) {
                try {
                    // This runs on close whether the transaction committed or rolled back.
                    mMultiTx.endTransaction();
                } catch (Exception e) {
                    // ignored, the transaction is closing
                }
                return null;
            }
        });
    }

	@Override
	public void close() {
		// A failure to release the lock is only logged, and super.close runs in every case.
		try {
			if (mUnlock) {
				mUnlock = false;
				mClusterState.writeLock().release();
			}
		} catch (Exception e) {
			LOGGER.error("Failed to release transaction write lock", e);
		} finally {
			super.close();
		}
	}

    void begin() throws Exception {
        // Begin is sent to every node. On any failure, each failing node is logged and the result
        // is passed to assertSuccess.
        MultiNodeExecutionResult<RemoteDatabase, ?> aResult = mMultiTx.begin();
        if (!aResult.isSuccess()) {
            String aMsg = String.format("Coordinator %s: Cancelling begin for tx %s after failures", aNodeId, mMultiTx.id());
				LOGGER.warn(aMsg);
            for (Map.Entry<RemoteDatabase, Exception> aFailure : aResult.getFailures().entrySet()) {
	            RemoteDatabase aFailedDB = aFailure.getKey();
					LOGGER.warn(String.format("Coordinator %s: Node %s failed to begin tx %s", aNodeId, aFailedDB.getNode(), mMultiTx.id()), aFailure.getValue());
            }
            aResult.assertSuccess();
        }
    }

    @Override
    protected PrepareResult prepare() throws ResourceTransactionException {
        // A node missed data during replication, so prepare fails without asking the nodes to
        // prepare.
        if (mReplicateError) {
            final String aMsg = String.format("Coordinator %s: Cancelling tx %s due to data replication errors", aNodeId, mMultiTx.id());
	        LOGGER.warn(aMsg);
            return PrepareResult.failure(aMsg);
        }

        try {
            // Every node must prepare successfully. Node failures and DrasatorException both
            // produce a failed PrepareResult instead of an exception.
            MultiNodeExecutionResult<RemoteDatabase, ?> aPrepareResult = mMultiTx.prepare();
            if (aPrepareResult.isSuccess()) {
                return PrepareResult.success();
            }

            final String aMsg = String.format("Coordinator %s: Cancelling prepare for tx %s after failures", aNodeId, mMultiTx.id());
	        LOGGER.warn(aMsg);
            for (Map.Entry<RemoteDatabase, Exception> aFailure : aPrepareResult.getFailures().entrySet()) {
	            RemoteDatabase aFailedDB = aFailure.getKey();
					LOGGER.warn(String.format("Coordinator %s: Node %s failed to prepare tx %s for commit", aNodeId, aFailedDB.getNode(), mMultiTx.id()), aFailure.getValue());
            }
            return PrepareResult.failure(aMsg);
        } catch (DrasatorException e) {
            final String aMsg = String.format("Coordinator %s: Cancelling prepare for tx %s after exception", aNodeId, mMultiTx.id());
	        LOGGER.warn(aMsg, e);
            return PrepareResult.failure(aMsg);
        }
    }

    @Override
    protected void commit() throws ResourceTransactionException {
        LOGGER.warn("Coordinator {}: Committing tx {}", aNodeId, mMultiTx.id());
        try {
            // A node's commit failure does not fail the commit. Each failing node whose state is
            // not Rolledback is removed from the cluster. Only a failed removal throws, and if
            // several removals fail, the exception from the last one is thrown.
            MultiNodeExecutionResult<RemoteDatabase, ?> aPrepareResult = mMultiTx.commit();
            if (!aPrepareResult.isSuccess()) {
                ResourceTransactionException aException = null;
                for (Map.Entry<RemoteDatabase, Exception> aFailure : aPrepareResult.getFailures().entrySet()) {
	                RemoteDatabase aFailedDB = aFailure.getKey();
                    // getState yields Unknown when the lookup fails, so such a node is removed as
                    // well.
                    if (getState(aFailedDB.getNode()) != TxState.Rolledback) {
						    LOGGER.warn(String.format("Coordinator %s: Disabling %s for failing to commit tx %s", aNodeId, aFailedDB.getNode(), mMultiTx.id()), aFailure.getValue());
                        try {
                            mClusterState.remove(aFailedDB.getNode());
                        } catch (Exception e) {
                            aException = new ResourceTransactionException("Failed to set a node offline", e);
                        }
                    }
                }

                if (aException != null) {
                    throw aException;
                }
            }
        } catch (DrasatorException e) {
            final String aMsg = String.format("Coordinator %s: Aborting tx %s after exception", aNodeId, mMultiTx.id());
	        LOGGER.warn(aMsg, e);
            throw new ResourceTransactionException(aMsg);
        }
    }

    @Override
    protected void rollback() throws ResourceTransactionException {
        LOGGER.warn("Coordinator {}: Rolling back tx {}", aNodeId, mMultiTx.id() );
        try {
            // Rollback uses the same policy as commit: failing nodes that are not rolled back are
            // removed, and only a failed removal throws.
            MultiNodeExecutionResult<RemoteDatabase, ?> aRollbackResult = mMultiTx.rollback();
            ResourceTransactionException aException = null;
            for (Map.Entry<RemoteDatabase, Exception> aFailure : aRollbackResult.getFailures().entrySet()) {
	            RemoteDatabase aFailedDB = aFailure.getKey();
                if (getState(aFailedDB.getNode()) != TxState.Rolledback) {
			        LOGGER.warn(String.format("Coordinator %s: Disabling %s for failing to rollback tx %s", aNodeId, aFailedDB.getNode(), mMultiTx.id()), aFailure.getValue());

                    try {
                        mClusterState.remove(aFailedDB.getNode());
                    } catch (Exception e) {
                        aException = new ResourceTransactionException("Failed to set a node offline", e);
                    }
                }
            }

            if (aException != null) {
                throw aException;
            }
        } catch (DrasatorException e) {
            // The DrasatorException is rethrown with its message only, without the cause.
            throw new ResourceTransactionException(e.getMessage());
        }
    }

    private TxState getState(String theParticipant) {
        try {
            // Lookup errors print a stack trace and map to Unknown, which commit and rollback
            // treat as not rolled back.
            return mMultiTx.getState(theParticipant);
        }
        catch(Exception e) {
            e.printStackTrace();
            return TxState.Unknown;
        }
    }
}
