/*
 * Declares a transaction coordinated over several nodes for one database, with begin, replicate,
 * prepare, commit and rollback steps, each returning per-node results. Failing nodes can be
 * expelled one at a time or from a failure map, the latter throwing ExpelFailedException that
 * lists the nodes not removed. Step time limits come from TxTimeouts.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.util.TxTimeouts;
import com.selrobex.tx.api.TransactionData;
import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.util.Map;
import java.util.UUID;

/**
 * A multi-node consistent transaction coordinator
 *
 */
public interface MultiNodeTransaction extends Closeable {

    UUID id();

    String getDatabase();

    void expel(String theNode) throws Exception;

    /**
     * Takes a failure map of the shape returned by MultiNodeExecutionResult.getFailures.
     */
    void expelFailedDatabases(Map<String, Exception> theFailures) throws ExpelFailedException;

    MultiNodeExecutionResult<Void> begin() throws DrasatorException;

    MultiNodeExecutionResult<Void> prepare() throws DrasatorException;

    MultiNodeExecutionResult<Void> commit() throws DrasatorException;

    MultiNodeExecutionResult<Void> rollback() throws DrasatorException;

    /**
     * Sends one piece of transaction data to the participating nodes.
     */
    MultiNodeExecutionResult<Void> replicate(TransactionData<?, ?> theData) throws DrasatorException;

    TxTimeouts getTimeouts();

    /**
     * Set the timeouts for the tx steps. It is only for testing!
     */
    @VisibleForTesting
    void setTimeouts(final TxTimeouts theTimeouts);
}
