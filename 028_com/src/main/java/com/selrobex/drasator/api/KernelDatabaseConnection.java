/*
 * Implements the client connection API in-process against a Kernel, with no network hop. Each
 * operation logs mSubject in with the stored token and binds it. It then opens a short-lived
 * DatabaseConnection from the kernel, whose options carry the current transaction id, the
 * reasoning schema, a read flag and this connection's graph aliases. Transactions are tracked only
 * through mTx: _begin records the id, and _commit, _rollback, cleanupTx and _close clear it. Read
 * queries keep their DatabaseConnection open until the result ends, when a callback closes it as
 * the subject; updates, explain, size and exports close theirs before returning. Failures go
 * through propagate, so callers see DrasatorException for anything but a few unchecked types.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFWriters2;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.Kernels;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.AbstractExporter;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.impl.UpdateQueryImpl;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.GraphAliasesOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResultsRenderer;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.query.LazyGraphAliases;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.shiro.BoundSubjectQueryResults;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.session.StoppedSessionException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * <p>
 * A default implementation of {@link com.selrobex.drasator.api.Connection} which wraps a {@link Kernel} directly.
 * </p>
 *
 */
public final class KernelDatabaseConnection extends AbstractConnection implements Connection {

    private final Kernel mKernel;
    private final Subject mSubject;
    private final AuthenticationToken mAuthenticationToken;
    private final String mName;
    /**
     * Read once from the construction options and never refreshed, unlike statementSourceCreator,
     * which rereads the database options on each call.
     */
    private final boolean mStrictParsing;
    /**
     * Construction options as given. options() hands out only an unmodifiable view, and these
     * options are the fallback parser settings when the kernel refuses the database options.
     */
    private final Options mOptions;

    /**
     * Id of the open transaction, or null. While it is set, every DatabaseConnection built by
     * connection(...) carries it as ConnectionContext.TX.
     */
    private UUID mTx;
    /**
     * Created lazily by admin(), replaced when found closed, and closed by _close.
     */
    private AdminConnection mAdminConn;
    /**
     * Per-connection copy of the database's graph aliases. The same instance goes into the options
     * of every DatabaseConnection opened here, and it is reset after a successful rollback.
     */
    private final LazyGraphAliases mGraphAliases;

