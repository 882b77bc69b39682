/*
 * Exposes a local Database through the RemoteDatabase interface, driving one DatabaseConnection
 * per transaction id through begin, replicate, prepare, and then commit or rollback. begin must
 * come first for an id, because every later call looks up the connection and throws on an unknown
 * id. Failures other than DrasatorException are wrapped in one. sync backs up the whole database
 * into a new temporary directory, and close closes every connection still held.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.util.Map;
import java.util.UUID;

import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JVMRemoteDatabase implements RemoteDatabase {

    private static final Logger LOGGER = LoggerFactory.getLogger(JVMRemoteDatabase.class);

    private final Database mDatabase;

    /**
     * Maps transaction id to its open connection; begin fills it and only close empties it, since
     * commit and rollback leave the entry in place.
     */
    private final Map<UUID, DatabaseConnection> mDatabaseConnections = Maps.newHashMap();
    private final String mNode;
    private final Supplier<String> mUserSupplier;

    public JVMRemoteDatabase(final Database theDatabase, final String theNode, Supplier<String> theUserSupplier) {
        mDatabase = theDatabase;
        mNode = theNode;
        mUserSupplier = theUserSupplier;
    }

    private DatabaseConnection getConn(final UUID theTxId) {
        final DatabaseConnection aConn = mDatabaseConnections.get(theTxId);
        // Throws NullPointerException naming the id when begin was never called for it; the
        // calling methods wrap that in DrasatorException.
        Preconditions.checkNotNull(aConn, "Unknown transaction id: " + theTxId);
        return aConn;
    }

    @Override
    public void ping() throws DrasatorException {
        // no-op !
    }

    @Override
    public String getName() {
        return mDatabase.getName();
    }

    @Override
    public String getNode() {
        return mNode;
    }

    @Override
    public void replicate(final UUID theId, final TransactionData theData) throws DrasatorException {
        LOGGER.debug("remote replicate transaction({}) of {}", theId, theData);

        final DatabaseConnection aDatabaseConnection = getConn(theId);
        // A payload that is not a Change is skipped without failing the transaction.
        if (!(theData.getData() instanceof Change)) {
            LOGGER.debug("Data to be replicated is not a data change: {}", theData.getData());
            return;
        }
        try {
            // An unchecked cast: a Change with other type parameters shows up later as a
            // ClassCastException, which is handled below.
            final Change<IndexChange, StatementSource> aData = (Change) theData.getData();

            // Example: an Add change passes its statements to add on the transaction's connection,
            // while ClearContext passes only the context of the change.
            switch (aData.getChangeType()) {
                case Add:
                    aDatabaseConnection.add(aData.getChange());
                    break;
                case Remove:
                    aDatabaseConnection.remove(aData.getChange());
                    break;
                case ClearAll:
                    aDatabaseConnection.clearAll();
                    break;
                case ClearContext:
                    aDatabaseConnection.clearContext(aData.getChange().getContext());
                    break;
                default:
                    // other change types are not replicated
                    break;
            }
        }
        catch (ClassCastException e) {
            // Logged at debug level with the payload, then wrapped in DrasatorException.
            LOGGER.debug("There was an unexpected data replication type: {}", theData.getData(), e);
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        catch (Exception e) {
            // DrasatorExceptions pass through unchanged. Every other exception is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void begin(final UUID theId) throws DrasatorException {
        LOGGER.debug("remote begin transaction ({}) to {}", theId, mNode);

        // Read before the connection is opened, so the finally block knows whether to unbind the
        // subject.
        final String aUser = mUserSupplier.get();

        try {
            // Opened with an empty connection context.
            DatabaseConnection aConn = mDatabase.openConnection(ConnectionContext.empty());
            try {
                aConn.begin(theId);
            }
            catch (Exception e) {
                // A connection whose begin fails is closed and never recorded, so a later call for
                // this id fails as unknown.
                aConn.close();
                throw e;
            }
            mDatabaseConnections.put(theId, aConn);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            if (aUser != null) {
                // Clear the user
                ThreadContext.unbindSubject();
            }
        }
    }

    @Override
    public void prepare(final UUID theId) throws DrasatorException {
        LOGGER.debug("remote prepare transaction({}) to {}", theId, mNode);

        try {
            getConn(theId).prepare();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void rollback(final UUID theId) throws DrasatorException {
        LOGGER.debug("remote rollback transaction({}) to {}", theId, mNode);
        try {
            getConn(theId).rollback();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void commit(final UUID theId) throws DrasatorException {
        LOGGER.debug("remote commit transaction({}) to {}", theId, mNode);
        try {
            final DatabaseConnection c = getConn(theId);
            c.commit();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public Backup sync() throws DrasatorException {
        try {
            // Each call backs up into its own fresh temporary directory.
            final Backup.BackupSink aBackupSink = Backups.toDirectory(Files.createTempDir());
            mDatabase.backup(aBackupSink);
            return aBackupSink.createBackup();
        }
        catch (Exception e) {
            // Unchecked exceptions, errors and DrasatorExceptions are rethrown as they are. Only
            // other checked exceptions are wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void close() throws Throwable {
        for (DatabaseConnection aConn : mDatabaseConnections.values()) {
            // Closes every connection still held, including those of committed or rolled-back
            // transactions, and then clears the map.
            aConn.close();
        }

        mDatabaseConnections.clear();
    }
}
