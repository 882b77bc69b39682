/*
 * Adapts an RDF Index to the Connectable life cycle and builds the connection objects through
 * which callers query and update it. An instance must be initialized before optimize, backup or
 * openConnection. close() ends its use for good: it clears the index's plan cache, unsubscribes
 * the named-graph listeners recorded here, and makes initialize() refuse to run again.
 * openConnection wraps a fresh IndexConnection in a ConnectableIndexRWConnectionImpl configured
 * from the database metadata and the caller's context. The static of and txnFor helpers wrap an
 * existing IndexConnection without any ConnectableIndex instance.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Backupable;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableOrder;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.NGChangeListener;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.Transaction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * A {@link Connectable} for a vanilla RDF index.
 */
public final class ConnectableIndex implements Connectable, Optimizable, Backupable {

    /**
     * The index shared by every connection opened here. close() does not close it; it only clears
     * its plan cache and the listener subscriptions made through this object.
     */
    private final Index mIndex;

    /**
     * Database metadata, read again on each openConnection and toString call rather than copied at
     * construction.
     */
    private final ConnectableMetadata mDbOptions;

    /**
     * Writes backups of mIndex in backup().
     */
    private final IndexIO mIndexIO;

    /**
     * Handed to each connection opened here, so those connections use this manager for query
     * cancellation.
     */
    private final CancellationManager mCancellationManager;

    /**
     * Set by initialize() and cleared by close(). optimize, backup and openConnection all require
     * it to be true.
     */
    private boolean mInitialized = false;

    /**
     * Set only by close() and never reset, so once closed the instance cannot be initialized or
     * used again.
     */
    private boolean mClosed = false;

    /**
     * Record of NGChangeListeners so that we can remove them when the index is closed.
     */
    private final List<NGChangeListener> mNGChangeListeners = Lists.newArrayList();

    /**
     * Only stores its collaborators. The instance stays unusable until initialize() is called.
     */
    public ConnectableIndex(final ConnectableMetadata theMetadata, final IndexIO theIndexIO, final Index theIndex, final CancellationManager theCancellationManager) {
        mDbOptions = theMetadata;
        mIndex = theIndex;
        mIndexIO = theIndexIO;
        mCancellationManager = theCancellationManager;
    }

    @Override
    public void initialize() {
        // Initializing is refused after close, because close has already cleared the plan cache
        // and dropped the listeners.
        Preconditions.checkState(!mClosed, "Cannot use a closed index.");
        mInitialized = true;
    }

    /**
     * The listener is recorded before it is subscribed so that close() can unsubscribe it later.
     * The record is a plain list, so adding the same listener twice records it twice and close
     * unsubscribes it twice.
     */
    public void addNGChangeListener(NGChangeListener listener, long... graphs) {
        mNGChangeListeners.add(listener);
        mIndex.getNGChangeListeners().subscribe(listener, graphs);
    }

    @Override
    public void close() {
        // There is no check for an earlier close. A second call clears the cache again and repeats
        // every unsubscribe, because mNGChangeListeners is never emptied.
        mClosed = true;
        mInitialized = false;
        mIndex.getPlanCache().clear();
        mNGChangeListeners.forEach(mIndex.getNGChangeListeners()::unsubscribe);
    }

    @Override
    public void optimize(Metadata options) throws Exception {
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use a closed index.");
        mIndex.optimize(options);
        // After optimizing, the index's whole change-listener registry is cleared, not just the
        // entries added through this object. mNGChangeListeners still holds its listeners for
        // close().
        mIndex.getNGChangeListeners().clear();
    }

