/*
 * Implements a database connection that carries out every operation as a call on an HttpClient to
 * one server. The query objects made by the factory methods call back into the protected
 * underscore methods, and each of those builds its request through newQueryRequest. That method
 * first pushes any deferred transaction begin and any buffered changes, so the server knows the
 * transaction the request names. Transactions start lazily: _begin only picks a UUID and sets
 * mNeedsRemoteBegin, and the begin is sent later by a push, a change batch or a query. Commit and
 * rollback skip the server when it never learned of the transaction. Graph alias changes live in
 * an HttpGraphAliases object that is created on demand, and they are folded into the pending
 * changes on each push.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.ExplainOptions;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.impl.UpdateQueryImpl;
import com.selrobex.drasator.query.AbstractGraphAliases;
import com.selrobex.drasator.query.GraphAliases;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Statement;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;

import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.http.auth.Credentials;

/**
 * <p>An implementation of the {@link com.selrobex.drasator.api.Connection Connection} interface which operates over HTTP.</p>
 *
 * @see HttpDriver
 */
public final class HttpConnection extends AbstractConnection implements Connection {

    /**
     * HTTP client owned by this connection: _close closes it, and once it is closed isOpen reports
     * false.
     */
    private final HttpClient mClient;
    /**
     * Server root, which is the connect URI resolved against "/". admin() uses it to reach the
     * same server.
     */
    private final String mServerURL;
    /**
     * Admin connection opened by admin() on first use and reopened when found closed. _close
     * closes it together with this connection.
     */
    private AdminConnection mDBMS;
    /**
     * Current transaction id, or null outside a transaction. It can be seeded from the TX option,
     * and _begin sets it before the server has heard of the transaction.
     */
    private UUID mTxId;
    // does the transaction still have to be started remotely?
    private boolean mNeedsRemoteBegin = false;
    // options passed in when acquiring this connection
    private final Options mOptions;
    // graph alias service
    private final AtomicReference<HttpGraphAliases> mGraphAliases = new AtomicReference<>(null);

    /**
     * The database name comes from the DATABASE option. The base class gets a one-time statement
     * source built from parser configs taken from the same options.
     */
    private HttpConnection(String theServerURL, Views<Connection> theViews, HttpClient theClient, Options theOptions) throws DrasatorException {
        super(theOptions.get(ConnectionConfiguration.DATABASE), theViews, theOptions, StreamStatementSources.oneTime(ParserConfigs.create(theOptions)));

        mServerURL = theServerURL;
        mClient = theClient;
        mOptions = theOptions;
        // A connection acquired with the TX option joins that transaction. mNeedsRemoteBegin stays
        // false, so no begin is ever sent for it.
        mTxId = theOptions.get(ConnectionConfiguration.TX);
    }

    static HttpConnection create(Views<Connection> theViews, URI theURI, String theUsername, String thePassphrase, Options theOptions) throws DrasatorException {
        try {
            final HttpClient aClient = new HttpClientImpl(theURI.toURL(), theOptions);

            try {
                // A null passphrase fails in toCharArray, and that failure is handled by the outer
                // catch like any other.
                Options aConnectionOpts = aClient.connect(theUsername, thePassphrase.toCharArray());

                // The options returned by the server's login are combined with the caller's
                // options.
                return new HttpConnection(theURI.resolve("/").toString(), theViews, aClient, Options.combine(aConnectionOpts, theOptions));
            }
            catch (Exception e) {
                // Closing here means a failed login or construction leaves no client open; the
                // failure is then rethrown to the outer handler. The outer catch also sees
                // failures from toURL and from building the client.
                aClient.close();
                throw e;
            }
        }
        catch (Exception e) {
            // Only this exact message gets host:port added. Every other failure is converted by
            // Client.toDrasatorException.
            if ("Connection refused".equals(e.getMessage())) {
                // For a URI with host h and port 5820, the message reads "Connection refused:
                // h:5820".
                throw new DrasatorException("Connection refused: "+theURI.getHost() + ":"+theURI.getPort(), e);
            }
            throw Client.toDrasatorException(e);
        }
    }

