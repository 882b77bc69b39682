package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection that maintains the literal index on the contents of the triplestore, collecting the literals added in a transaction
 * and applying them to the index at commit.
 *
 */
public class ConnectableLiteralIndexConnection implements ConnectableConnection {

    private static Logger LOGGER = LoggerFactory.getLogger(ConnectableLiteralIndexConnection.class);

    private final ConnectableLiteralIndex<?> mIndex;

    /**
     * Represents the state of transaction's index, determines how it'll be applied to the main index in
     * {@link ConnectableLiteralIndex#indexChanges(List, ConnectableLiteralIndexConnection.State)}
     * The states represent various sequences of changes that can be merged together at the end.
     */
    enum State {
        /**
         * Add a sequence of literals to the current index and merge the changes with the main.
         */
        ADD,

        /**
         * Received statements were deleted. The transaction uses the main index while active and will update the main index at commit.
         * All changes are added to a temporary differential index.
         */
        STALE,

        /**
         * Received statements to be added to an already cleared index.
         */
        CLEAR_ADD,

        /**
         * Same as {@link #CLEAR_ADD}, but statements were also deleted after the clear.
         */
        CLEAR_ADD_STALE,

        /**
         * Index is dirty, no updates to the literal index are made.
         */
        DIRTY,

        /**
         * The connection is closed, no more state transitions happen here.
         */
        CLOSED
    }

    /**
     * A list of literal entries to add to the index.
     */
    private final List<LiteralEntry> mAdded = Lists.newArrayList();

    /**
     * Determines how the index should be updated with the added changes.
     */
    private State mState = State.ADD;

    ConnectableLiteralIndexConnection(final ConnectableLiteralIndex<?> theIndex) {
        mIndex = theIndex;
    }

