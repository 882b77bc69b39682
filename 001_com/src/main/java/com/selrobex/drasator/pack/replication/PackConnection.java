package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.tx.api.TransactionData;

import java.util.UUID;

/**
 * A cluster connection is a {@link Connection} that is scoped to a specific node within the cluster.
 */
public interface PackConnection extends Connection {

    /**
     * Return the name of the database to which this Connection is connected
     *
     * @return  the name of the database to which this Connection is connected
     */
    String getName();

    /**
     * Begins a transaction for a specific node of the cluster
     *
     * @param theTransaction the transaction id
     * @param theDatabase the database
     */
    void begin(final UUID theTransaction,
               final String theDatabase) throws DrasatorException;

    /**
     * Completes the preparation for a transaction for a specific node of the cluster
     * @param theTransaction the transaction id
     */
    void prepare(final UUID theTransaction) throws DrasatorException;

    /**
     * Sends a commit transaction signal for a specific {@link UUID}
     *
     * @param theTransaction the {@link UUID} for transaction to be committed
     * @return the result of the commit
     */
    CommitResult commit(final UUID theTransaction) throws DrasatorException;

    /**
     * Sends a rollback transaction signal to the cluster for a specific {@link UUID}
     *
     * @param theTransaction the {@link UUID} for the transaction to be rolled back
     */
    void rollback(final UUID theTransaction) throws DrasatorException;

    /**
     * Replicates the data associated with the transaction to the node of this connection.
     *
     * @param theTransaction the transaction id
     * @param theData the transaction data
     */
    void replicate(final UUID theTransaction, final TransactionData theData) throws DrasatorException;
}