    /**
     * Same flow as the username form, but it logs in with HTTP Credentials, which the driver takes
     * from ConnectionCredentials.
     */
    static HttpConnection create(Views<Connection> theViews, URI theURI, Credentials theCredentials, Options theOptions) throws DrasatorException {
        try {
            final HttpClient aClient = new HttpClientImpl(theURI.toURL(), theOptions);

            try {
                Options aConnectionOpts = aClient.connect(theCredentials);

                return new HttpConnection(theURI.resolve("/").toString(), theViews, aClient, Options.combine(aConnectionOpts, theOptions));
            }
            catch (Exception e) {
                aClient.close();
                throw e;
            }
        }
        catch (Exception e) {
            if ("Connection refused".equals(e.getMessage())) {
                throw new DrasatorException("Connection refused: "+theURI.getHost() + ":"+theURI.getPort(), e);
            }
            throw Client.toDrasatorException(e);
        }
    }

    public HttpClient getClient() {
        return mClient;
    }

    /**
     * Non-null right after _begin, even though the server may not know the transaction until the
     * first push.
     */
    public UUID getTxId() {
        return mTxId;
    }

    /**
     * Each overload fills in defaults (not verbose, no format, no profiling) and ends in the
     * five-argument form.
     */
    protected QueryRequest newQueryRequest(Query<?> theQuery) {
        return newQueryRequest(theQuery, false);
    }

    protected QueryRequest newQueryRequest(Query<?> theQuery, boolean theVerbose) {
        return newQueryRequest(theQuery, theVerbose, null);
    }

    protected QueryRequest newQueryRequest(Query<?> theQuery, FileFormat theFormat) {
        return newQueryRequest(theQuery, false, theFormat);
    }

    protected QueryRequest newQueryRequest(Query<?> theQuery, boolean theVerbose, FileFormat theFormat) {
        return newQueryRequest(theQuery, theVerbose, theFormat, false);
    }

    protected QueryRequest newQueryRequest(Query<?> theQuery, boolean theVerbose, FileFormat theFormat, boolean theProfile) {
        // A query in a transaction names it, so the server must know it: the deferred begin and the buffered changes
        // go first (as size() does), else a transaction with no change yet is unknown to the server.
        pushOutstanding();

        // Non-read queries such as updates send -1 for both limit and offset. Read queries send
        // their own values.
        long aLimit = -1;
        long aOffset = -1;
        if (theQuery instanceof ReadQuery) {
            ReadQuery aReadQuery = (ReadQuery) theQuery;
            aLimit = aReadQuery.limit();
            aOffset = aReadQuery.offset();
        }

        // The server is asked to refresh graph aliases only when alias changes were pending.
        // pushOutstanding above has already queued them, and marking them unchanged here stops
        // later requests from asking again.
        boolean aRefreshGA = !getOutstandingGraphAliases().isEmpty();
        markGraphAliasesUnchanged();

        return QueryRequest.newRequest(theQuery.queryString(), theQuery.baseURI())
                           .schema(theQuery.getSchema())
                           .limit(aLimit)
                           .offset(aOffset)
                           .dataset(theQuery.dataset())
                           .tx(mTxId)
                           .timeout(theQuery.timeout())
                           .parameters(theQuery.parameters())
                           .verbose(theVerbose)
                           .format(theFormat)
                           .refreshGraphAliases(aRefreshGA)
                           .hints(theQuery.hints())
                           .profile(theProfile)
                           .build();
    }

    protected BooleanQueryResult _ask(BooleanQuery theQuery) {
        // The client returns the boolean answer, which is wrapped as a result object.
        return new BooleanQueryResultImpl(mClient.ask(newQueryRequest(theQuery)));
    }

    protected GraphQueryResult _graph(GraphQuery theQuery) {
        return mClient.graph(newQueryRequest(theQuery));
    }

    protected PathQueryResult _paths(PathQuery theQuery) {
        return mClient.paths(newQueryRequest(theQuery));
    }

    protected InputStream _read(ReadQuery<?> theQuery, FileFormat theFormat) {
        // Returns the raw response stream in the requested format rather than parsed results.
        return mClient.executeReadQuery(newQueryRequest(theQuery, theFormat));
    }

    protected void _update(UpdateQuery theQuery) {
        mClient.update(newQueryRequest(theQuery));
    }

    /**
     * Override the default behavior to always clean up the pending changes as if the connection were closing.
     */
    @Override
    protected void cleanupPendingChanges(boolean theClose) {
        super.cleanupPendingChanges(true);
    }

