/*
 * Adapts a search index connection to the transaction framework. Statements passed to reindex, and
 * index data events fired on the joined transaction, are queued as changes on a per-transaction
 * SearchIndexResourceTransaction. That resource transaction is created and joined lazily, on first
 * use, to the manager's active transaction. Nothing is indexed while changes are queued: at
 * prepare they are either reindexed inside the transaction, handed to
 * ConnectableSearchIndex.maybeReindex, or replaced by a full reindex. When the resource
 * transaction closes, the connection drops it, so the next change joins a fresh one.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.ResourceTransactions;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.event.TransactionDataEvent;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Default implementation class for {@link ConnectableSearchConnection} interface
 * </p>
 */
public final class ConnectableSearchConnectionImpl implements ConnectableSearchConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchConnectionImpl.class);

    private final TransactionManager mTxMgr;
    private final SearchIndexConnection mSearchConn;
    /**
     * Set once by close and never reset; most public methods check it and fail with
     * IllegalStateException from Preconditions once it is true.
     */
    private boolean mClosed = false;
    private final ConnectableSearchIndex mConnectable;
    private final String mName;
    /**
     * Passed to every resource transaction; when true, prepare reindexes synchronously inside the
     * transaction instead of going through maybeReindex.
     */
    private final boolean mReindexInTx;
    /**
     * Resource transaction for the currently joined transaction; null until join creates one, and
     * set back to null by the close listener registered in join.
     */
    private SearchIndexResourceTransaction mResTx;
    private final IndexConnection mIdxConn;

    public ConnectableSearchConnectionImpl(String theName, ConnectableSearchIndex theConnectable, SearchIndexConnection theSearchConn, boolean theReindexInTx, IndexConnection theConn, TransactionManager theTxMgr) {
        mConnectable = theConnectable;
        mSearchConn = theSearchConn;
        mName = theName;
        mTxMgr = theTxMgr;
        mReindexInTx = theReindexInTx;
        mIdxConn = theConn;
    }

    @VisibleForTesting
    public ConnectableSearchConnectionImpl(SearchIndexConnection theSearchConn) {
        // Only the search connection is supplied; name, index, index connection and transaction
        // manager are null, and reindexing in the transaction is on.
        this(null, null, theSearchConn, true, null, null);
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        Preconditions.checkState(!mClosed, "Cannot use closed connection");
    
        // Asking for SearchIndexConnection or a subtype of it yields the wrapped search
        // connection; otherwise this object is returned if it is an instance of the type, else
        // absent, e.g. as(ConnectableSearchConnection.class) returns this.
        return SearchIndexConnection.class.isAssignableFrom(theType)
                ? Optional.<T>of((T) mSearchConn)
                : theType.isInstance(this) 
                     ? Optional.of((T) this) 
                     : Optional.<T>absent();
    }
    
    /**
     * WARNING: Use for test purposes only, never in production code.
     */
    @Override
    public SearchIndexValidState getIndexState() {
        return mConnectable.getSearchIndexState();
    }
    
    @Override
    public void reindex(StatementSource theStatementsToReindex) throws DrasatorException, HeuristicRollbackException, FatalException, IllegalTransactionStateException {
        Preconditions.checkState(!mClosed, "Connection must be open");

        // The statements are wrapped as an IndexChange.Add change in RDF format and only queued;
        // the index is not touched until the resource transaction prepares.
        transaction().reindex(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, theStatementsToReindex)));
    }

    @Override
    public void join(Transaction theTx) throws ResourceTransactionException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        try {
            Preconditions.checkState(isOpen(), "Cannot use a closed connection");

            // The search connection is begun before the resource transaction exists, so the
            // rollback in the catch block below covers a failure in any later step.
            mSearchConn.begin();

            // getId() returns bytes, so the byte[] constructor is chosen and the marker is not
            // prepended a second time.
            mResTx = new SearchIndexResourceTransaction(getId(), mSearchConn, mReindexInTx, mIdxConn, mConnectable);

            // Clearing the field on close makes the next transaction() call join whichever
            // transaction is then active.
            ResourceTransactions.listenFor(mResTx, ResourceTransactionCloseEvent.class, new Function<ResourceTransactionCloseEvent, Void>() {

                @Override
                public Void apply(ResourceTransactionCloseEvent theEvent) {
                    mResTx = null;
                    return null;
                }
            });

            // Index changes published as data events on the transaction are queued without going
            // through append, unlike those passed to reindex.
            Transactions.listenFor(theTx, TransactionDataEvent.class, new Function<TransactionDataEvent, Void>() {
                @Override
                public Void apply(TransactionDataEvent theEvent) {
                    mResTx.reindexNoPropagate(theEvent.getData());
                    return null;
                }
            });

            theTx.join(mResTx);

        } catch (SearchException e) {
            // don't let the transaction continue if we can't even make the changes
            try {
                // If the search connection cannot be rolled back either, the failure is escalated
                // to FatalException rather than reported as a failed start.
                mSearchConn.rollback();
            } catch (SearchException e1) {
                throw new FatalException("Failed to rollback search index transaction", e1);
            }
            throw new ResourceTransactionException("Failed to start search index transaction", e);
        }
    }

    @Override
    public RecoveryContext createRecoveryContext() {
        // Registers this connection under its id with the search index recovery and undo actions,
        // using the Ignore rollback-failure policy.
        return DefaultRecoveryContext.builder()
                                     .addResource(getId(), Suppliers.ofInstance((Object) this), new ConnectableSearchIndexRecoveryAction(), new ConnectableSearchIndexRecoveryUndoAction(), RollbackFailurePolicy.Ignore)
                                     .build();
    }

    @Override
    public byte[] getId() {
        // The id is the MARKER bytes followed by the UTF-8 bytes of the name, the same layout the
        // String constructor of the resource transaction builds.
        return Bytes.concat(MARKER, mName.getBytes(Charsets.UTF_8));
    }

    SearchIndexResourceTransaction transaction() throws DrasatorException, FatalException, HeuristicRollbackException, IllegalTransactionStateException {
        // Joins lazily on first use. This needs an active transaction from the manager; otherwise
        // it fails with an UnknownTransactionException wrapped in a DrasatorException.
        if (mResTx == null) {
            // Both a missing transaction and one in any state other than Active are rejected.
            Transaction tx = mTxMgr.getTransaction();
            if (tx == null || tx.getState() != TxState.Active) {
                throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
            }
            try {
                join(tx);
            } catch (ResourceTransactionException e) {
                // join's ResourceTransactionException is wrapped so callers only see the
                // exceptions this method declares.
                throw new DrasatorException(e);
            }
        }
        return mResTx;
    }

    @Override
    public Searchable searchDocuments() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        return mSearchConn.searchable();
    }

    @Override
    public Options getConnectionProperties() {
        Preconditions.checkState(isOpen(), "Cannot use closed connection");
        // Reports a single option: search is enabled for this connection.
        return Options.of(DatabaseConnectionOptions.SEARCH_ENABLED, true);
    }

    @Override
    public void close() {
        if (!mClosed) {
            // The flag is set before closing, so the connection counts as closed even if closing
            // the search connection fails; that failure is logged, not thrown.
            mClosed = true;
            try {
                mSearchConn.close();
            } catch (SearchException e) {
                LOGGER.error("There was an error closing the connection to the search index", e);
            }
        }
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public boolean supportsCaching() {
        Preconditions.checkState(isOpen(), "Cannot use closed connection");
        return true;
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Preconditions.checkState(isOpen(), "Cannot use closed connection");
        // The pipeline is only checked for null; this connection adds nothing to it.
        Preconditions.checkNotNull(theOptimizationPipeline);
    }

    /**
     * Collects index changes for one transaction and applies them at prepare; commit and rollback
     * are delegated to the search connection.
     */
    static final class SearchIndexResourceTransaction extends BaseResourceTransaction {

        private final SearchIndexConnection mConnection;

        private final boolean mReindexInTx;

        /**
         * Changes queued for the next reindex; a ClearAll empties it instead of being added to it.
         */
        private List<com.selrobex.common.base.Change> mDataToReindex = Lists.newArrayList();


        private final ConnectableSearchIndex mConnectable;

        /**
         * Set by a ClearAll change and passed to the reindex call so the index is cleared before
         * the queued changes are applied.
         */
        private boolean mClearFirst = false;

        /**
         * Captured at the start of prepare; stays null if prepare never ran, in which case
         * rollback leaves the index state alone.
         */
        private SearchIndexValidState mPrevState = null;


        private final IndexConnection mIdxConn;

        /**
         * When set, prepare ignores the queued changes and triggers a full reindex instead.
         */
        private boolean mRequiresFullReindex = false;

        @VisibleForTesting
        SearchIndexResourceTransaction(String theId, SearchIndexConnection theConnection, boolean theReindexInTx, IndexConnection theConn, ConnectableSearchIndex theConnectable) {
            // Prepends MARKER to the UTF-8 bytes of the id before delegating.
            this(Bytes.concat(ConnectableSearchConnection.MARKER, theId.getBytes(Charsets.UTF_8)), theConnection, theReindexInTx, theConn, theConnectable);
        }

        SearchIndexResourceTransaction(byte[] theId, SearchIndexConnection theConnection, boolean theReindexInTx, IndexConnection theConn, ConnectableSearchIndex theConnectable) {
            super(theId, true);
            mConnection = theConnection;
            mReindexInTx = theReindexInTx;
            mConnectable = theConnectable;
            mIdxConn = theConn;
        }

        /**
         * Only Change data whose type is an IndexChange is accepted; other data, and a change
         * already queued, are ignored.
         */
        public void reindex(TransactionData theData) {
            if (theData.getData() instanceof com.selrobex.common.base.Change &&
                ((com.selrobex.common.base.Change) theData.getData()).getChangeType() instanceof IndexChange &&
                !mDataToReindex.contains(theData.getData())) {

                // Recorded via append, whereas reindexNoPropagate adds the data to getChanges()
                // directly.
                append(theData);
                com.selrobex.common.base.Change aChange = (com.selrobex.common.base.Change) theData.getData();

                // Example: queuing Add A, Add B, ClearAll, Add C leaves the list as [C] with
                // mClearFirst true, so the index is cleared and only C is applied.
                if (aChange.getChangeType() == IndexChange.ClearAll) {
                    mClearFirst = true;
                    mDataToReindex.clear();
                }
                else {
                    mDataToReindex.add(aChange);
                }
            }
        }

        /**
         * Same filtering and ClearAll handling as reindex; only the way the data is recorded
         * differs.
         */
        private void reindexNoPropagate(TransactionData theData) {
            if (theData.getData() instanceof com.selrobex.common.base.Change &&
                    ((com.selrobex.common.base.Change) theData.getData()).getChangeType() instanceof IndexChange &&
                    !mDataToReindex.contains(theData.getData())) {

                getChanges().add(theData);
                com.selrobex.common.base.Change aChange = (com.selrobex.common.base.Change) theData.getData();

                if (aChange.getChangeType() == IndexChange.ClearAll) {
                    mClearFirst = true;
                    mDataToReindex.clear();
                }
                else {
                    mDataToReindex.add(aChange);
                }
            }
        }

        /**
         * Indicate that this resource will undergo a full reindex, which is done outside of the current transaction.
         */
        void fullReindex() {
            mRequiresFullReindex = true;
        }

        @Override
        protected void commit() throws ResourceTransactionException {
            try {
                // Commit exceptions are wrapped so the transaction framework sees a
                // ResourceTransactionException.
                mConnection.commit();
            } catch (SearchException e) {
                throw new ResourceTransactionException("There was an error committing changes to the search index", e);
            }
        }

        /**
         * Semaphore returned by maybeReindex and held by this transaction after prepare; null when
         * none was returned or acquiring it was interrupted.
         */
        private Semaphore mBarrier;

        @Override
        protected PrepareResult prepare() throws ResourceTransactionException {
            try {
                // Read before any state change below so rollback can restore exactly this state.
                mPrevState = mConnectable.getSearchIndexState();
                
                // A requested full reindex takes precedence over both the synchronous and the
                // asynchronous paths.
                if (mRequiresFullReindex) {

                    mConnectable.changeSearchIndexState(SearchIndexStateEvent.SCHEDULE);
                    mConnectable.reindex();
                }
                else if (mReindexInTx) {

                    // mark the search index as scheduled for reindexing before doing the work
                    mConnectable.changeSearchIndexState(SearchIndexStateEvent.SCHEDULE);

                    // we are setup to execute this in the current transaction
                    mConnectable.reindex(mIdxConn, mConnection, mDataToReindex, mClearFirst);
                    // The state moves to EXECUTE only after the synchronous reindex returns; an
                    // exception leaves it at SCHEDULE for rollback to restore.
                    mConnectable.changeSearchIndexState(SearchIndexStateEvent.EXECUTE);
                }
                else {
                    // otherwise hand the reindex off to run asynchronously
                    mBarrier = mConnectable.maybeReindex(mClearFirst, mDataToReindex);
                    // maybeReindex may return null, in which case no permit is taken and close has
                    // nothing to release.
                    if (mBarrier != null) {
                        try {
                            // hold the barrier so the asynchronous job waits until this transaction is closed
                            mBarrier.acquire();
                        } catch (InterruptedException e) {
                            // Cleared so close does not release a permit this transaction never
                            // got; the interrupt flag is restored and a full reindex scheduled in
                            // place of the asynchronous work.
                            mBarrier = null;
                            Thread.currentThread().interrupt();
                            mConnectable.scheduleFullSearchReindex();
                        }
                    }
                }
                // The search connection is prepared on every path, after the reindex work has been
                // started or done.
                mConnection.prepare();
            } catch (SearchException e) {
                throw new ResourceTransactionException("There was an error preparing the search index for commit", e);
            } catch (IOException e) {
                throw new ResourceTransactionException("There was an error removing data from the search index", e);
            } catch (IndexingException e) {
                throw new ResourceTransactionException("There was an error while indexing the new data", e);
            }

            // Success is reported only when no exception was raised; every failure above surfaces
            // as a ResourceTransactionException instead.
            return PrepareResult.success();
        }

        @Override
        protected void rollback() throws ResourceTransactionException {
            try {
                // restore the state the search index had before prepare changed it
                if (mPrevState != null) {
                    mConnectable.setSearchIndexState(mPrevState);
                }

                // Runs even when no previous state was captured, so a rollback before prepare
                // still undoes the search connection's changes.
                mConnection.rollback();
            } catch (SearchException e) {
                throw new ResourceTransactionException("There was an error while rolling back changes to the search index", e);
            }
        }

        @Override
        public void close() {
            super.close();
            // Releasing the permit taken in prepare happens whether the transaction committed or
            // not.
            if (mBarrier != null) {
                mBarrier.release();
            }

            // roll back any changes left over from a transaction that did not complete
            if (!isDone()) {
                try {
                    // A transaction the base class does not report as done is rolled back here; if
                    // that fails, the index contents are uncertain, so a full reindex is scheduled
                    // instead of throwing.
                    mConnection.rollback();
                } catch (SearchException e) {
                    LOGGER.warn("Transaction was closed without completion and Waldo failed to rollback.  The contents " +
                                "of the search index are currently in-doubt.  A reindex will be scheduled to correct " +
                                "the state of the index.",
                                e);
                    mConnectable.scheduleFullSearchReindex();
                }
            }
        }
    }
}
