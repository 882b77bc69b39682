/*
 * Wraps a search index connection so that it can take part in a larger transaction and add query
 * optimizations. join must come first: it begins a search transaction and creates a
 * SearchIndexResourceTransaction, which reindex and apply then feed with RDF statement changes.
 * Those changes are only queued. When the outer transaction prepares, they are either indexed from
 * the index connection into the search connection or the owning index is marked dirty, depending
 * on SEARCH_REINDEX_IN_TX. The resource transaction's commit and rollback go to the search
 * connection, and a failed commit also marks the index dirty.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.search.waldo.WaldoPlanCacheCondition;
import com.selrobex.drasator.search.waldo.WaldoPushSelectiveOptimizer;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.SearchIndexOptions;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.search.Searchable;
import com.selrobex.drasator.search.waldo.SearchIndexChangeList;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection wrapper that implements search operations as well. Provides implementation support
 * for optimizations on search data.
 */
public final class ConnectableSearchConnectionImpl implements ConnectableSearchConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchConnectionImpl.class);

    private final SearchIndexConnection mSearchConn;
    /**
     * Set once by close. Every public method except close, isOpen, apply and
     * getTrackedIndexChanges checks it first.
     */
    private       boolean               mClosed = false;
    private final ConnectableSearchIndex mConnectable;
    private final String mName;
    /**
     * Resource transaction of the most recent join. It is null until the first join and is
     * replaced by each later one.
     */
    private SearchIndexResourceTransaction mResTx;
    private final IndexConnection mIdxConn;
    private final Options mOptions;

    /**
     * Create a new connection wrapping the given delegate
     *
     * @param theSearchConn the search index used to create connections
     */
    public ConnectableSearchConnectionImpl(final ConnectableSearchIndex theConnectable, final SearchIndexConnection theSearchConn, final Options theOptions, final IndexConnection theConn) {
        mOptions = theOptions;
        mConnectable = theConnectable;
        mSearchConn = theSearchConn;
        mName = theOptions.get(SearchIndexOptions.NAME);
        mIdxConn = theConn;
    }

    @VisibleForTesting
    public ConnectableSearchConnectionImpl(final SearchIndexConnection theSearchConn) {
        // Test-only: there is no owning index and no index connection, and the options are empty.
        this(null, theSearchConn, Options.empty(), null);
    }

    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        Preconditions.checkState(!mClosed, "Cannot use closed connection");

        // The wrapped connection is returned for SearchIndexConnection or any subtype of it.
        // Otherwise this object is returned if it is an instance of theType. For example,
        // as(SearchIndexConnection.class) yields mSearchConn,
        // as(ConnectableSearchConnection.class) yields this, and as(String.class) is empty.
        return SearchIndexConnection.class.isAssignableFrom(theType) ? Optional.of((T) mSearchConn) :
               theType.isInstance(this) ? Optional.of((T) this) :
               Optional.empty();
    }

    @Override
    public void reindex(StatementSource theStatementsToReindex) throws DrasatorException {
        Preconditions.checkState(!mClosed, "Connection must be open");

        // Queues the statements as an Add change. Nothing reaches the search index until the
        // transaction prepares, and calling this before join throws UnknownTransactionException.
        transaction().applyChange(TransactionData.<Change<IndexChange, StatementSource>, TxFormats.RDF>create(TxFormats.RDF.Format, Change.of(IndexChange.Add, theStatementsToReindex)));
    }

    @Override
    public void join(final Transaction theTx) throws ResourceTransactionException, IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        try {
            Preconditions.checkState(isOpen(), "Cannot use a closed connection");

            // The search connection's transaction is begun before the resource transaction exists.
            // So the connection is already in a transaction when the outer transaction later
            // prepares, commits or rolls back through it.
            mSearchConn.begin();
            // Reindex-in-transaction is read from the owning index's options, not from this
            // connection's options.
            mResTx = new SearchIndexResourceTransaction(mSearchConn, mConnectable.getOptions().is(SearchOptions.SEARCH_REINDEX_IN_TX), mIdxConn, mConnectable);

            theTx.join(mResTx);
        }
        catch (SearchException e) {
            // A SearchException during join is undone here. If even this rollback fails, the
            // connection's state is unknown, so a FatalException is thrown in place of the
            // ResourceTransactionException.
            try {
                mSearchConn.rollback();
            }
            catch (SearchException e1) {
                throw new FatalException("Failed to rollback search index transaction", e1);
            }

            throw new ResourceTransactionException("Failed to start search index transaction", e);
        }
    }

    SearchIndexResourceTransaction transaction() throws UnknownTransactionException {
        // Changes are refused both before the first join and after the joined transaction has
        // finished, until a new join replaces mResTx.
        if (mResTx == null || mResTx.isDone()) {
            throw new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first");
        }

        return mResTx;
    }

    @Override
    public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws UnknownTransactionException {
        transaction().applyChange(theData);
    }

    @Override
    public Searchable searchDocuments() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        return mSearchConn.searchable(mOptions);
    }

    @Override
    public Options getConnectionProperties() {
        Preconditions.checkState(isOpen(), "Cannot use closed connection");

        // Advertises only the SEARCHABLE option, set to true whatever its default value is.
        return Options.<Boolean, Option<Boolean>>of(Option.create(SearchOptions.SEARCHABLE.getName(), SearchOptions.SEARCHABLE.getDefaultValue()), true);
    }

    @Override
    public void close() {
        // mClosed is set before the delegate is closed. So a second call does nothing, and a close
        // failure is logged instead of thrown while the wrapper still counts as closed.
        if (!mClosed) {
            mClosed = true;

            try {
                mSearchConn.close();
            }
            catch (SearchException e) {
                LOGGER.error("There was an error closing the connection to the search index", e);
            }
        }
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public Set<String> getQueryRewritings() {
        Preconditions.checkState(isOpen(), "Cannot use closed connection");

        return ImmutableSet.of();
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Preconditions.checkState(isOpen(), "Cannot use closed connection");

        Preconditions.checkNotNull(theOptimizationPipeline);

        // After the services are translated: the cached plan is reused only for like search terms.
        theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization).addLast(new WaldoPlanCacheCondition());
        // On the scopes, before their joins are ordered.
        theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization).addFirst(new WaldoPushSelectiveOptimizer());
    }

    @Override
    public Set<IndexChange> getTrackedIndexChanges() {
        return EnumSet.of(IndexChange.Add, IndexChange.Remove, IndexChange.ClearContext);
    }

    /**
     * Holds the state of one transaction: it keeps the queued changes and drives the search
     * connection through prepare, commit and rollback on behalf of the outer transaction.
     */
    static final class SearchIndexResourceTransaction extends BaseResourceTransaction {

        private final SearchIndexConnection mConnection;
        private final boolean mReindexInTx;

        private final SearchIndexChangeList mDataToReindex = new SearchIndexChangeList();
        private final ConnectableSearchIndex mConnectable;

        private final IndexConnection mIdxConn;

        SearchIndexResourceTransaction(final SearchIndexConnection theConnection, final boolean theReindexInTx, final IndexConnection theConn, final ConnectableSearchIndex theConnectable) {
            super(META_TRANSACTION);

            mConnection = theConnection;
            mReindexInTx = theReindexInTx;
            mConnectable = theConnectable;
            mIdxConn = theConn;
        }

        public void applyChange(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) {
            Change<IndexChange, StatementSource> aChange = theData.getData();

            // Changes are only collected here; prepare decides whether they get indexed.
            mDataToReindex.add(aChange);
        }

        @Override
        protected void commit() throws ResourceTransactionException {
            try {
                mConnection.commit();
            }
            catch (SearchException e) {
                // Marks the owning index dirty before rethrowing, so a failed commit is recorded
                // on the index as well as reported to the caller.
                mConnectable.markDirty();

                throw new ResourceTransactionException("There was an error committing changes to the search index", e);
            }
        }

        @Override
        protected PrepareResult prepare() throws ResourceTransactionException {
            // True only when reindexing in the transaction and the index connection was not
            // already in one. The finally block uses it to end just the transaction this method
            // began, leaving a caller's transaction open.
            boolean aStartTxManually = false;

            try {
                if (mReindexInTx) {
                    // figure out whether we started a transaction on the index or not
                    aStartTxManually = !mIdxConn.isInTransaction();
                    if (aStartTxManually) {
                        mIdxConn.begin();
                    }
                    mConnectable.indexChanges(mIdxConn, mConnection, mDataToReindex);
                }
                else {
                    // Without in-transaction reindexing the queued changes are not indexed here;
                    // the owning index is marked dirty instead.
                    mConnectable.markDirty();
                }
                // Any exception from indexing or from this call is wrapped in a
                // ResourceTransactionException.
                mConnection.prepare();
                return PrepareResult.success();
            }
            catch (Exception e) {
                throw new ResourceTransactionException("There was an error preparing the search index for commit", e);
            }
            finally {
                if (aStartTxManually) {
                    IndexUtils.rollbackAndRethrow(mIdxConn);
                }
            }
        }

        @Override
        protected void rollback() throws ResourceTransactionException {
            try {
                mConnection.rollback();
            }
            catch (SearchException e) {
                throw new ResourceTransactionException("There was an error while rolling back changes to the search index", e);
            }
        }

        @Override
        public void close() {
            super.close();

            // After the base close, a transaction that never reached a done state has its search
            // changes rolled back. A failure there is only logged, so close does not throw.
            if (!isDone()) {
                try {
                    mConnection.rollback();
                }
                catch (SearchException e) {
                    LOGGER.warn("There was an error while rolling back changes to the search index", e);
                }
            }
        }
    }
}