    private void assertOpen() {
        Preconditions.checkState(isOpen(), "The connection is closed");
    }

    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        assertOpen();
        return theType.isInstance(this) ? Optional.of((T) this) : Optional.<T>empty();
    }

    @Override
    public boolean isOpen() {
        return mState != State.CLOSED;
    }

    @Override
    public void close() throws Exception {
        if (isOpen()) {
            mAdded.clear();
            mState = State.CLOSED;
        }
    }

    @Override
    public Set<String> getQueryRewritings() {
        assertOpen();

        return Collections.singleton("literal.index");
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theBuilder) {
        assertOpen();

        // add the cost based optimizer if index is enabled
        if (mIndex.getIndex().getState() != LiteralIndexState.DIRTY) {
            theBuilder.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization).addLast(new ConsiderLiteralIndexAfterJO());
        }
    }

    @Override
    public Options getConnectionProperties() {
        assertOpen();
        // ConsiderLiteralIndexAfterJO reads the indexed properties from here
        return Options.create().set(LiteralIndexOptions.INDEXED_DATA_PROPERTIES.asOption(), mIndex.getIndexedProperties());
    }

    @Override
    public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
        assertOpen();

        // When the shared index is dirty, the transaction switches to DIRTY and drops its
        // collected entries. The change is still dispatched below, but every handler ignores
        // DIRTY.
        if (getLiteralIndex().getState() == LiteralIndexState.DIRTY) {
            LOGGER.debug("The literal index is dirty, transaction {} will not update it", theData.getId());
            // clear any added changes
            mState = State.DIRTY;
            mAdded.clear();
        }

        // Removals only change the state, because entries for deleted literals are never taken out
        // of the collected list or the index.
        switch (theData.getData().getChangeType()) {
            case Add:
                applyAdd(theData.getData().getChange());
                break;
            case Remove:
            case ClearContext:
                applyDelete();
                break;
            case ClearAll:
                applyDeleteAll();
                break;
            default:
                break;
        }
    }

    /**
     * Handle delete all, discard the literals added so far and rebuild the index at commit.
     * Delete All can be considered a no op if we are already in the dirty state.
     */
    private void applyDeleteAll() {
        // reset the added statements as they will be added back if someone adds statements after the remove all
        mAdded.clear();
        // A clear supersedes all earlier changes in the transaction. Earlier deletions are covered
        // by the clear, so CLEAR_ADD_STALE falls back to CLEAR_ADD.
        switch (mState) {
            case ADD:
            case STALE:
                mState = State.CLEAR_ADD;
                break;
            case CLEAR_ADD_STALE:
                mState = State.CLEAR_ADD;
                break;
            case DIRTY:
            case CLEAR_ADD:
                // no op
                break;
            default:
                break;
        }
    }

    /**
     * Handle delete, mark the index as stale.
     */
    private void applyDelete() {
        // ADD becomes STALE and CLEAR_ADD becomes CLEAR_ADD_STALE. Every other state stays as it
        // is.
        switch (mState) {
            case ADD:
                mState = State.STALE;
                break;
            // index is stale
            case STALE:
                // no op, already stale
                break;
            case CLEAR_ADD:
                // delete after remove all ensures we have to continue adding statements to the index
                mState = State.CLEAR_ADD_STALE;
                break;
            case CLEAR_ADD_STALE:
                break;
            case DIRTY:
                // no op
                break;
            default:
                break;
        }
    }

    /**
     * Handles add changes this transaction, noop if index is dirty.
     */
    private void applyAdd(final StatementSource theStatements) {
        switch (mState) {
            case ADD:
            case STALE:
            case CLEAR_ADD_STALE:
                addLiterals(theStatements);
                break;
            case CLEAR_ADD:
                addLiterals(theStatements);
                break;
            case DIRTY:
                // no op
                break;
            default:
                break;
        }
    }

    void commitChanges() {
        assertOpen();

        try {
            if (mState != State.DIRTY) {
                // A DIRTY transaction marks the shared index dirty instead of applying changes.
                // The finally block resets the state to ADD, so the connection starts its next
                // transaction clean even if indexChanges throws.
                mIndex.indexChanges(mAdded, mState);
            } else {
                getLiteralIndex().markDirty();
            }
        } finally {
            mState = ConnectableLiteralIndexConnection.State.ADD;
            mAdded.clear();
        }
    }

    void rollbackChanges() {
        assertOpen();

        // just roll back the state of index in the transaction, reset initial state and added triples
        mState = ConnectableLiteralIndexConnection.State.ADD;
        mAdded.clear();
    }

    /**
     * Adds literals that need to be recorded in the index.
     */
    private void addLiterals(final StatementSource theStatements) {
        // The creator is fetched on every batch, so the current indexed-property options apply to
        // each batch.
        final Function<Statement, LiteralEntry> entryCreator = mIndex.getLiteralEntryCreator();

        final int prevSize = mAdded.size();
        final long maxSize = mIndex.getMaxSize();

        try (final StatementIterator i = theStatements.statements()) {
            while (i.hasNext()) {
                final LiteralEntry entry = entryCreator.apply(i.next());

                // Statements without an entry and literals that fail validation are skipped.
                if (entry != null && Values.isValid(entry.getLiteral())) {
                    mAdded.add(entry);

                    // The count covers every entry collected in the transaction, not just this
                    // batch. With a maximum of 10, the 11th entry clears the list and makes the
                    // transaction DIRTY, and its commit then marks the shared index dirty.
                    if (mAdded.size() > maxSize) {
                        LOGGER.warn("Attempted to add more literals in a transaction than the max size of the literal index {}." +
                                    "The literal index is no longer maintained, can be rebuilt with 'drasator-admin db optimize' command", maxSize);

                        mAdded.clear();
                        mState = State.DIRTY;
                        break;
                    }
                }
            }
        }

        LOGGER.debug("Processed statements, added {} literals for indexing", mAdded.size() - prevSize);
    }

    @Override
    public void join(final Transaction theTransaction) throws FatalException,
                                                              HeuristicRollbackException,
                                                              IllegalTransactionStateException,
                                                              ResourceTransactionException {
        assertOpen();
        theTransaction.join(new BaseResourceTransaction(ResourceTransaction.META_TRANSACTION) {
            @Override
            protected PrepareResult prepare() {
                // Prepare always succeeds because all the work happens at commit.
                return PrepareResult.success();
            }

            @Override
            protected void commit() {
                commitChanges();
            }

            @Override
            protected void rollback() {
                rollbackChanges();
            }
        });
    }

    LiteralIndex getLiteralIndex() {
        return mIndex.getIndex();
    }
}