    @Override
    public String backup(Backup.BackupSink theBackupSink, Options theOptions) throws DatabaseException {
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use a closed index");
        // The sink is checked only after the two state checks, so a null sink on an uninitialized
        // index reports the state error first.
        Preconditions.checkNotNull(theBackupSink);

        try {
            // The backup result is returned in string form. IndexException and IOException become
            // DatabaseException; runtime exceptions pass through unchanged.
            return mIndexIO.backup(mIndex, theBackupSink, theOptions).toString();
        }
        catch (IndexException | IOException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public String toString() {
        // The NAME option is read from the metadata current at the time of the call.
        return "RDFIndex(" + this.mDbOptions.get().get(DatabaseOptions.NAME) + ")";
    }

    /**
     * Each call opens a new IndexConnection, which the returned connection wraps. Only
     * IndexException is converted to DrasatorException.
     */
    @Override
    public ConnectableIndexRWConnection openConnection(ConnectionContext theConnectionContext) throws DrasatorException {
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot open a connection to a closed index.");
        Preconditions.checkNotNull(theConnectionContext, "Connection properties must not be null");

        try {
            IndexConnection aConn = mIndex.openConnection();

            Metadata aMetadata = mDbOptions.get();

            // The connection options start from the parser options derived from the metadata, and
            // then have two context values written over them.
            Options aOpts = DatabaseOptions.getParserOptions(aMetadata);
            // forward the context's flags to the connection as options
            aOpts.set(ConnectionContext.REQUIRES_CLEARED_DATA, theConnectionContext.get(ConnectionContext.REQUIRES_CLEARED_DATA));
            aOpts.set(ConnectionContext.COMMIT_RESULT, theConnectionContext.get(ConnectionContext.COMMIT_RESULT));

            // Namespaces come from the metadata's NAMESPACES value. The memory context is looked
            // up under the key "memory.cxt" and cast to MemoryContext; null is passed when the
            // context lacks it.
            return new ConnectableIndexRWConnectionImpl(ImmutableNamespaces.of(aMetadata.get(DatabaseOptions.NAMESPACES)), aConn, aOpts,
                    (MemoryContext) theConnectionContext.get("memory.cxt").orElse(null), mCancellationManager);
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public ConnectableOrder dependsOn() {
        // The index does not wait on any other connectable, so it reports no dependencies.
        return ConnectableOrder.NO_DEPS;
    }

    /**
     * Creates a {@link ConnectableIndexConnection} based on the specified connection and default {@link Namespaces}.
     *
     * @param theConnection the index connection
     * @return a {@link ConnectableIndexConnection}
     */
    public static ConnectableIndexConnection of(final IndexConnection theConnection) {
        // Each overload fills in one default and calls the next. EXTENDED namespaces are added
        // first, then Options.empty(), then a new CancellationManager, so of(conn) ends in the
        // four-argument form with all three defaults.
        return of(theConnection, Namespaces.EXTENDED);
    }

    /**
     * Creates a {@link ConnectableIndexConnection} based on the specified connection and the given {@link Namespaces}.
     *
     * @param theConnection the index connection
     * @param theNamespaces the default namespaces to add
     * @return a {@link ConnectableIndexConnection}
     */
    public static ConnectableIndexConnection of(final IndexConnection theConnection, final Namespaces theNamespaces) {
        return of(theConnection, theNamespaces, Options.empty());
    }

    /**
     * Creates a {@link ConnectableIndexConnection} based on the specified connection, the given {@link Namespaces}, and a set of options
     * that should be provided for {@link DatabaseOptions}.
     *
     * @param theConnection the index connection
     * @param theNamespaces the default namespaces to add
     * @param theOptions    the database options
     * @return a {@link ConnectableIndexConnection}
     */
    public static ConnectableIndexConnection of(final IndexConnection theConnection, final Namespaces theNamespaces,
                                                final Options theOptions) {
        return of(theConnection, theNamespaces, theOptions, new CancellationManager());
    }

    /**
     * Creates a {@link ConnectableIndexConnection} based on the specified connection, the given {@link Namespaces}, and a set of options
     * that should be provided for {@link DatabaseOptions}.
     *
     * @param theConnection the index connection
     * @param theNamespaces the default namespaces to add
     * @param theOptions    the database options
     * @param theCancellationManager the cancellation manager
     * @return a {@link ConnectableIndexConnection}
     */
    public static ConnectableIndexConnection of(final IndexConnection theConnection, final Namespaces theNamespaces,
                                                final Options theOptions, final CancellationManager theCancellationManager) {
        
        // The database name is used only to build the query cancellation supplier. It falls back
        // to "N/A" when the connection has no index.
        final String dbName = theConnection.getIndex() == null ? "N/A" : theConnection.getIndex().getName();

        return new ConnectableIndexConnection() {
            // Set only by close() on this wrapper. size, as, getQueryRewritings, optimize,
            // getConnectionProperties and join check it; the transaction, namespace, export and
            // query calls do not.
            private boolean closed = false;
            // The factory is given this anonymous connection itself, null as its second argument,
            // and a cancellation supplier built from the given manager and the database name.
            private final QueryFactory mQueryFactory = new DefaultQueryFactory(this, null, DefaultQueryFactory.defaultCancellationSupplier(theCancellationManager, dbName));

            @Override
            public long size() throws DrasatorException {
                Preconditions.checkState(!closed);
                // The count comes from the connection's index, not from anything held by this
                // wrapper.
                return theConnection.getIndex().size();
            }

            @Override
            public boolean isTransactionActive() {
                return theConnection.isInTransaction();
            }

            @Override
            public void begin(final UUID theId) throws DrasatorException {
                // theId is not used. IndexUtils starts the transaction on the index connection,
                // given DrasatorException::new to build its exception; prepare and commit follow
                // the same pattern.
                IndexUtils.beginOrThrow(theConnection, DrasatorException::new);
            }

            @Override
            public void prepare() throws DrasatorException {
                IndexUtils.prepareOrThrow(theConnection, DrasatorException::new);
            }

            @Override
            public CommitResult commit() throws DrasatorException {
                return IndexUtils.commitOrThrow(theConnection, DrasatorException::new);
            }

            @Override
            public void rollback() throws DrasatorException {
                // Unlike begin, prepare and commit, rollback passes no exception factory to
                // IndexUtils.
                IndexUtils.rollbackAndRethrow(theConnection);
            }

            @Override
            public <T> Optional<T> as(final Class<T> theType) {
                Preconditions.checkState(!closed);
                // The branch order matters, because the first matching test wins. A request for
                // IndexConnection or any subtype gets a new UncloseableIndexConnection around the
                // connection on each call, and IndexReader gets the connection's reader. Any type
                // this object is an instance of gets this object, for example as(Object.class) or
                // as(ConnectableIndexConnection.class). Anything else gets empty.
                if (IndexConnection.class.isAssignableFrom(theType)) {
                    return Optional.of(new UncloseableIndexConnection(theConnection));
                }
                else if (IndexReader.class.isAssignableFrom(theType)) {
                    return Optional.of(theConnection.getReader());
                }
                else if (theType.isInstance(this)) {
                    return Optional.of(this);
                }
                else {
                    return Optional.empty();
                }
            }

            @Override
            public boolean isOpen() {
                return theConnection.isOpen();
            }

            @Override
            public void close() {
                // The index connection is closed quietly before the flag is set. A second call
                // closes it quietly again.
                IndexUtils.closeQuietly(theConnection);
                closed = true;
            }

            @Override
            public Set<QueryRewriting> getQueryRewritings() {
                Preconditions.checkState(!closed);
                // No query rewritings are offered, and optimize below adds nothing to the
                // pipeline; both only check state and arguments.
                return ImmutableSet.of();
            }

            @Override
            public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
                Preconditions.checkState(!closed);
                Preconditions.checkNotNull(theOptimizationPipeline);
            }

            @Override
            public Options getConnectionProperties() {
                Preconditions.checkState(!closed);
                // Returns the options given to of(), which are Options.empty() unless a caller
                // supplied others.
                return theOptions;
            }

            @Override
            public void join(final Transaction theTransaction) {
                Preconditions.checkState(!closed);
                // join only validates its arguments and does nothing with the transaction.
                Preconditions.checkNotNull(theTransaction);
            }

            @Override
            public Namespaces getNamespaces() {
                return theNamespaces;
            }

            @Override
            public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
                // Export is not offered here; every call throws UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }

            @Override
            public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQuery {
                // This and the other query methods pass straight to mQueryFactory, which was built
                // with this connection.
                return mQueryFactory.createQuery(theQuery, theBaseURI);
            }

            @Override
            public ReadQuery<SelectQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQuery {
                return mQueryFactory.select(theQuery, theBaseURI);
            }

            @Override
            public ReadQuery<SelectQueryResult> plan(final String theQuery, final String theBaseURI) throws MalformedQuery {
                return mQueryFactory.plan(theQuery, theBaseURI);
            }

            @Override
            public ReadQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQuery {
                return mQueryFactory.graph(theQuery, theBaseURI);
            }

            @Override
            public ReadQuery<PathQueryResult> paths(final String theQuery, final String theBaseURI) throws MalformedQuery {
                return mQueryFactory.paths(theQuery, theBaseURI);
            }

            @Override
            public ReadQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQuery {
                return mQueryFactory.ask(theQuery, theBaseURI);
            }

            @Override
            public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQuery {
                return mQueryFactory.update(theQuery, theBaseURI);
            }
        };
    }

    /**
     * Creates a {@link TransactionalConnectableRWConnection} for the connection with the default namespaces and a new cancellation manager.
     */
    public static TransactionalConnectableRWConnection txnFor(final IndexConnection theConnection) {
        // Both public overloads use EXTENDED namespaces. The private one below builds the
        // connection with empty options and a null memory context.
        return txnFor(theConnection, Namespaces.EXTENDED, new CancellationManager());
    }

    /**
     * Creates a {@link TransactionalConnectableRWConnection} for the connection with the default namespaces and the given cancellation manager.
     */
    public static TransactionalConnectableRWConnection txnFor(final IndexConnection theConnection, final CancellationManager theCancellationManager) {
        return txnFor(theConnection, Namespaces.EXTENDED, theCancellationManager);
    }

    /**
     * Creates a {@link TransactionalConnectableRWConnection} based on the specified connection.
     *
     * @param theConnection the index connection
     * @param theNamespaces the default namespaces to add
     * @param theCancellationManager the cancellation manager
     * @return a {@link TransactionalConnectableRWConnection}
     */
    private static TransactionalConnectableRWConnection txnFor(final IndexConnection theConnection, final Namespaces theNamespaces, final CancellationManager theCancellationManager) {
        return new ConnectableIndexRWConnectionImpl(theNamespaces, theConnection, Options.empty(), null, theCancellationManager);
    }
}
