/*
 * Wraps an HTTP connection to one remote node's database so that a coordinator can run distributed
 * transactions on it. Transactions are driven through the connection's HTTP client: begin and
 * replicate are client calls, and prepare, commit and rollback are POSTs to transaction endpoints
 * keyed by the transaction id. Reads, metadata calls and query factories go to the same
 * HttpConnection. The field mTx holds the id set by begin and is cleared by commit or rollback, so
 * the no-argument commit and rollback act on the transaction last begun, and size reads from the
 * client while one is open. The connection is opened in the constructor, except for the system
 * database, and released by close.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.GetterImpl;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.impl.UpdateQueryImpl;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.protocols.http.client.HttpOptions;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Throwables;
import com.google.common.io.Closer;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PackConnectionImpl implements PackConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackConnectionImpl.class);

    /**
     * Sent as the CONNECTION_TYPE option by withCredentials on each connection this class opens.
     */
    public static String CONNECTION_TYPE = "pack";

    /**
     * The database to which we are connecting
     */
    private final String mDb;
    /**
     * Server URL of the remote node; it is used to open the connection and appears in toString and
     * in the connect debug log.
     */
    private final String mServerURL;
    /**
     * Node identifier, read only by the transaction debug log lines.
     */
    private final String mId;

    /**
     * The current transaction id, if any
     */
    private UUID mTx;
    /**
     * All reads, queries and transaction calls go through this connection; it is null for the
     * system database, and close checks for that.
     */
    private final HttpConnection mConnection;

    /**
     * Closed last by close, after mConnection, with any IOException from it ignored.
     */
    private final Closer mCloser = Closer.create();

    /**
     * Handed to each connection configuration by withCredentials as its credential supplier.
     */
    private Supplier<ConnectionCredentials> mCredsSupplier;

    /**
     * The remote connection is opened eagerly, so construction can throw DrasatorException.
     */
    public PackConnectionImpl(final String theDb,
                              final String theURL,
                              final String theId,
                              final Supplier<ConnectionCredentials> theCredsSupplier) {
        mDb = theDb;
        mServerURL = theURL;
        mId = theId;

        // Must be assigned before openConnection runs below, because withCredentials reads it
        // while building the configuration.
        mCredsSupplier = theCredsSupplier;

        // no remote connection is opened for the system database
        mConnection = "system".equals(theDb) ? null : openConnection();
    }

    /**
     * Augment the given {@code theConfig} with the credentials for the logged in user.
     *
     * @param theConfig the configuration onto which credentials are to be added
     * @param <T>       the type of the connection configuration
     * @return the augmented configuration
     */
    private <T extends LoginConnectionConfiguration> T withCredentials(final T theConfig) {
        // The remote node is told to run as whichever user is authenticated at the moment the
        // connection is opened, via RUN_AS_USER, while the login itself uses mCredsSupplier.
        String aCurrentUser = ShiroUtils.getAuthenticatedUsername();

        LOGGER.debug("Connecting to remote url {} as {}", mServerURL, aCurrentUser);

        // The same configuration object is changed in place and returned, so the caller's chain of
        // calls continues on it.
        theConfig.credentialSupplier(mCredsSupplier)
                 .set(ConnectionConfiguration.RUN_AS_USER, aCurrentUser)
                 .set(ConnectionConfiguration.CONNECTION_TYPE, CONNECTION_TYPE)
                 .set(LoginConnectionConfiguration.KRB5_REVERSE_DNS, false);
        return theConfig;
    }

    private HttpConnection openConnection() throws DrasatorException {
        // Builds a configuration for mDb on mServerURL with binary as the default RDF format, adds
        // credentials, connects, and narrows the result to HttpConnection, which the transaction
        // methods need for getClient.
        return withCredentials(ConnectionConfiguration.to(mDb)
                                                      .server(mServerURL)
                                                      .set(HttpOptions.DEFAULT_RDF_FORMAT, RDFFormats.BINARY))
                       .connect()
                       .as(HttpConnection.class);
    }

    public String name() {
        return mDb;
    }

    @Override
    public String toString() {
        // For example, a node at server URL U holding database db1 prints as Node(U; db=db1).
        return String.format("Node(%s; db=%s)", mServerURL, mDb);
    }

    @Override
    public String getName() {
        return mDb;
    }

    @Override
    public Map<String, Object> currentStatus() throws DrasatorException {
        return mConnection.currentStatus();
    }

    @Override
    public void close() throws DrasatorException {
        // The finally block makes the Closer close even when closing the remote connection throws;
        // a DrasatorException from that close still propagates to the caller.
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        }
        finally {
            try {
                mCloser.close();
            }
            catch (IOException e) {
                // ignored
            }
        }
    }

    @Override
    public void begin(final UUID theTxId, final String theSchema) throws DrasatorException {
        LOGGER.debug("remote begin transaction - node {}, tx {}", mId, theTxId);
        // mTx is set only after the client's begin returns, so a failed begin leaves the previous
        // value in place.
        final HttpClient aClient = mConnection.getClient();
        aClient.begin(theTxId, theSchema);
        mTx = theTxId;
    }

    @Override
    public CommitResult commit(final UUID theTxId) throws DrasatorException {
        LOGGER.debug("remote commit transaction - node {}, tx {}", mId, theTxId);
        try {
            final HttpClient aClient = mConnection.getClient();
            // The commit is a POST to transaction/commit/<id>, resolved against the client's base
            // URL, and the response body is read back as a CommitResult.
            final HttpPost aPost = new HttpPost(aClient.url("transaction/commit/" + theTxId));
            return ApacheHttp.HttpResponses.toObject(aClient.execute(aPost), CommitResult.class);
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged. Any other exception, runtime ones
            // included, is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            // Cleared whether or not the commit succeeded, so after a failed commit the
            // no-argument commit and rollback no longer point at that transaction, and size reads
            // from the connection again.
            mTx = null;
        }
    }


    @Override
    public void prepare(final UUID theTxId) throws DrasatorException {
        LOGGER.debug("remote prepare transaction - node {}, tx {}", mId, theTxId);
        try {
            final HttpClient aClient = mConnection.getClient();
            final HttpPost aPost = new HttpPost(aClient.url("transaction/prepare/" + theTxId));
            // The response is consumed and discarded, so success means only that execute returned
            // without throwing. Unlike commit and rollback, prepare leaves mTx set, because the
            // transaction stays open.
            ApacheHttp.HttpResponses.consume(aClient.execute(aPost));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void replicate(final UUID theTxId, final TransactionData theData) throws DrasatorException {
        LOGGER.debug("remote replicate transaction - node {}, tx {}", mId, theTxId);
        try {
            final HttpClient aClient = mConnection.getClient();
            @SuppressWarnings("unchecked")
            final Change<IndexChange, StatementSource> aData = (Change<IndexChange, StatementSource>) theData.getData();
            // The converted change is applied on the remote node under theTxId through the client.
            aClient.applyChange(theTxId, convertChange(aData));
        }
        catch (ClassCastException e) {
            // The offending data is logged at debug level together with the exception before it is
            // wrapped in a DrasatorException.
            LOGGER.debug("There was an unexpected data replication type: {}", theData.getData(), e);

            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        catch (Exception e) {
            // propagateIfPossible rethrows DrasatorException, RuntimeException and Error as they
            // are. Unlike the other methods, an IllegalArgumentException from convertChange
            // therefore escapes unwrapped, and only checked exceptions are wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Maps index change types onto connection change types: Add and Remove carry the statement
     * source unchanged, ClearAll becomes RemoveAll with the same source, and ClearContext becomes
     * RemoveContext carrying only the source's context. Any other type is rejected with an
     * IllegalArgumentException whose message includes the change payload.
     */
    private Change<ConnectionChangeType, Object> convertChange(final Change<IndexChange, StatementSource> theChange) {
        switch (theChange.getChangeType()) {
            case Add:
                return Change.of(ConnectionChangeType.Add, theChange.getChange());
            case Remove:
                return Change.of(ConnectionChangeType.Remove, theChange.getChange());
            case ClearAll:
                return Change.of(ConnectionChangeType.RemoveAll, theChange.getChange());
            case ClearContext:
                return Change.of(ConnectionChangeType.RemoveContext, theChange.getChange().getContext());
            default:
                throw new IllegalArgumentException("Not a valid change " + theChange.getChange());
        }
    }

    @Override
    public void rollback(final UUID theTxId) throws DrasatorException {
        LOGGER.debug("remote rollback transaction - node {}, tx {}", mId, theTxId);
        try {
            final HttpClient aClient = mConnection.getClient();
            final HttpPost aPost = new HttpPost(aClient.url("transaction/rollback/" + theTxId));
            ApacheHttp.HttpResponses.consume(aClient.execute(aPost));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            // As with commit, mTx is cleared even when the rollback request fails.
            mTx = null;
        }
    }

    @Override
    public UUID begin() throws DrasatorException {
        // Generates a random id, begins it with the connection's current schema, and returns it so
        // the caller can pass it to prepare or replicate; begin(UUID, String) also keeps it in mTx
        // for the no-argument commit and rollback.
        final UUID aTxId = UUID.randomUUID();
        begin(aTxId, getSchema());
        return aTxId;
    }

    @Override
    public CommitResult commit() throws DrasatorException {
        // Uses the id recorded by the last begin; when no transaction is open, mTx is null and
        // that null is what commit(UUID) receives.
        return commit(mTx);
    }

    @Override
    public void rollback() throws DrasatorException {
        rollback(mTx);
    }

    @Override
    public long size() throws DrasatorException {
        // Outside a transaction the size comes from the connection; inside one it is taken from
        // the HTTP client that the transaction was begun on.
        if (mTx == null) {
            return mConnection.size();
        }
        return mConnection.getClient().size();
    }

    @Override
    public boolean isOpen() throws IllegalStateException {
        return mConnection.isOpen();
    }

    @Override
    public boolean isReasoningEnabled() throws DrasatorException {
        return mConnection.isReasoningEnabled();
    }

    @Override
    public String getSchema() {
        // Also supplies the schema that the no-argument begin passes on.
        return mConnection.getSchema();
    }

    @Override
    public NamespacesInfo namespaces() throws DrasatorException {
        return mConnection.namespaces();
    }

    @Override
    public Collection<TxInfo> transactions() throws DrasatorException {
        return mConnection.transactions();
    }

    @Override
    public <T extends Connection> T as(final Class<T> theView) throws DrasatorException {
        return mConnection.as(theView);
    }

    @Override
    public AdminConnection admin() throws DrasatorException {
        return mConnection.admin();
    }

    @Override
    public Exporter export() throws DrasatorException {
        return mConnection.export();
    }

    @Override
    public DataModel generateModel(final DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
        return mConnection.generateModel(theInputFormat, theOptions);
    }

    @Override
    public Adder add() throws DrasatorException {
        // Direct adds are not supported and throw UnsupportedOperationException; data changes are
        // sent to the node with replicate.
        throw new UnsupportedOperationException();
    }

    @Override
    public Remover remove() throws DrasatorException {
        // Direct removes are likewise unsupported.
        throw new UnsupportedOperationException();
    }

    @Override
    public Getter get() throws DrasatorException {
        // The getter receives this wrapper, not the underlying HttpConnection.
        return new GetterImpl(this);
    }

    /**
     * Every single-argument query factory uses "tag:drasator:api:" as the default base.
     */
    @Override
    public BooleanQuery ask(final String theQuery) throws DrasatorException {
        return ask(theQuery, "tag:drasator:api:");
    }

    @Override
    public SelectQuery select(final String theQuery) throws DrasatorException {
        return select(theQuery, "tag:drasator:api:");
    }

    @Override
    public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
        // Each query object is built on mConnection itself, not on this wrapper, so executing it
        // does not go through this class's methods.
        return new SelectQueryImpl(mConnection, theQuery, theBase);
    }

    @Override
    public SelectPlanQuery selectPlan(final String theQuery) throws DrasatorException {
        return selectPlan(theQuery, "tag:drasator:api:");
    }

    @Override
    public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
        return new SelectPlanQueryImpl(mConnection, theQuery, theBase);
    }

    @Override
    public GraphQuery graph(final String theQuery) throws DrasatorException {
        return graph(theQuery, "tag:drasator:api:");
    }

    @Override
    public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
        return new GraphQueryImpl(mConnection, theQuery, theBase);
    }

    @Override
    public PathQuery paths(final String theQuery) throws DrasatorException {
        return paths(theQuery, "tag:drasator:api:");
    }

    @Override
    public PathQuery paths(final String theQuery, final String theBase) throws DrasatorException {
        return new PathQueryImpl(mConnection, theQuery, theBase);
    }

    @Override
    public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
        return new BooleanQueryImpl(mConnection, theQuery, theBase);
    }

    @Override
    public UpdateQuery update(final String theQuery) throws DrasatorException {
        return update(theQuery, "tag:drasator:api:");
    }

    @Override
    public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
        return new UpdateQueryImpl(mConnection, theQuery, theBase);
    }

    @Override
    public GraphAliases graphAliases() {
        return mConnection.graphAliases();
    }
}