    @Override
    public boolean isReasoningEnabled() {
        // Reasoning counts as enabled whenever a schema is set, even when REASONING_ENABLED is
        // false. Enabled reasoning also turns off the single-change shortcut in applyChanges.
        return getSchema() != null || mOptions.is(ConnectionConfiguration.REASONING_ENABLED);
    }

    @Override
    public String getSchema() {
        return mOptions.get(ConnectionConfiguration.REASONING_SCHEMA);
    }

    @Override
    protected String explain(Query<?> theQuery) {
        return explain(theQuery, false);
    }

    protected String explain(Query theQuery, boolean theVerbose) {
        // Sends the query to be explained rather than executed, with the verbose flag carried in
        // the request.
        return mClient.explain(newQueryRequest(theQuery, theVerbose));
    }

    @Override
    protected String explain(Query<?> theQuery, Options theOptions) {
        // Reads both the VERBOSE and PROFILE explain options and forwards them. No result format
        // is set.
        return mClient.explain(newQueryRequest(theQuery, theOptions.is(ExplainOptions.VERBOSE), null, theOptions.is(ExplainOptions.PROFILE)));
    }

    protected SelectQueryResult _select(SelectQuery theQuery) {
        return mClient.select(newQueryRequest(theQuery));
    }

    protected SelectQueryResult _selectPlan(SelectPlanQuery theQuery) {
        return mClient.plan(newQueryRequest(theQuery));
    }

    @Override
    public String toString() {
        return String.format("Connection{%s/%s}", mServerURL, name());
    }

    public boolean isStrictParsing() {
        return false;
    }

    public Exporter export() throws DrasatorException {
        // Each call returns a new exporter bound to this connection.
        return new HttpExporter(this);
    }

    public DataModel generateModel(DataModelFormat theInputFormat, Options theOptions) throws DrasatorException {
        return mClient.generateModel(theInputFormat, theOptions);
    }

    public AdminConnection admin() throws DrasatorException {

        // The cached admin connection is reused while it is open; otherwise a new one is opened to
        // the same server.
        if (mDBMS == null || !mDBMS.isOpen()) {
            Supplier<ConnectionCredentials> aCredSupplier = mOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER);

            AdminConnectionConfiguration aCC;
            // Without a credential supplier, the admin connection logs in with the USERNAME and
            // PASSWORD options. With a supplier, the supplier itself is handed over instead.
            if (aCredSupplier == null) {
                aCC = AdminConnectionConfiguration.toServer(mServerURL)
                                                                .credentials(mOptions.get(ConnectionConfiguration.USERNAME),
                                                                             mOptions.get(ConnectionConfiguration.PASSWORD));
                // a token (the CLI's --token) goes as a bearer token to the admin routes too
                aCC.set(ConnectionConfiguration.IS_TOKEN, mOptions.get(ConnectionConfiguration.IS_TOKEN));
            }
            else {
                aCC = (AdminConnectionConfiguration) AdminConnectionConfiguration.toServer(mServerURL)
                                                                .credentialSupplier(aCredSupplier);
            }

            mDBMS = aCC.connect();
        }

