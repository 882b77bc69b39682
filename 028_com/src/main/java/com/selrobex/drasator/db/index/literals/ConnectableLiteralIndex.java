package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexReadingTask;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.Transaction;
import com.google.api.client.util.Preconditions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a {@link com.selrobex.drasator.db.index.literals.LiteralIndex} that associates a sort index with literals in the triple
 * store content. Currently only numerical index is implemented.
 *
 */
public class ConnectableLiteralIndex<I extends LiteralIndex> implements Connectable, Optimizable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableLiteralIndex.class);

    private final ConnectableMetadata mMetadata;
    private final Index mIndex;

    /**
     * Factory to build the index from triple store contents.
     */
    private final LiteralIndex.LiteralIndexFactory<I> mLiteralIndexBuilderFactory;

    /**
     * The main RDF literal index with associated sort index values. See {@link #mDiffLiteralIndex} for the differential index.
     */
    private I mLiteralIndex;

    /**
     * A mutable subset of the literal index in the main literal index ({@link #mLiteralIndex}). Once this index grows larger then the size
     * specified by Metadata property {@link LiteralIndexOptions#DIFFERENTIAL_INDEX_MAX_SIZE} it's merged with the main index and cleared.
     * <p>
     * Note that the property {@link LiteralIndexOptions#DIFFERENTIAL_INDEX_MAX_SIZE} can be used to tune the speed of writes and reads for
     * the number literals.
     */
    private final MutableLiteralIndex mDiffLiteralIndex;

    private final LiteralEntryFactory mLiteralEntryFactory;

    /**
     * True if the index is closed.
     */
    private boolean mClosed = false;

    /**
     * If true the index is initialized and can be used for connections. Set by a call to {@link #initialize()}.
     */
    private boolean mInitialized = false;

    private final CancellationManager mCancellationManager;
    private final ProgressMonitor mMonitor;

    public ConnectableLiteralIndex(final ConnectableMetadata theMetadata,
                                   final Index theIndex,
                                   final LiteralIndex.LiteralIndexFactory<I> theBuilderFactory,
                                   final CancellationManager theCancellationManager,
                                   final ProgressMonitor theMonitor) {
        mMetadata = theMetadata;
        mIndex = theIndex;
        mLiteralIndexBuilderFactory = theBuilderFactory;
        // initialize with blank index until initialization
        mLiteralIndex = mLiteralIndexBuilderFactory.create(mMetadata.get(), theCancellationManager).build(new LiteralEntry[0]);
        // Only literals whose datatype is a numeric XML Schema type pass the predicate given to
        // the entry factory.
        mLiteralEntryFactory = new LiteralEntryFactory.Simple(mIndex.getMappings(), l -> XMLDatatypes.isNumericDatatype(l.datatype()));
        mDiffLiteralIndex = new SortedSetLiteralIndex(mLiteralEntryFactory);

        mCancellationManager = theCancellationManager;

        mMonitor = theMonitor;

        mLiteralIndex.setState(LiteralIndexState.CLEAN, LiteralIndexState.DIRTY);
    }

    /**
     * The properties whose literals this index holds (the database's literal index option).
     */
    Collection<String> getIndexedProperties() {
        return mMetadata.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES);
    }

    /**
     * Returns true if there are properties to index literal matches for.
     */
    private boolean arePropertiesToIndex() {
        final Collection<String> opts = mMetadata.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES);

        return !opts.isEmpty() && !opts.contains("tag:drasator:api:property:none");
    }

    /**
     * Creates a function that returns a literal entry for a statement that needs to be indexed.
     */
    Function<Statement, LiteralEntry> getLiteralEntryCreator() {
        final Collection<String> opts = mMetadata.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES);

        // An empty option list or the "none" marker disables indexing, even if other properties
        // are listed alongside it. Callers skip the null entries this returns.
        if (opts.isEmpty() || opts.contains("tag:drasator:api:property:none")) {
            return s -> null;
        } else {
            // The "all" marker indexes every literal object whatever its predicate. Otherwise each
            // option string is turned into an IRI and compared with the statement predicate.
            final boolean indexAll = opts.contains("tag:drasator:api:property:all");
            final Set<IRI> indexable = indexAll
                    ? Collections.emptySet()
                    : opts.stream().map(Values::iri).collect(Collectors.toSet());

            return s -> {
                if (s.object() instanceof Literal && (indexAll || indexable.contains(s.predicate()))) {
                    return mLiteralEntryFactory.create((Literal) s.object());
                }

                return null;
            };
        }

    }

    /**
     * This is built with empty metadata, so it does not depend on the database's configured
     * options. It is used whenever there is nothing to index or a rebuild fails.
     */
    private I noopIndex() {
        final LiteralIndex index = mLiteralIndexBuilderFactory
                .create(Metadata.empty(), mCancellationManager)
                .build(new LiteralEntry[0]);
        index.setState(LiteralIndexState.CLEAN, LiteralIndexState.DIRTY);
        return (I) index;
    }

    /**
     * Rebuilds the numerical index.
     */
    private I rebuild() {

        if (!arePropertiesToIndex()) {
            LOGGER.debug("No properties to index literal values");

            return noopIndex();
        }

        LOGGER.debug("Rebuilding the literal index");

        try {
            return (I) IndexUtils.doInTx(mIndex, (IndexReadingTask<LiteralIndex, IndexReader>) r -> {
                final Metadata opts = mMetadata.get();
                final LiteralIndex.Builder<I> builder = mLiteralIndexBuilderFactory.create(opts, mCancellationManager);

                ProgressMonitor monitor = ProgressMonitor.silent();

                // An injected monitor takes precedence. Without one, progress goes to the log at
                // INFO only when the database enables it, and otherwise stays silent.
                if (mMonitor != null) {
                    monitor = mMonitor;
                } else if (opts.is(DatabaseOptions.PROGRESS_MONITOR_ENABLED)) {
                    monitor = ProgressMonitor.builder("Numerical index")
                            .maxProgress(builder.getMaxProgress(r))
                            .output(IoBuilder.forLogger(LiteralIndex.class).setLevel(Level.INFO).buildPrintStream())
                            .build();
                }

                return builder.monitor(monitor).build(r);
            });
        } catch (Exception e) {
            // Any build failure is logged and replaced by an empty index, so initialize() and
            // optimize() never see a rebuild exception.
            LOGGER.error("Error building a literal index: {}", ExceptionUtils.getRootCauseMessage(e), e);
            return noopIndex();
        }
    }

    /**
     * Initializes the numerical index, builds it if needed.
     */
    @Override
    public void initialize() {
        assertOpen();

        // Initialization runs once. The index is rebuilt only when its state is not CLEAN, and
        // later calls do nothing.
        if (!mInitialized) {
            mInitialized = true;

            if (mLiteralIndex.getState() != LiteralIndexState.CLEAN) {
                mLiteralIndex = rebuild();
            }
        }
    }

    private void assertOpen() {
        Preconditions.checkState(!mClosed, "Already closed");
    }

    private void assertInitialized() {
        Preconditions.checkState(mInitialized, "Literal index must be initialized");
    }

    @Override
    public void optimize(final Metadata theOptions) throws Exception {
        assertOpen();
        assertInitialized();

        // optimize() always rebuilds from the store, whatever the current state. The differential
        // entries are cleared afterwards because the rebuilt index already covers them.
        mLiteralIndex = rebuild();

        resetDifferentialIndex();
    }

    /**
     * Cleanup and reset the differential index.
     */
    private void resetDifferentialIndex() {
        mDiffLiteralIndex.clear();
    }

    @Override
    public void close() throws Exception {
        if (!mClosed) {
            mClosed = true;

            mLiteralIndex.close();
            // mark as closed
            mLiteralIndex = null;
        }
    }

    @Override
    public ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
        Preconditions.checkNotNull(theContext, "Missing connection context");

        assertOpen();
        assertInitialized();

        // if index is dirty connection does nothing, it's a way to disable the index from the outside
        if (mLiteralIndex.getState() == LiteralIndexState.DIRTY) {
            LOGGER.debug("Literal index is not up-to-date");
            return new NoOpConnection();
        }

        return new ConnectableLiteralIndexConnection(this);
    }

    /**
     * Returns the underlying RDF index.
     */
    @VisibleForTesting
    Index getRDFIndex() {
        return mIndex;
    }

    /**
     * Returns the full literal index combined with the differential index.
     */
    @VisibleForTesting
    public LiteralIndex getIndex() {
        // When no differential entries are pending, the main index is returned directly without
        // the combined wrapper.
        return mDiffLiteralIndex.size() == 0 ? mLiteralIndex : CombinedLiteralIndex.of(mLiteralIndex, mDiffLiteralIndex);
    }

    @VisibleForTesting
    long getDifferentialIndexSize() {
        return mDiffLiteralIndex.size();
    }

    long getMaxSize() {
        return mMetadata.get(LiteralIndexOptions.LITERAL_INDEX_MAX_SIZE);
    }

    /**
     * Merges literals created from added changes with the main literal index.
     */
    public synchronized void indexChanges(final List<LiteralEntry> theLiterals, final ConnectableLiteralIndexConnection.State theTxState) {
        // no op if index is dirty
        if (mLiteralIndex.getState() == LiteralIndexState.DIRTY) {
            return;
        }

        // Commits from different connections share the main and differential indexes, which is why
        // this method is synchronized. DIRTY and CLOSED states fall to default and change nothing.
        switch (theTxState) {
            case ADD:
            case STALE:
            case CLEAR_ADD:
            case CLEAR_ADD_STALE:

                LOGGER.debug("Adding {} literals to the differential index (the current dx index size is {})",
                             theLiterals.size(), mDiffLiteralIndex.size());

                // need to rebuild the entire literal index
                if (theTxState == ConnectableLiteralIndexConnection.State.CLEAR_ADD
                    || theTxState == ConnectableLiteralIndexConnection.State.CLEAR_ADD_STALE) {

                    LOGGER.debug("Clearing the literal index and adding {} entries to it directly", theLiterals.size());

                    // CLEAR_ADD means the transaction cleared the whole store. The main index is
                    // therefore replaced by one built only from this transaction's entries, and
                    // the differential index is discarded.
                    mLiteralIndex = mLiteralIndexBuilderFactory.create(mMetadata.get(), mCancellationManager).build(theLiterals);

                    resetDifferentialIndex();
                } else {
                    mDiffLiteralIndex.add(theLiterals);
                }

                // if the temporary index is large enough, we will combine it with the main index
                if (mDiffLiteralIndex.size() > mMetadata.get(LiteralIndexOptions.DIFFERENTIAL_INDEX_MAX_SIZE)) {
                    try {
                        LOGGER.debug("Merging the dx literal index to the main");

                        final LiteralIndex.Builder<I> builder = mLiteralIndexBuilderFactory.create(mMetadata.get(), mCancellationManager);

                        mLiteralIndex = builder.merge(mLiteralIndex,
                            builder.build(mDiffLiteralIndex.toArray(LiteralEntry[]::new)), ProgressMonitor.silent());

                        LOGGER.debug("Main literal index size: {}", mLiteralIndex.size());

                    } catch (IndexException e) {
                        LOGGER.error("Error while merging the differential literal index", e);

                        // mark the index as dirty.
                        mLiteralIndex.markDirty();
                        AutoCloser.close(mLiteralIndex);
                    } finally {
                        // The differential index is cleared in finally, so its entries are dropped
                        // whether the merge succeeds or fails. On failure the main index is marked
                        // dirty, and openConnection() then hands out no-op connections until
                        // optimize() rebuilds it.
                        resetDifferentialIndex();
                    }
                }

                // Transactions that deleted statements move the index state from STALE to CLEAN
                // only after their additions have been applied above.
                if (theTxState == ConnectableLiteralIndexConnection.State.STALE
                    || theTxState == ConnectableLiteralIndexConnection.State.CLEAR_ADD_STALE) {
                    // the changes are now applied, we can use the persisted index
                    mLiteralIndex.setState(LiteralIndexState.CLEAN, LiteralIndexState.STALE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A no-op connection for a dirty literal index
     */
    private static final class NoOpConnection implements ConnectableConnection {

        @Override
        public <T> Optional<T> as(final Class<T> theType) {
            return Optional.empty();
        }

        @Override
        public boolean isOpen() {
            // This connection holds no state, so it reports itself open even after close().
            return true;
        }

        @Override
        public void close() {
        }

        @Override
        public Set<String> getQueryRewritings() {
            return ImmutableSet.of();
        }

        @Override
        public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {

        }

        @Override
        public Options getConnectionProperties() {
            return Options.empty();
        }

        @Override
        public void join(final Transaction theTransaction) {
        }
    }
}
