package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;

import java.io.InputStream;
import java.util.UUID;

/**
 * <p>Interface for remotely accessing a cluster nodes database</p>
 */
public interface RemoteDatabase extends RemoteEndpoint {
    String getName();

    @Override
    String getNodeId();

    /**
     * One UUID ties together begin, replicate, prepare and then commit or rollback for the same
     * transaction on this node.
     */
    void begin(final UUID theTransactionUUID) throws DrasatorException;

    void prepare(final UUID theTransactionUUID) throws DrasatorException;

    void commit(final UUID theTransactionUUID) throws DrasatorException;

    void rollback(final UUID theTransactionUUID) throws DrasatorException;

    /**
     * Sends the transaction's data to this node under the same UUID used by begin and commit.
     */
    void replicate(final UUID theTransactionUUID, final TransactionData theTransactionData) throws DrasatorException;

    /**
     * Create and return a backup.
     *
     * @return a backup
     * @throws DrasatorException
     */
    Backup syncFull() throws DrasatorException;

    /**
     * Return an {@link InputStream} for streaming a backup
     *
     * @return an {@link InputStream}
     * @throws DrasatorException
     */
    InputStream sync(final String theDatabase) throws DrasatorException;

    /**
     * Utility method to ensure that the metadata of the database is consistent across nodes
     *
     * @return database metadata
     * @throws DrasatorException
     */
    Metadata syncDbOptions() throws DrasatorException;

    /**
     * Pings a Database node
     * @throws DrasatorException
     */
    void ping() throws DrasatorException;

    /**
     * Return the size of the remote database
     *
     * @return the size of the remote database
     * @throws DrasatorException
     */
    long size() throws DrasatorException;

    /**
     * Narrows AutoCloseable's Exception to DrasatorException.
     */
    @Override
    void close() throws DrasatorException;
}
