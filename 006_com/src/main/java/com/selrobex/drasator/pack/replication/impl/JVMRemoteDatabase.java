/*
 * Exposes a local Database through the RemoteDatabase interface by holding one open connection per
 * transaction id, so that replicated changes can be staged and then prepared, committed or rolled
 * back. begin opens the connection and registers it; replicate, prepare, commit and rollback look
 * it up by id through getConn, which fails for an id that was never begun or has already finished.
 * commit and rollback close the connection and forget the id, sync writes a full backup to a new
 * temporary directory, and close closes every connection still held.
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
     * Entries are added by begin, removed by commit or rollback, and cleared by close.
     */
    private final Map<UUID, DatabaseConnection> mDatabaseConnections = Maps.newHashMap();
    /**
     * Node name; it is returned by getNode and appears in the debug logs.
     */
    private final String mNode;
    private final Supplier<String> mUserSupplier;

    public JVMRemoteDatabase(Database theDatabase, String theNode, Supplier<String> theUserSupplier) {
        mDatabase = theDatabase;
        mNode = theNode;
        mUserSupplier = theUserSupplier;
    }

    /**
     * Throws NullPointerException, with the id in its message, when no transaction is open under
     * that id.
     */
    private DatabaseConnection getConn(final UUID theId) {

        DatabaseConnection aConn = mDatabaseConnections.get(theId);

        Preconditions.checkNotNull(aConn, "Unknown transaction id: " + theId);

        return aConn;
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
    public void replicate(UUID theId, TransactionData theData) throws DrasatorException {
        // The lookup sits outside the try, so an unknown id surfaces as NullPointerException
        // rather than as DrasatorException.
        final DatabaseConnection aDatabaseConnection = getConn(theId);

        // This cast is outside the try, so a payload of another type fails with ClassCastException
        // instead of DrasatorException.
        final Change<IndexChange, StatementSource> aData = (Change) theData.getData();

        try {
            // ClearAll ignores the change content, and ClearContext uses only its context; any
            // change type not listed here does nothing.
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
            }
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void begin(final UUID theId) throws DrasatorException {

        LOGGER.debug("remote begin transaction - {}", mNode);

        String aUser = mUserSupplier.get();

        DatabaseConnection aConn = null;
        try {
            // Opened with an empty context; the connection is stored only after its begin
            // succeeds.
            aConn = mDatabase.openConnection(ConnectionContext.empty());

            aConn.begin(theId);

            mDatabaseConnections.put(theId, aConn);
        } catch (Exception e) {
            // Closes a connection that was opened but not stored, so a failed begin leaves no
            // connection open; a failure to close is attached to the original exception as
            // suppressed.
            if (aConn != null && !mDatabaseConnections.containsKey(theId)) {
                try {
                    aConn.close();
                } catch (Exception aCloseEx) {
                    e.addSuppressed(aCloseEx);
                }
            }
            throw new DrasatorException(e);
        }
        finally {

            // When the supplier gives a user, the thread's Shiro subject is unbound whether or not
            // begin succeeded.
            if (aUser != null) {
                ThreadContext.unbindSubject();
            }
        }
    }

    @Override
    public void prepare(UUID theId) throws DrasatorException {
        LOGGER.debug("remote prepare transaction - {}", mNode);
        try {
            getConn(theId).prepare();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void rollback(UUID theId) throws DrasatorException {
        LOGGER.debug("remote rollback transaction - {}", mNode);
        try {
            DatabaseConnection aConn = getConn(theId);
            aConn.rollback();
            // Removed from the map before close, so a close that fails still forgets the
            // transaction.
            mDatabaseConnections.remove(theId);
            aConn.close();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void commit(UUID theId) throws DrasatorException {
        LOGGER.debug("remote commit transaction - {}", mNode);
        try {
            DatabaseConnection aConn = getConn(theId);
            // After a successful commit or rollback the connection is removed from the map and
            // closed.
            aConn.commit();
            mDatabaseConnections.remove(theId);
            aConn.close();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Backup sync() throws DrasatorException {

        try {

            // Each sync writes into a fresh temporary directory created through Guava.
            Backup.BackupSink aBackupSink = Backups.toDirectory(Files.createTempDir());

            mDatabase.backup(aBackupSink);

            return aBackupSink.createBackup();
        } catch (Exception e) {
            // DrasatorException and unchecked exceptions pass through unchanged. Only other checked
            // exceptions are wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void close() throws Throwable {
        // Closes every connection still held. If one
        // close throws, the map is not cleared.
        for (DatabaseConnection aConn : mDatabaseConnections.values()) {
            aConn.close();
        }

        mDatabaseConnections.clear();
    }
}
