package com.selrobex.drasator.reasoning;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.blackout.BlackoutReasonerUtils;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * <p>The ConnectableReasoner is responsible for maintaining all of the reasoners (one per schema).
 * </p>
 *
 */
public final class ConnectableReasoner implements Connectable, Optimizable {

    /**
     * The reasoner connection to use when no schema is specified.
     */
    private final ReasonerConnection mNoOpReasonerConn = new NoOpReasonerConnection();

    /**
     * The reasoner factory which will be used to create a reasoner for a schema on an as needed basis.
     */
    private final ReasonerFactory mReasonerFactory;

    /**
     * The current options for the database.
     */
    private final Supplier<Metadata> mOptions;

    /**
     * A cache mapping schema names to their respective reasoners.
     */
    private final LoadingCache<String, Reasoner> mReasoners;

    /**
     * Flag indicating whether or not the reasoner has been closed.
     */
    private boolean mClosed = false;

    /**
     * Flag indicating whether or not the reasoner has been initialized for use.
     */
    private boolean mInitialized = false;

    /**
     * Create a new ConnectableReasoner.
     *
     * @param theReasonerFactory the factory for creating new reasoners
     * @param theOptions the current database options
     */
    public ConnectableReasoner(final ReasonerFactory theReasonerFactory, final Supplier<Metadata> theOptions) {
        // The options supplier is kept rather than one snapshot, so each new reasoner and each
        // schema-graph check reads the current database options.
        mReasonerFactory = theReasonerFactory;
        mOptions = theOptions;

        // The cache size is read from the options once, here. Eviction and invalidation both hand
        // the reasoner to the removal listener, which closes it, so callers never close cached
        // reasoners themselves.
        mReasoners = Caffeine.newBuilder()
                             .maximumSize(theOptions.get().get(ReasoningOptions.SCHEMAS_MEMORY_COUNT))
                             .recordStats()
                             .removalListener((schema, reasoner, cause) -> {
                                 // The listener may be given a null value, so the close is
                                 // guarded.
                                 if (reasoner != null) {
                                     ((Reasoner) reasoner).close();
                                 }
                             })
                             .build(this::createReasoner);
    }

    @Override
    public void close() throws DrasatorException {
        if (!mClosed) {
            // The flag is set first so that a second close does nothing.
            mClosed = true;

            // Cached reasoners are closed but left in the cache; after this, initialize and
            // openConnection refuse to run.
            AutoCloser.close(mReasoners.asMap().values());

        }
    }

    @Override
    public void initialize() throws DrasatorException {
        Preconditions.checkState(!mClosed, "Cannot initialize a closed reasoner");

        mInitialized = true;
    }

    @Override
    public void optimize(Metadata options) {
        Preconditions.checkState(mInitialized, "Reasoner must be initialized to optimize");
        Preconditions.checkState(!mClosed, "Reasoner must be open to optimize");

        // Reasoners are only marked dirty when the OPTIMIZE option is set; otherwise optimization
        // leaves them as they are.
        if (options.is(ReasoningOptions.OPTIMIZE)) {
            markDirty();
        }
    }

    /**
     * Mark all reasoners as dirty
     */
    public void markDirty() {
        mReasoners.asMap().values().forEach(Reasoner::markDirty);
    }

    /**
     * Create a new reasoner for this schema
     *
     * @param theSchema the schema
     * @return the reasoner
     */
    protected final Reasoner createReasoner(final String theSchema) {
        return mReasonerFactory.create(mOptions, theSchema);
    }

    /**
     * Returns a new connection to a reasoner for the given schema. If no schema is specified,
     * then a no-op connection is returned
     */
    protected final ReasonerConnection getReasonerConnection(final String schemaName, final IndexConnection theConn) {
        // A null schema never touches the cache; every caller shares the single no-op connection.
        if (schemaName == null) {
            return mNoOpReasonerConn;
        }

        try {
            // always get the schema graphs from the database options NOT from the schema. this allows removing a graph from a schema
            // without changing the schema itself and without having to drop the entire schema as well.
            final Collection<IRI> aGraphs = BlackoutReasonerUtils.getSchemaGraphs(mOptions.get(), schemaName);

            // A cache miss builds the reasoner through createReasoner, using the options as they
            // are now.
            Reasoner aReasoner = mReasoners.get(schemaName);

            // if the reasoner isn't using the right set of graphs
            if (!aReasoner.getSchemaGraphs().equals(aGraphs)) {
                // Invalidating closes the stale reasoner through the removal listener. The
                // following get then builds a new one from the current schema graphs.
                mReasoners.invalidate(schemaName);
                aReasoner = mReasoners.get(schemaName);
            }

            return aReasoner.openConnection(theConn);
        }
        catch (final ReasoningException e) {
            // Reasoning failures reach callers as DrasatorException.
            throw new DrasatorException(e);
        }
    }

    @Override
    public ConnectableReasonerConnection openConnection(ConnectionContext theConnectionContext) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Reasoner must be initialized to open a connection");
        Preconditions.checkState(!mClosed, "Reasoner must be open to obtain a connection");

        final IndexConnection aConn = theConnectionContext.require(ConnectableIndexConnection.class)
                                                          .as(IndexConnection.class)
                                                          .get();

        // The lookup is deferred, so the connection can resolve a reasoner for whatever schema it
        // asks for later, always over the same index connection.
        Function<String, ReasonerConnection> aReasonerConnFactory = (theSchema) -> getReasonerConnection(theSchema, aConn);

        String aSchema = theConnectionContext.get(ConnectionContext.REASONING_SCHEMA);
        String aName = theConnectionContext.require("name", String.class);

        return new ConnectableReasonerConnectionImpl(aName, aSchema, aReasonerConnFactory, this, aConn);
    }

    /**
     * The reasoner connection to access when no schema is specified.
     */
    private final class NoOpReasonerConnection implements ReasonerConnection {

        @Override
        public boolean isConsistent(Collection<IRI> theActiveGraphs) {
            return true;
        }

        @Override
        public void performReasoning() throws ReasoningException {
        }

        @Override
        public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
            // no-op
        }

        @Override
        public Set<String> getQueryRewritings() {
            return ImmutableSet.of();
        }

        @Override
        public void close() {
        }

        @Override
        public ReasonerExplainer getExplainer() {
            // Null means this connection gives no explanations, as the interface allows.
            return null;
        }

        @Override
        public Iterable<Statement> getSchema() {
            return ImmutableList.of();
        }

        @Override
        public EqualityIndexConnection openEqualityIndexConnection() {
            // With no schema there is no equality index, so callers must not ask for one.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setExternalEmptyTermChecker(EmptyTermChecker externalEmptyPredicateChecker) {}

        @Override
        public void prepare() throws ReasoningException {
        }

        @Override
        public void begin() throws ReasoningException {
        }

        @Override
        public void commit() throws ReasoningException {
            // A commit without a schema can still change data, so every cached reasoner is marked
            // dirty.
            ConnectableReasoner.this.markDirty();
        }

        @Override
        public void rollback() throws ReasoningException {

        }
    }
}
