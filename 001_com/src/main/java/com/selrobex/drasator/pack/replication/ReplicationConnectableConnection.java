/*
 * Hooks one database connection into cluster replication. When the underlying transaction calls
 * join, it builds a Replicator aimed at the same-named database on the members and attaches a
 * ReplicationTransaction, or a ReplicationCoordinatorTransaction if setWriteLockAcquired(true) was
 * called beforehand. apply then forwards each batch of changes to that transaction. The cluster
 * write lock is shared with the coordinator: a failed join releases it here, and a successful one
 * leaves release to the coordinator's close. Query rewriting, optimization and connection
 * properties contribute nothing.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.curator.framework.locks.InterProcessTxLock;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.pack.replication.tx.Replicate;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagateIfInstanceOf;

/**
 * Listens on transactions and do replication for each one using a {@link ReplicationTransaction}.
 */
final class ReplicationConnectableConnection implements ConnectableConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.selrobex.drasator.pack.replication.Replication");

    public static final Option<Boolean> WRITE_LOCK = Option.create("replication.write.lock", false);

    private final Pack mPack;

    /**
     * Starts open and is only cleared by close; getQueryRewritings, optimize,
     * getConnectionProperties and join check it and throw IllegalStateException once it is false.
     */
    private boolean mOpen = true;

    private final ConnectableMetadata mMetadata;

    /**
     * The replication transaction
     */
    private ReplicationTransaction mReplicationTx;

    /**
     * If the transaction has a write lock.
     */
    private boolean mWriteLockAcquired = false;

    private final TxLog mTxLog;

    public ReplicationConnectableConnection(Pack thePack, ConnectableMetadata theMetadata, TxLog theTxLog) {
        mPack = thePack;
        mMetadata = theMetadata;
        // A null log fails construction at once, so a cluster without transaction logging cannot
        // open this connection.
        mTxLog = checkNotNull(theTxLog, "Transaction log needs to be enabled in the cluster");
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        return theType.isInstance(this) ? Optional.of(theType.cast(this)) : Optional.empty();
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void close() throws Exception {
        LOGGER.debug("Closing replication transaction");
        // Only the flag changes; the current replication transaction is not closed here and stays
        // reachable through getTx.
        if (mOpen) {
            mOpen = false;
        }
    }

    @Override
    public Set<String> getQueryRewritings() {
        checkState(isOpen(), "Cannot use a closed connection");

        return ImmutableSet.of();
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        checkState(isOpen(), "Cannot use a closed connection");

        checkNotNull(theOptimizationPipeline);
    }

    @Override
    public Options getConnectionProperties() {
        checkState(isOpen(), "Cannot use a closed connection");

        return Options.empty();
    }

    ReplicationTransaction getTx() {
        return mReplicationTx;
    }

    @Override
    public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
        // Until a join has created a replication transaction, for example while the cluster is
        // disabled, incoming data is ignored here.
        if (mReplicationTx != null) {
            mReplicationTx.replicate(theData);
        }
    }

    @Override
    public Set<IndexChange> getTrackedIndexChanges() {
        return EnumSet.of(IndexChange.Add, IndexChange.Remove);
    }

    /**
     * Marks that the transaction already holds the write lock, so the next join creates a coordinator transaction.
     */
    public void setWriteLockAcquired(boolean value) {
        mWriteLockAcquired = value;
    }

    @Override
    public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException,
                                                              ResourceTransactionException {
        // With clustering off, no replication transaction is created and the write-lock flag keeps
        // whatever value was set.
        if (!mPack.isEnabled()) {
            LOGGER.debug("Cluster disabled ");
            return;
        }

        ClusterMember myNode = mPack.getMyMembership();
        // The lock handle is taken before the try so that the failure handler below can release
        // it.
        InterProcessTxLock writeLock = myNode.getOwningCluster().getDatabase().writeLock();
        try {
            checkState(isOpen(), "Cannot use a closed connection");
            checkNotNull(theTransaction);

            String aDatabaseName = mMetadata.get(DatabaseOptions.NAME);
            Map<String, Exception> aReplicateFailures = Maps.newHashMap();
            // A fresh replicator per join resolves, for each member, that member's connection to
            // this database name, built with localOnly(false); it is closed together with the
            // replication transaction.
            Replicate.Replicator<PackConnection> aReplicator = Replicate.<PackConnection>from(myNode)
                                                              .endpoint(node -> node.getConnection(aDatabaseName))
                                                              .localOnly(false)
                                                              .build();
            // The flag is cleared as it is consumed, so only the first join after
            // setWriteLockAcquired(true) creates a coordinator, which then takes over releasing
            // the lock.
            if (mWriteLockAcquired) {
                LOGGER.debug("Joining current transaction {}", myNode.getId());
                mWriteLockAcquired = false;
                mReplicationTx = new ReplicationCoordinatorTransaction(myNode, aReplicator, aDatabaseName, theTransaction.getId(), aReplicateFailures, mTxLog);
            } else {
                mReplicationTx = new ReplicationTransaction(myNode, aReplicator, aDatabaseName, theTransaction.getId(), aReplicateFailures, mTxLog);
            }
            // If the transaction refuses the resource, the new replication transaction is closed
            // at once; for a coordinator this also releases the write lock before the handler
            // below checks it.
            try {
                theTransaction.join(mReplicationTx);
            } catch (Exception e) {
                mReplicationTx.close();
                throw e;
            }
        } catch (Exception e) {
            // Releases the lock only if this transaction id still holds it, which covers failures
            // that happen before a coordinator exists; a release error is attached to the original
            // exception as suppressed.
            try{
                if(writeLock.isAcquired(theTransaction.getId())){
                    writeLock.release(theTransaction.getId());
                }
            }catch (Exception theE){
                LOGGER.error("Failed to release transaction write lock", e);
                e.addSuppressed(theE);
            }
            LOGGER.warn("Cannot join transaction", e);
            // The four declared transaction exceptions propagate unchanged. Anything else is
            // wrapped in DrasatorException.
            propagateIfInstanceOf(e, FatalException.class);
            propagateIfInstanceOf(e, HeuristicRollbackException.class);
            propagateIfInstanceOf(e, IllegalTransactionStateException.class);
            propagateIfInstanceOf(e, ResourceTransactionException.class);
            throw new DrasatorException(e);
        }
    }

}
