package com.selrobex.drasator.pack.replication.tx;

import java.io.Closeable;

/**
 * Holds the shared state of a multi-node transaction. setState publishes each phase to
 * participants.
 */
public interface MultiNodeTransactionStatus extends Closeable {

    void setState(final EnhancedTxState state)  throws Exception ;

    /**
     * Marks the transaction as complete on the ZK Server
     */
    void endTransaction() throws Exception;
}