    KernelDatabaseConnection(final Kernel theKernel, final String theDb, final Options theOptions, final Subject theSubject,
                             final AuthenticationToken theToken, final Views<Connection> theConnectionViews) {
        // The parser settings handed to the superclass come from the construction options only;
        // statementSourceCreator below may use the database's stored options instead.
        super(theDb, theConnectionViews, theOptions, StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theOptions)));
        mKernel = theKernel;
        mSubject = theSubject;
        mAuthenticationToken = theToken;
        mName = theDb;
        mOptions = theOptions;
        mStrictParsing = theOptions.is(ParserConfigs.STRICT_PARSING);
        // copyFor is given this::connection, the no-argument form that opens a connection with the
        // read flag false.
        mGraphAliases = mKernel.getDatabase(theDb).graphAliases().copyFor(this::connection);
    }

    /**
     * Turns each Metadata property into an Option named after the property and holding its current
     * value, so database settings can feed ParserConfigs.create.
     */
    private static Options toOptions(Metadata theMeta) {
        Options aOpts = Options.create();
        theMeta.forEach(theProp -> {
            aOpts.set(Option.create(theProp.getName()), theMeta.get(theProp));
        });
        return aOpts;
    }

    @Override
    public StreamStatementSources.StatementSourceCreator statementSourceCreator() {
        // Parser settings are rebuilt from the database's full option set on every call, so option
        // changes made after construction are picked up.
        try {
            return StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(toOptions(mKernel.getAllOptions(mName))));
        }
        catch (DrasatorAuthenticationException | DrasatorAuthorizationException e) {
            return StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(mOptions));
        }
    }

    /**
     * Connection for this connection's own schema with MUST_HAVE_READ_PERMISSION set to false.
     */
    private DatabaseConnection connection() {
        return connection(getSchema(), false);
    }

    /**
     * Connection for this connection's own schema with MUST_HAVE_READ_PERMISSION set to true.
     */
    private DatabaseConnection read() {
        return connection(getSchema(), true);
    }

    /**
     * Same as read(), but for an explicit schema; a null schema means no REASONING_SCHEMA option
     * is set.
     */
    private DatabaseConnection read(final String theReasoningSchema) {
        return connection(theReasoningSchema, true);
    }

    public DatabaseConnection connection(final String theReasoningSchema, final boolean theRW) {
        return connection(theReasoningSchema, Options.empty(), theRW);
    }

    /**
     * Builds the options for one kernel connection. Example: with mTx set, theReasoningSchema "s"
     * and theRW true, the options are a copy of theOptions plus MUST_HAVE_READ_PERMISSION true, TX
     * mTx, REASONING_SCHEMA "s" and GRAPH_ALIASES mGraphAliases. The caller owns the returned
     * connection and must close it.
     */
    public DatabaseConnection connection(final String theReasoningSchema, final Options theOptions, final boolean theRW) {
        // Login and thread binding run on every call, so a connection opened from any thread runs
        // under this connection's subject.
        mSubject.login(mAuthenticationToken);
        ThreadContext.bind(mSubject);

        // theOptions is copied, so the settings added below never change the caller's object.
        Options aOptions = Options.create().setAll(theOptions);

        // read(...) passes true here and connection() passes false.
        aOptions.set(ConnectionContext.MUST_HAVE_READ_PERMISSION, theRW);

        // Without this, the new connection carries no transaction id and is not tied to the
        // transaction recorded by _begin.
        if (mTx != null) {
            aOptions.set(ConnectionContext.TX, mTx);
        }
        if(theReasoningSchema != null) {
            aOptions.set(ConnectionContext.REASONING_SCHEMA, theReasoningSchema);
        }

        aOptions.set(GraphAliasesOptions.GRAPH_ALIASES, mGraphAliases);

        return mKernel.getConnection(mName, aOptions);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Options options() {
        // Callers get a read-only view; mOptions can only be changed through this class.
        return Options.unmodifiable(mOptions);
    }

    /**
     * Run the {@link Supplier} inside of a bound subject-like context.
     * <p>
     * This is a helper method to reduce the amount of code needed to bind/unbind the subject.
     *
     * @param theSupplier   the code to run
     * @param <T>           the return type
     * @return              the computed result
     */
    public <T> T call(Supplier<T> theSupplier) {
        // Login runs before each call, so the supplier runs authenticated even if the subject was
        // logged out earlier, for example by _close.
        mSubject.login(mAuthenticationToken);
        return ShiroUtils.executeAs(mSubject, theSupplier);
    }

    /**
     * Run the {@link Runnable} inside of a bound subject-like context.
     * <p>
     * This is a helper method to reduce the amount of code needed to bind/unbind the subject.
     *
     * @param theAction the code to run
     */
    public void run(Runnable theAction) {
        mSubject.login(mAuthenticationToken);
        ShiroUtils.executeAs(mSubject, theAction);
    }

    @Override
    public Map<String, Object> currentStatus() throws DrasatorException {
        // Opened with the read flag false and closed as soon as the status map has been returned.
        try (DatabaseConnection aConn = connection()) {
            return aConn.currentStatus();
        }
    }

    @Override
    public boolean isOpen() throws IllegalStateException {
        return super.isOpen();
    }

    @Override
    protected UUID _begin() throws DrasatorException {
        assertOpen();
        assertNotInTransaction();

        // Only the id is kept, and this connection is closed at once. Later connections pass mTx
        // as ConnectionContext.TX, which is how _commit, _rollback and queries address this
        // transaction.
        try (DatabaseConnection aConn = connection()) {
            aConn.begin();
            mTx = aConn.getTxId();
        }

        return mTx;
    }

    @Override
    public NamespacesInfo namespaces() throws DrasatorException {
        assertOpen();
        // Namespaces are served through the admin connection, which admin() opens on first use.
        return new DatabaseNamespaces(admin(), mName);
    }

    @Override
    public Collection<TxInfo> transactions() throws DrasatorException {
        try {
            // associateWith runs the kernel lookup with mSubject bound, and any exception it
            // throws goes through propagate.
            return mSubject.associateWith(() -> mKernel.getTransactions(mName)).call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public boolean isStrictParsing() {
        return mStrictParsing;
    }

    @Override
    protected CommitResult _commit() throws DrasatorException {
        assertOpen();
        assertInTransaction();

        // A fresh connection carrying mTx. It is not in a try-with-resources because the catch
        // block still needs it for the rollback before finally closes it.
        DatabaseConnection aConn = connection();
        try {
            return aConn.commit();
        }
        catch (Throwable t) {
            // The superclass's pending changes are cleaned up before the kernel transaction is
            // rolled back.
            cleanupPendingChanges(true);
            try {
                // A transaction the kernel no longer knows needs no rollback, so that case is
                // ignored. Other rollback failures are only logged, so the commit failure is the
                // one thrown.
                aConn.rollback();
            }
            catch (UnknownTransactionException ignored) {
                // ignored
            }
            catch (Exception e) {
                LOGGER.error("There was an unexpected error while rolling back the connection", e);
            }
            // A DrasatorException is rethrown as is. Anything else, including unchecked exceptions
            // and errors, is wrapped in a DrasatorException.
            Throwables.throwIfInstanceOf(t, DrasatorException.class);
            throw new DrasatorException(t);
        }
        finally {
            // Whether commit succeeds or fails, the connection is closed and mTx cleared, so a
            // failed commit leaves no transaction id to commit again.
            aConn.close();
            mTx = null;
        }
    }

    @Override
    public void cleanupTx(boolean theClose) {
        try {
            // mTx is cleared in finally, so even a failing superclass cleanup leaves no
            // transaction id behind.
            super.cleanupTx(theClose);
        }
        finally {
            mTx = null;
        }
    }

    @Override
    protected void _rollback() throws DrasatorException {
        assertOpen();
        assertInTransaction();

        try {
            try (DatabaseConnection aConn = connection()) {
                aConn.rollback();
            }
            // The aliases are reset only after the kernel rollback returns. If it throws, they
            // keep their state, but mTx is still cleared.
            mGraphAliases.reset();
        }
        finally {
            mTx = null;
        }
    }

    /**
     * Nothing is rolled back at this level: mTx is dropped, the admin connection closed and, in
     * finally, the subject logged out if it is still authenticated.
     */
    protected void _close() throws DrasatorException {
        try {
            mTx = null;
            if(mAdminConn != null) {
                mAdminConn.close();
            }
        }
        finally {
            if(mSubject.isAuthenticated()) {
                try {
                    // A session that has already stopped cannot be logged out, so that exception
                    // is ignored and close still completes.
                    mSubject.logout();
                }
                catch (StoppedSessionException ignored) {
                    //Ignore
                }
            }
        }
    }

    @Override
    protected CommitResult applyChanges(final ChangeList<ConnectionChangeType, Object> theChanges, final boolean andCommit) throws DrasatorException {
        // One connection applies the whole change list in order, and it carries mTx when a
        // transaction is open.
        DatabaseConnection aConn = connection();
        try {
            // Each payload is cast by its change type: Add and Remove carry a StatementSource,
            // RemoveContext a Resource and RemoveWithPattern a Statement, while RemoveAll uses no
            // payload.
            theChanges.forEach(theChange -> {
                switch (theChange.getChangeType()) {
                    case Add:
                        aConn.add((StatementSource) theChange.getChange());
                        break;
                    case Remove:
                        aConn.remove((StatementSource) theChange.getChange());
                        break;
                    case RemoveAll:
                        aConn.clearAll();
                        break;
                    case RemoveContext:
                        aConn.clearContext((Resource) theChange.getChange());
                        break;
                    case RemoveWithPattern:
                        // The statement pattern is turned into a SPARQL removal and executed as an
                        // update with a fixed base URI.
                        aConn.update(SPARQLUtil.buildRemoveQuery((Statement) theChange.getChange()), "tag:drasator:api:").execute();
                        break;
                }
            });
        }
        catch (Exception e) {
            // On failure the connection is rolled back and the original exception rethrown; a
            // rollback error is logged or ignored and never replaces it.
            try {
                aConn.rollback();
            }
            catch (UnknownTransactionException ignored) {
                // ignored
            }
            catch (Exception e1) {
                LOGGER.error("There was an unexpected error while rolling back the connection", e1);
            }
            throw e;
        }
        finally {
            // Closed before any commit, because _commit opens its own connection.
            aConn.close();
        }

        // With andCommit false the changes stay in the open transaction and null is returned. With
        // true, _commit applies its own open and in-transaction checks.
        return (andCommit ? _commit() : null);
    }

    @Override
    protected SelectQueryResult _select(final SelectQuery theQuery) {
        try {
            assertOpen();
            // The work is wrapped in a Callable so that associateWith can run it with mSubject
            // bound.
            final Callable<SelectQueryResult> aExecuteSelect = () -> {
                // applyAndCloseOnError closes the read connection only if building or starting the
                // query fails, mapping that failure through propagate. On success the connection
                // stays open, and closeConnection closes it when the result ends.
                return AutoCloser.applyAndCloseOnError(read(theQuery.getSchema()),
                                                       c -> {
                                                           com.selrobex.drasator.query.ReadQuery<SelectQueryResult> aInternalQuery =
                                                                   toQuery(q -> c.select(q.getID(), q.queryString(), q.baseURI()), theQuery);
                                                           // The live result is handed back wrapped with
                                                           // mSubject by BoundSubjectQueryResults, and its end
                                                           // callback owns the connection from here on.
                                                           return BoundSubjectQueryResults.withSubject(aInternalQuery.execute(closeConnection(c)), mSubject);
                                                       },
                                                       KernelDatabaseConnection::propagate);
            };
            return mSubject.associateWith(aExecuteSelect)
                    .call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    protected SelectQueryResult _selectPlan(final SelectPlanQuery theQuery) {
        try {
            assertOpen();
            // Same flow as _select, except that the internal query is built with plan(...) instead
            // of select(...).
            final Callable<SelectQueryResult> aExecutePlan = () -> {
                return AutoCloser.applyAndCloseOnError(read(theQuery.getSchema()),
                                                       c -> {
                                                           com.selrobex.drasator.query.ReadQuery<SelectQueryResult> aInternalQuery =
                                                                   toQuery(q -> c.plan(q.getID(), q.queryString(), q.baseURI()), theQuery);

                                                           return BoundSubjectQueryResults.withSubject(aInternalQuery.execute(closeConnection(c)), mSubject);
                                                       },
                                                       KernelDatabaseConnection::propagate);
            };

            return mSubject.associateWith(aExecutePlan).call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    /**
     * The close runs as the subject. A failure is wrapped in the unchecked QueryExecutionFailure
     * so it fits the callback, and propagate unwraps a DrasatorException cause again.
     */
    private OnQueryEnd closeConnection(DatabaseConnection theConn) {
        return () -> ShiroUtils.executeAs(mSubject, () -> {
            try {
                theConn.close();
            }
            catch (Exception e) {
                throw new QueryExecutionFailure(e);
            }
        });
    }

    @Override
    protected BooleanQueryResult _ask(final BooleanQuery theQuery) {
        try {
            assertOpen();
            // Same flow as _select, with the internal query built by ask(...).
            final Callable<BooleanQueryResult> aExecuteAsk = () -> {
                return AutoCloser.applyAndCloseOnError(read(theQuery.getSchema()),
                        c -> {
                            com.selrobex.drasator.query.ReadQuery<BooleanQueryResult> aInternalQuery = toQuery((ReadQuery<?> q) -> c.ask(q.getID(), q.queryString(), q.baseURI()), theQuery);
                            return BoundSubjectQueryResults.withSubject(aInternalQuery.execute(closeConnection(c)), mSubject);
                        },
                        KernelDatabaseConnection::propagate);
            };

            return mSubject.associateWith(aExecuteAsk).call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    protected GraphQueryResult _graph(final GraphQuery theQuery) {
        try {
            assertOpen();
            // Same flow as _select, with the internal query built by graph(...).
            Callable<GraphQueryResult> aExecuteGraph = () -> {
                return AutoCloser.applyAndCloseOnError(read(theQuery.getSchema()),
                        c -> {
                            com.selrobex.drasator.query.ReadQuery<GraphQueryResult> aInternalQuery = toQuery((ReadQuery<?> q) -> c.graph(q.getID(), q.queryString(), q.baseURI()), theQuery);
                            return BoundSubjectQueryResults.withSubject(aInternalQuery.execute(closeConnection(c)), mSubject);
                        },
                        KernelDatabaseConnection::propagate);
            };

            return mSubject.associateWith(aExecuteGraph).call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    protected InputStream _read(ReadQuery<?> theQuery, FileFormat theFormat) {
        // This connection offers no raw stream of query output; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected PathQueryResult _paths(final PathQuery theQuery) {
        try {
            assertOpen();
            // Same flow as _select, with the internal query built by paths(...).
            Callable<PathQueryResult> aExecutePaths = () -> {
                return AutoCloser.applyAndCloseOnError(read(theQuery.getSchema()),
                        c -> {
                            com.selrobex.drasator.query.ReadQuery<PathQueryResult> aInternalQuery = toQuery((ReadQuery<?> q) -> c.paths(q.getID(), q.queryString(), q.baseURI()), theQuery);
                            return BoundSubjectQueryResults.withSubject(aInternalQuery.execute(closeConnection(c)), mSubject);
                        },
                        KernelDatabaseConnection::propagate);
            };

            return mSubject.associateWith(aExecutePaths).call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    protected void _update(final UpdateQuery theQuery) {
        try {
            assertOpen();
            mSubject.associateWith(() -> {
                // Opened with the read flag false for the query's own schema, and tied to mTx when
                // a transaction is open.
                try (DatabaseConnection aConn = connection(theQuery.getSchema(), false)) {
                    // Write permission on this database is checked before any transaction is
                    // started.
                    Kernels.assertWritePerms(getName());

                    // Example: with no open transaction, autoCommit is true and the update runs
                    // inside its own begin and commit. Inside a user transaction it is false, and
                    // the update stays pending until the user commits.
                    boolean autoCommit = !aConn.isTransactionActive();

                    if (autoCommit) {
                        aConn.begin();
                    }

                    try {
                        toUpdateQuery(aConn, theQuery).execute();

                        if (autoCommit) {
                            aConn.commit();
                        }
                    }
                    catch (Exception e) {
                        // Only a transaction this method started is rolled back, and only while it
                        // is still active. A user transaction is never rolled back here.
                        if (autoCommit && aConn.isTransactionActive()) {
                            aConn.rollback();
                        }
                        throw e;
                    }
                }
            }).run();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    /**
     * Copies limit, offset, dataset, timeout, every parameter and every hint from the API query
     * onto the internal query built by theQueryFactory. The four read methods differ only in the
     * factory they pass.
     */
    private static <T extends QueryResult<?>> com.selrobex.drasator.query.ReadQuery<T> toQuery(Function<ReadQuery<?>, com.selrobex.drasator.query.ReadQuery<T>> theQueryFactory,
                                                                                                 ReadQuery<?> aQuery) {
        com.selrobex.drasator.query.ReadQuery<T> aIndexQuery = theQueryFactory.apply(aQuery)
                .limit(aQuery.limit())
                .offset(aQuery.offset())
                .dataset(aQuery.dataset())
                .timeout(aQuery.timeout());
        aQuery.parameters().forEach(aIndexQuery::parameter);
        aQuery.hints().forEach(aIndexQuery::hint);
        return aIndexQuery;
    }

    /**
     * Update counterpart of toQuery: dataset, timeout, parameters and hints are copied, with no
     * limit or offset. Used here by _update and explain.
     */
    public static com.selrobex.drasator.query.UpdateQuery toUpdateQuery(DatabaseConnection theConnection, UpdateQuery theQuery) {
        com.selrobex.drasator.query.UpdateQuery aIndexQuery = theConnection.update(theQuery.getID(), theQuery.queryString(), theQuery.baseURI())
                .dataset(theQuery.dataset())
                .timeout(theQuery.timeout());
        theQuery.parameters().forEach(aIndexQuery::parameter);
        theQuery.hints().forEach(aIndexQuery::hint);
        return aIndexQuery;
    }

    @Override
    protected String explain(final Query<?> theQuery, Options theOptions) {
        try {
            assertOpen();
            return mSubject.associateWith((Callable<String>) () -> {
                // Unlike the query methods, explain falls back to the connection's schema when the
                // query has none. Example: a query whose getSchema() is null, on a connection
                // whose getSchema() is "s", is explained under "s". _select would open its
                // connection with no REASONING_SCHEMA.
                String schema = theQuery.getSchema();
                if(schema == null) {
                    schema = getSchema();
                }
                try (DatabaseConnection aConn = read(schema)) {
                    if (theQuery instanceof ReadQuery) {
                        ReadQuery<?> aQuery = (ReadQuery<?>) theQuery;
                        // The query is rebuilt with the same settings toQuery copies, but through
                        // the untyped createQuery, so one path serves every read form.
                        com.selrobex.drasator.query.ReadQuery<?> aIndexQuery = ((com.selrobex.drasator.query.ReadQuery<?>)aConn.createQuery(aQuery.getID(), aQuery.queryString(), aQuery.baseURI()))
                                .limit(aQuery.limit())
                                .offset(aQuery.offset())
                                .dataset(aQuery.dataset())
                                .timeout(aQuery.timeout());
                        aQuery.parameters().forEach(aIndexQuery::parameter);
                        aQuery.hints().forEach(aIndexQuery::hint);
                        if (theOptions.is(ExplainOptions.PROFILE)) {
                            // OnQueryEnd.noop is enough here because the surrounding
                            // try-with-resources closes the connection.
                            final ProfiledQueryResult<?, ?> aResults = (ProfiledQueryResult<?, ?>) aIndexQuery.profile(OnQueryEnd.noop());
                            try {
                                QueryResults.consume(aResults);
                            }
                            catch (Exception theE) {
                                // the results are only consumed to collect profiling data, a failure here is ignored
                            }

                            // The profiling data and the plan both come from the consumed result
                            // and are rendered into a single string.
                            return new ProfilingResultsRenderer().render(aResults.getProfilingResults(), aResults.getPlan());
                        }
                        else {
                            return aIndexQuery.explain(theOptions.is(ExplainOptions.VERBOSE));
                        }
                    }
                    else {
                        // Anything that is not a ReadQuery is cast to UpdateQueryImpl. Any other
                        // Query type fails with ClassCastException, which propagate wraps.
                        return toUpdateQuery(aConn, (UpdateQueryImpl) theQuery)
                                .explain(theOptions.is(ExplainOptions.VERBOSE));
                    }
                }
            }).call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        // The new query holds this connection and starts with the connection's reasoning setting;
        // the builders below differ only in the query class.
        return new SelectQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new SelectPlanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new GraphQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public PathQuery paths(String theQuery, String theBase) throws DrasatorException {
        assertOpen();
        return new PathQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new BooleanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new UpdateQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public AdminConnection admin() throws DrasatorException {
        assertOpen();
        // A closed admin connection is replaced instead of returned, so the result is open as of
        // this check.
        if(mAdminConn == null || !mAdminConn.isOpen()) {
            // Connects to the embedded server, not to mKernel directly.
            mAdminConn = AdminConnectionConfiguration.toEmbeddedServer()
                    .connect()
            ;
        }
        return mAdminConn;
    }


    public long size() throws DrasatorException {
        assertOpen();
        // The cast unboxes the option value, so a null value fails with NullPointerException.
        boolean aExact = (Boolean) mOptions.get(ConnectionConfiguration.EXACT_SIZE);
        if(aExact) {
            // Only the exact count calls pushOutstanding first; the plain size is read without it.
            pushOutstanding();
        }
        try (DatabaseConnection aConn = read()) {
            return aExact ? aConn.exactSize() : aConn.size();
        }
    }

    @Override
    public Exporter export() throws DrasatorException {
        assertOpen();
        // serverExport writes a file in the server's export directory and returns a summary, while
        // export streams to the caller's output. Both go through _export.
        return new AbstractExporter() {
            @Override
            protected String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, final File theObfuscationConfig) {
                // The export directory is taken from the kernel configuration and resolved against
                // the kernel home.
                Path aRoot = DrasatorConfiguration.getDirectory(mKernel.getHome(), mKernel.getConfiguration().get(DrasatorConfiguration.EXPORT_DIR)).toPath();

                if (Files.notExists(aRoot)) {
                    try {
                        Files.createDirectories(aRoot);
                    }
                    catch (IOException theE) {
                        throw new DrasatorException("Export directory " + aRoot + " does not exist and cannot be created", theE);
                    }
                }

                String aDate = Dates.date(new Date());

                FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);
                // The compression extension, if any, is appended directly after the format's
                // default extension.
                final String aExtension = theFormat.defaultExtension() + (aCompression == null ? "" : aCompression.extension());

                // Example: for database "db" and a full extension "ttl", the first name tried is
                // db-<date>.ttl. If that exists, db-<date>.0.ttl is tried, then db-<date>.1.ttl,
                // until an unused name is found.
                Path aExportFile = aRoot.resolve(mName + "-" + aDate + "." + aExtension);

                int aCount = 0;

                while (Files.exists(aExportFile)) {
                    aExportFile = aRoot.resolve(mName + "-" + aDate + "." + (aCount++) + "." + aExtension);
                }

                // I/O errors become DrasatorException. The stopwatch times only the write, and the
                // summary reports the count, database, absolute path and elapsed time.
                try (OutputStream aOut = Files.newOutputStream(aExportFile)) {
                    Stopwatch aStopwatch = Stopwatch.createStarted();

                    final long aSize = _export(theContexts, theFormat, aOut, theObfuscationConfig);

                    return String.format("Exported %,d statements from %s to %s in %s", aSize, mName,
                                         aExportFile.toAbsolutePath(), aStopwatch);
                }
                catch (IOException e) {
                    throw new DrasatorException(e);
                }
            }

            @Override
            protected void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, final File theObfuscationConfig) {
                _export(theContexts, theFormat, theOutput, theObfuscationConfig);
            }

            protected long _export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, final File theObfuscationConfig) {
                // A separate connection with transaction monitoring off and the read flag true.
                // Its own begin and commit bracket the export, independent of mTx handling in
                // _commit.
                final DatabaseConnection aConn = connection(getSchema(), Options.of(ConnectionContext.TX_MONITORING_ENABLED, false), true);

                try {
                    aConn.begin();

                    // The monitor records an Export process for this database under the token's
                    // principal. The monitor and the statement source are both closed when the
                    // block ends.
                    try (
                            ProcessMonitor monitor = mKernel.getProcessManager()
                                    .createMonitor(ProcessType.Export, null,
                                                   mName, mAuthenticationToken.getPrincipal().toString());
                            StatementSource aSrc = aConn.export(theContexts.isEmpty() ? ImmutableList.of(Contexts.DEFAULT) : theContexts, monitor).orElse(StatementSources.empty());
                    ) {

                        OutputStream aOut = theOutput;
                        RDFFormat aFormat = theFormat;

                        FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);
                        if (aCompression != null) {
                            // For a compressed format, statements are written in the base format
                            // through a compressing wrapper.
                            aOut = aCompression.compress(aOut);
                            aFormat = RDFFormats.baseFormat(theFormat);
                        }

                        RDFWriter aWriter;
                        Namespaces aNamespaces;

                        if (theObfuscationConfig != null) {
                            try {
                                RDFObfuscator aObfuscator = new RDFObfuscator(
                                        (theObfuscationConfig == DEFAULT_OBFUSCATION) ? null : theObfuscationConfig.getAbsolutePath()
                                );
                                aWriter = RDFWriters2.createObfuscatedWriter(aFormat, aOut, aObfuscator);
                                aNamespaces = aObfuscator.namespaces();
                            }
                            catch (Exception e) {
                                throw new DrasatorException("There was an error parsing the obfuscation configuration for the export", e);
                            }
                        }
                        else {
                            aWriter = RDFWriters.to(aOut, aFormat).get();
                            // Without a configuration file, the database's own namespaces go to
                            // the writer.
                            aNamespaces = aConn.getNamespaces();
                        }

                        // Returns the number of statements written. Progress goes to the monitor's
                        // reporter, or nowhere if it has none.
                        final long aWrite = StatementSources.write(aSrc, Optional.of(aNamespaces), aWriter, monitor.reporter().orElse(ProgressReporter.SILENT));
                        // Only the compressing wrapper made here is closed; an uncompressed
                        // theOutput is left open for its owner.
                        if (aCompression != null) {
                            aOut.close();
                        }
                        // The commit happens only after every statement has been written.
                        aConn.commit();

                        return aWrite;
                    }
                    catch (Throwable t) {
                        // Any failure, including errors, rolls back the export transaction before
                        // being rethrown.
                        aConn.rollback();

                        // DrasatorException, other unchecked exceptions and errors are rethrown as
                        // they are. Only checked exceptions are wrapped.
                        Throwables.propagateIfPossible(t, DrasatorException.class);
                        throw new DrasatorException(t);
                    }
                }
                finally {
                    // The export connection is closed on every path, after commit or rollback.
                    aConn.close();
                }
            }

            @Override
            protected boolean hasContexts() {
                // True when at least one named graph holds a statement; it runs through this
                // connection's own ask.
                return (boolean) ask("ask { graph ?g { ?s ?p ?o } }").execute();
            }
        };
    }

    @Override
    public DataModel generateModel(DataModelFormat theInputFormat, Options theOptions) throws DrasatorException {
        try {
            assertOpen();

            return mSubject.associateWith((Callable<DataModel>) () -> {
                // Opened with the read flag false and closed once the model has been built.
                try (DatabaseConnection aConn = connection()) {
                    // The caller's options are copied before the input format is added. An empty
                    // result becomes an IllegalArgumentException, which propagate wraps in a
                    // DrasatorException.
                    Options aInputOptions = theOptions.copy().set(DataModelGeneratorOptions.INPUT_FORMAT, theInputFormat);
                    return aConn.generateDataModel(aInputOptions)
                            .map(DataModelBuilder::build)
                            .orElseThrow(() -> new IllegalArgumentException("Cannot generate schema from " + theInputFormat + " input"));
                }
            }).call();
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    /*
     * Rethrows DrasatorException, NullPointerException and IllegalStateException as they are, unwraps a DrasatorException
     * carried by a QueryExecutionFailure, and wraps anything else in a DrasatorException.
     */
    private static RuntimeException propagate(Throwable e) throws RuntimeException {
        // This never returns normally. The return type lets callers write "throw propagate(e)". A
        // QueryExecutionFailure whose cause is not a DrasatorException is wrapped whole.
        Throwables.propagateIfInstanceOf(e, DrasatorException.class);
        Throwables.propagateIfInstanceOf(e, NullPointerException.class);
        Throwables.propagateIfInstanceOf(e, IllegalStateException.class);

        // A close failure from closeConnection arrives here as a QueryExecutionFailure, so a
        // DrasatorException inside it is rethrown unwrapped.
        if (e instanceof QueryExecutionFailure) {
            if (e.getCause() instanceof DrasatorException) {
                throw (DrasatorException) e.getCause();
            }
        }

        throw new DrasatorException(e);
    }

    public Kernel getKernel() {
        return mKernel;
    }

    /**
     * Returns the same alias instance that is passed to every DatabaseConnection opened here.
     */
    public GraphAliases graphAliases() {
        return mGraphAliases;
    }
}