        return mDBMS;
    }

    public NamespacesInfo namespaces() throws DrasatorException {
        // Namespaces are read through the admin connection, so this call may open one.
        return new DatabaseNamespaces(admin(), name());
    }

    public Collection<TxInfo> transactions() throws DrasatorException {
        return mClient.transactions(name());
    }

    public SelectQuery select(String theQuery, String theBase) throws DrasatorException {
        // Each factory checks that the connection is open and returns an unexecuted query bound to
        // this connection. Executing that query calls back into the matching underscore method.
        assertOpen();
        return new SelectQueryImpl(this, theQuery, theBase);
    }

    @Override
    public SelectPlanQuery selectPlan(String theQuery) throws DrasatorException {
        // The default base URI is the same tag base that pattern removals use.
        return selectPlan(theQuery, "tag:drasator:api:");
    }

    public SelectPlanQuery selectPlan(String theQuery, String theBase) throws DrasatorException {
        assertOpen();
        return new SelectPlanQueryImpl(this, theQuery, theBase);
    }

    public GraphQuery graph(String theQuery, String theBase) throws DrasatorException {
        assertOpen();
        return new GraphQueryImpl(this, theQuery, theBase);
    }

    public PathQuery paths(String theQuery, String theBase) throws DrasatorException {
        assertOpen();
        return new PathQueryImpl(this, theQuery, theBase);
    }

    public BooleanQuery ask(String theQuery, String theBase) throws DrasatorException {
        assertOpen();
        return new BooleanQueryImpl(this, theQuery, theBase);
    }

    public UpdateQuery update(String theQuery, String theBase) throws DrasatorException {
        assertOpen();
        return new UpdateQueryImpl(this, theQuery, theBase);
    }

    protected UUID _begin() throws DrasatorException {
        try {
            // No server call happens here; the begin waits for beginRemote. A transaction that
            // never sends anything therefore costs no round trip to begin.
            UUID aTxId = UUID.randomUUID();
            mTxId = aTxId;
            mNeedsRemoteBegin = true;
        }
        catch (DrasatorException e) {
            throw Client.toDrasatorException(e);
        }

        return mTxId;
    }

    protected void beginRemote() {
        // Sends the deferred begin, together with the reasoning schema, at most once per
        // transaction. The flag is cleared only after the call returns, so a failed begin leaves
        // it set and a later push tries again.
        if (mNeedsRemoteBegin) {
            mClient.begin(mTxId, getSchema());
            mNeedsRemoteBegin = false;
        }
    }

    protected void _rollback() throws DrasatorException {
        try {
            // if the tx doesn't exist on the server don't bother trying to roll it back
            if (!mNeedsRemoteBegin) {
                mClient.rollback(mTxId);
            }
            // reset the outstanding changes. We want to do this whether or not we need to roll back remotely,
            // because we might need to "forget" about our graph aliases.
            ifGraphAliasesEnabled(AbstractGraphAliases::reset);
        }
        catch (DrasatorException e) {
            throw Client.toDrasatorException(e);
        }
    }

    @Override
    public void cleanupTx(boolean theClose) {
        super.cleanupTx(theClose);

        // With the id cleared, pushOutstanding sends nothing until the next _begin.
        mTxId = null;
        // reset our flag after the tx has been completely cleaned up, no need to try to begin a tx anymore.
        mNeedsRemoteBegin = false;
    }

    protected CommitResult _commit() throws DrasatorException {

        // if there was nothing to commit and we never started that tx then avoid sending the commit.
        if (mNeedsRemoteBegin) {
            // Every path in this class that sends changes sends the begin first. So when the begin
            // is still pending, nothing reached the server, and an empty (0, 0) result is returned
            // without a call.
            return new CommitResult(0, 0);
        }
        else {
            try {
                return mClient.commit(mTxId);
            }
            catch (DrasatorException e) {
                throw Client.toDrasatorException(e);
            }
        }
    }

    @Override
    public final boolean isOpen() throws IllegalStateException {
        // Both conditions must hold: closing the HTTP client alone is enough to make this report
        // closed.
        return super.isOpen() && !mClient.isClosed();
    }

    protected void _close() throws DrasatorException {
        // The admin connection exists only if admin() was called at some point.
        mClient.close();
        if (mDBMS != null) {
            mDBMS.close();
        }
    }

    /**
     * Sends a batch of buffered changes. A batch of exactly one change, with reasoning off and no
     * pattern removal, goes in one request that can also begin and commit. Any other batch begins
     * if needed, sends changes one by one, then commits if asked, and returns null when doCommit
     * is false.
     */
    protected CommitResult applyChanges(ChangeList<ConnectionChangeType, Object> theChanges, boolean doCommit) throws DrasatorException {
        try {
            if (theChanges.size() == 1 && !isReasoningEnabled()) {
                // do the change and, if commit is desired, commit+begin in one operation
                Change<ConnectionChangeType, Object> aChange = theChanges.iterator().next();
                if (aChange.getChangeType() != ConnectionChangeType.RemoveWithPattern) {
                    // For example, a fresh transaction with doCommit true yields BEGIN_AND_COMMIT,
                    // so one request begins, applies and commits. The flag is cleared before the
                    // call, so no second begin follows even if that request fails.
                    HttpClient.TxAction aAction = computeTxAction(mNeedsRemoteBegin, doCommit);
                    mNeedsRemoteBegin = false;
                    return mClient.applyChange(mTxId, aChange, aAction);
                }
            }

            // otherwise, begin if needed and do each change one-by-one
            beginRemote();
            for (Change<ConnectionChangeType, Object> aChange : theChanges) {

                switch(aChange.getChangeType()) {
                    case RemoveWithPattern:
                        // A pattern removal is sent as a SPARQL update in the transaction instead
                        // of as a change request.
                        removeWithPattern((Statement)aChange.getChange());
                        break;
                    default:
                        mClient.applyChange(mTxId, aChange);
                }
            }

            // beginRemote above has already cleared the pending flag, so _commit here always calls
            // the server.
            return doCommit ? _commit() : null;
        }
        catch (DrasatorException e) {
            throw Client.toDrasatorException(e);
        }
    }

    private HttpClient.TxAction computeTxAction(boolean doBegin, boolean doCommit) {
        // Maps the two flags to one action: begin pending with commit gives BEGIN_AND_COMMIT,
        // begin alone BEGIN, commit alone COMMIT, and neither NONE.
        return doBegin
            ? (doCommit ? HttpClient.TxAction.BEGIN_AND_COMMIT : HttpClient.TxAction.BEGIN)
            : (doCommit ? HttpClient.TxAction.COMMIT : HttpClient.TxAction.NONE);
    }

    private void removeWithPattern(Statement theStmt) throws DrasatorException {
        // The pattern is removed by a SPARQL update inside the current transaction, with
        // "tag:drasator:api:" as the base URI.
        mClient.update(QueryRequest.newRequest(SPARQLUtil.buildRemoveQuery(theStmt), "tag:drasator:api:").tx(mTxId).build());
    }

    public long size() throws DrasatorException {
        try {
            // With EXACT_SIZE set, buffered changes are pushed first and the server is asked for
            // the exact size under the transaction id. Otherwise the client's size call is used,
            // which takes no transaction id.
            if (mOptions.get(ConnectionConfiguration.EXACT_SIZE)) {
                pushOutstanding();
                return mClient.exactSize(mTxId);
            }
            return mClient.size();
        }
        catch (DrasatorException e) {
            throw Client.toDrasatorException(e);
        }
    }

    /**
     * Both helpers return the default or do nothing until graphAliases() has created the alias
     * object, so connections that never use aliases skip all alias work.
     */
    private <T> T ifGraphAliasesEnabled(Function<HttpGraphAliases, T> func, T dflt) {
        HttpGraphAliases ga = mGraphAliases.get();
        return ga == null ? dflt : func.apply(ga);
    }

    private void ifGraphAliasesEnabled(Consumer<HttpGraphAliases> action) {
        HttpGraphAliases ga = mGraphAliases.get();
        if (ga != null) {
            action.accept(ga);
        }
    }

    private List<Change<ConnectionChangeType, Object>> getOutstandingGraphAliases() {
        return ifGraphAliasesEnabled(HttpGraphAliases::getChanges, Collections.emptyList());
    }

    private void markGraphAliasesUnchanged() {
        ifGraphAliasesEnabled(HttpGraphAliases::markUnchanged);
    }

    @Override
    public void pushOutstanding() throws DrasatorException {
        // Alias changes are fed to the change collector so they go out with the other buffered
        // changes, and that needs a transaction. They stay marked as changed here; newQueryRequest
        // clears them after deciding whether to ask for a refresh.
        List<Change<ConnectionChangeType, Object>> gaChanges = getOutstandingGraphAliases();
        if (!gaChanges.isEmpty()) {
            assertInTransaction();
            gaChanges.forEach(mCollector::apply);
        }

        // Outside a transaction nothing is pushed and no begin is sent.
        if (mTxId != null) {
            // a tx (empty or not) is a prereq for the changes
            beginRemote();

            // super will actually send the changes to the server
            super.pushOutstanding();
        }
    }

    public Map<String, Object> currentStatus() throws DrasatorException {
        // The status comes straight from the client, with no transaction id involved.
        return getClient().status();
    }

    public GraphAliases graphAliases() {
        // this needs to be thread safe
        return mGraphAliases.updateAndGet(ga -> ga != null ? ga : new HttpGraphAliases(this));
    }
}
