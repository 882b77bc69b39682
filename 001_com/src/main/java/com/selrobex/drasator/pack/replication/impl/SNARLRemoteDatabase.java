/*
 * Replicates transactions and sync requests for one database on a remote cluster node over SNARL.
 * begin opens a client through the node and keeps the returned message context, which carries the
 * transaction id. replicate, prepare, commit and rollback then reuse mClient and mContext. commit
 * and rollback close the client and clear both fields, and replicate, commit and rollback can open
 * them on demand when no context exists. The sync methods each open their own short-lived admin
 * connection, except that sync hands its connection to the stream it returns.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.PackAdminConnection;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.protocols.snarl.pack.client.DelegatingPackSNARLClientImpl;
import com.selrobex.drasator.protocols.snarl.pack.client.PackSNARLClient;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote SNARL datasources.
 */
public final class SNARLRemoteDatabase implements RemoteDatabase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SNARLRemoteDatabase.class);

    private final String mId;
    private final String mDb;
    private final String mServerUrl;
    /**
     * Collects the non-file statement sources that deref registers during replication, so they
     * stay open until close() is called.
     */
    private final Closer mCloser = Closer.create();

    /**
     * The node we're using
     */
    private final SNARLClusterNode mNode;

    /**
     * The message context we're pinned to
     */
    private SPECMessageContext mContext;

    /**
     * The underlying client we're using
     */
    private PackSNARLClient mClient;

    /**
     * Create a new datasource wrapping a SNARL db
     */
    public SNARLRemoteDatabase(SNARLClusterNode theNode, String theId, String theUrl, String theDb) {
        mNode = theNode;
        mServerUrl = theUrl;
        mDb = theDb;
        mId = theId;
    }

    @Override
    public int hashCode() {
        // Only the server URL and database name take part, matching equals, so two instances with
        // different node ids or node objects are equal.
        return Objects.hashCode(mServerUrl, mDb);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so a null argument returns false here.
        if (!(obj instanceof SNARLRemoteDatabase)) {
            return false;
        }

        SNARLRemoteDatabase other = (SNARLRemoteDatabase) obj;

        return mServerUrl.equals(other.mServerUrl) && mDb.equals(other.mDb);
    }

    /**
     * Besides returning the wrapped client, this sets mContext to the connection's context; the
     * on-demand branches in replicate, rollback, commit and size depend on that side effect.
     */
    private PackSNARLClient newClient() throws DrasatorException {
        SNARLConnection aConn = mNode.getConnection(mDb);
        mContext = aConn.getContext();
        return new DelegatingPackSNARLClientImpl(aConn.getClient());
    }

    private PackAdminConnection newAdminClient() throws DrasatorException {
        // Each call yields a new admin connection that the caller must close.
        return mNode.getAdminConnection().as(PackAdminConnection.class);
    }

    @Override
    public void ping() throws DrasatorException {
        mNode.ping();
    }

    @Override
    public String getName() {
        return mDb;
    }

    @Override
    public String getNodeId() {
        return mId;
    }

    @Override
    public void replicate(UUID theTxId, TransactionData theData) throws DrasatorException {
        LOGGER.debug("remote replicate transaction - node {}, tx {} {}", mId, theTxId, mContext);

        // With no open transaction, newClient fills mContext, and the transaction id is then
        // stamped in so the remote side ties this change to theTxId.
        if (mContext == null) {
            mClient = newClient();
            mContext = mContext.toBuilder().tx(theTxId).build();
        }

        try {
            // The cast is unchecked, so a payload of another type shows up as a
            // ClassCastException, either here or when its parts are used, and the catch below
            // handles it.
            @SuppressWarnings("unchecked")
            final Change<IndexChange, StatementSource> aData = (Change<IndexChange, StatementSource>) theData.getData();

            // Add and Remove send the dereferenced statements, ClearAll sends only the context,
            // and ClearContext sends the named graph context of the change.
            switch (aData.getChangeType()) {
                case Add:
                    mClient.add(mContext, deref(aData.getChange()));
                    break;
                case Remove:
                    mClient.remove(mContext, deref(aData.getChange()));
                    break;
                case ClearAll:
                    mClient.removeAll(mContext);
                    break;
                case ClearContext:
                    mClient.removeContext(mContext, aData.getChange().getContext());
                    break;
            }
        }
        catch (ClassCastException e) {
            // we were passed unexpected data
            LOGGER.debug("There was an unexpected data replication type: {}", theData.getData(), e);

            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
        catch (ClientException e) {
            // mapException itself throws, so this throw is never reached; it only satisfies the
            // compiler.
            throw mapException(e);
        }
        catch (IOException e) {
            LOGGER.error("there was an error while replicating the transaction", e);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void begin(UUID theTxId) throws DrasatorException {
        assert mContext == null : "Cannot begin a new tx " + theTxId + " while there is an existing tx " + mContext.getTx();

        LOGGER.debug("remote begin transaction - node {}, tx {}", mId, theTxId);

        try {
            mClient         = newClient();
            // The context from newClient is sent and replaced by the one the server returns, which
            // should carry theTxId.
            mContext        = mClient.begin(mContext, theTxId);

            // A mismatch throws IllegalStateException, which the catch below turns into a
            // DrasatorException after clearing the fields.
            Preconditions.checkState(theTxId.equals(mContext.getTx()), "Transaction id mismatch between nodes: %s != %s", theTxId, mContext.getTx());
        }
        catch (Exception e) {
            // Clearing both fields lets later calls take the on-demand path through newClient
            // instead of reusing a failed context.
            mClient         = null;
            mContext        = null;

            throw mapException(e);
        }
    }

    @Override
    public void prepare(UUID theTxId) throws DrasatorException {
        // Unlike replicate, commit and rollback, prepare does not open a context on demand; it
        // needs the one begin created for this same id.
        Preconditions.checkState(mContext != null && theTxId.equals(mContext.getTx()), "Cannot prepare tx %s while another tx is open", theTxId);

        LOGGER.debug("remote prepare transaction - node {}, tx {}", mId, theTxId);

        try {
            mClient.prepare(mContext);
        }
        catch (ClientException e) {
            // On failure the client is closed and both fields cleared, so a later commit or
            // rollback opens a new client with this tx id. On success they are kept for commit.
            mContext = null;
            mClient.close();
            mClient = null;

            throw mapException(e);
        }
    }

    @Override
    public void rollback(UUID theTxId) throws DrasatorException {
        LOGGER.debug("remote rollback transaction - node {}, tx {}", mId, theTxId);

        if (mContext == null) {
            mClient = newClient();
            mContext = mContext.toBuilder().tx(theTxId).build();
        }

        try {
            mClient.rollback(mContext);
        }
        catch (ClientException e) {
            throw mapException(e);
        }
        finally {
            mClient.close();
            mClient     = null;
            mContext    = null;
        }
    }

    @Override
    public void commit(UUID theTxId) throws DrasatorException {
        LOGGER.debug("remote commit transaction - node {}, tx {}", mId, theTxId);

        if (mContext == null) {
            mClient = newClient();
            mContext = mContext.toBuilder().tx(theTxId).build();
        }

        try {
            mClient.commit(mContext);
        }
        catch (ClientException e) {
            throw mapException(e);
        }
        finally {
            // As in rollback, the client is closed and both fields reset whatever the outcome of
            // the commit.
            mClient.close();
            mClient     = null;
            mContext    = null;
        }
    }

    @Override
    public Backup syncFull() throws DrasatorException {
        PackAdminConnection aClient = null;

        try {
            LOGGER.debug("remotely syncing full db {} at {}, {}", mDb, mServerUrl, mId);
            aClient = newAdminClient();
            return aClient.syncFull(mDb);
        }
        catch (Exception e) {
            throw mapException(e);
        }
        finally {
            // aClient stays null when newAdminClient throws, so there is then nothing to close.
            if (aClient != null) {
                aClient.close();
            }
        }
    }

    @Override
    public InputStream sync(String theTxId) throws DrasatorException {
        // Opened outside the try, so a failure here leaves no connection to clean up.
        final PackAdminConnection aClient = newAdminClient();
        try {
            LOGGER.debug("remotely syncing db {} at {}, {}", mDb, mServerUrl, mId);
            // The remote stream is gzip-compressed. GZIPInputStream reads the header in its
            // constructor, so a bad stream fails here and reaches the catch below.
            final InputStream aDelegate = new GZIPInputStream(aClient.sync(mDb, theTxId));
            // The returned stream takes ownership of aClient. Closing it closes the decompressor
            // first, then the connection, even if the first close throws.
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    return aDelegate.read();
                }

                @Override
                public void mark(int readlimit) {
                    // mark and reset are forwarded, but GZIPInputStream reports no mark support.
                    aDelegate.mark(readlimit);
                }

                @Override
                public void close() throws IOException {
                    try {
                        aDelegate.close();
                    }
                    finally {
                        aClient.close();
                    }
                }

                @Override
                public int available() throws IOException {
                    return aDelegate.available();
                }

                @Override
                public int read(byte[] b) throws IOException {
                    return aDelegate.read(b);
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return aDelegate.read(b, off, len);
                }

                @Override
                public void reset() throws IOException {
                    aDelegate.reset();
                }

                @Override
                public long skip(long n) throws IOException {
                    return aDelegate.skip(n);
                }

                @Override
                public boolean markSupported() {
                    return aDelegate.markSupported();
                }
            };
        }
        catch (Exception e) {
            // The stream was never handed out, so the connection must be closed here.
            aClient.close();
            throw mapException(e);
        }
    }

    @Override
    public Metadata syncDbOptions() throws DrasatorException {
        PackAdminConnection aClient = null;

        try {
            LOGGER.debug("remotely syncing db options {} at {}, {}", mDb, mServerUrl, mId);

            aClient = newAdminClient();
            return aClient.syncDbOptions(mDb);
        }
        catch (Exception e) {
            throw mapException(e);
        }
        finally {
            if (aClient != null) {
                aClient.close();
            }
        }
    }

    @Override
    public long size() {

        // With no open transaction, a temporary client is used and closed. The context newClient
        // set is then cleared, so no transaction appears open afterwards.
        if (mContext == null) {
            PackSNARLClient aClient = newClient();
            try {
                return aClient.size(mContext);
            }
            finally {
                aClient.close();
                mContext = null;
            }
        }

        // Inside a transaction, the count goes through that transaction's client and context.
        return mClient.size(mContext);
    }

    @Override
    public void close() {
        try {
            // This closes the sources deref registered. An IOException is wrapped, and the finally
            // block still closes any open client.
            mCloser.close();
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
        finally {
            if (mClient != null) {
                mClient.close();
            }
        }
    }

    @Override
    public String toString() {
        return "RemoteDatabase(" + mId + ", " + mDb + ", " + mServerUrl + ")";
    }

    private StatementSource deref(StatementSource theOriginalSource) throws IOException {
        if (theOriginalSource instanceof RDFFileReference) {
            // If we have a file reference as our source, we can just copy it
            RDFFileReference aRef = (RDFFileReference) theOriginalSource;
            // A file reference is turned into a new reusable stream source from its format,
            // content and context, so the client reads the file without consuming the original
            // source.
            return StreamStatementSources.reusable().create(aRef.getFormat(), aRef.get(), aRef.getContext());
        }
        else {
            // This will be closed elsewhere
            mCloser.register(theOriginalSource);

            return new DelegatingStatementSource(theOriginalSource) {
                @Override
                public void close() throws IOException {
                }
            };
        }
    }

    private DrasatorException mapException(Exception theException) throws DrasatorException {
        // This always throws; the declared return type lets callers write throw mapException(e),
        // which keeps the compiler's flow checks satisfied.
        throw new DrasatorException(theException);
    }
}
