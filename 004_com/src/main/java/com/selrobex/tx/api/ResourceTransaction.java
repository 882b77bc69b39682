/*
 * A participant's transaction against one resource: an id, the resource id, and the prepare,
 * commit and rollback steps, each of which writes to the coordinator's TxLog.
 */
package com.selrobex.tx.api;

import com.selrobex.tx.api.logging.TxLog;

import java.io.Closeable;
import java.io.IOException;

public interface ResourceTransaction extends Closeable {

    /**
     * Callers compare resource ids to this array by reference to mark a meta transaction, not by
     * content.
     */
    public static final byte[] META_TRANSACTION = {0x05};

    byte[] getResourceId();

    long getId();

    PrepareResult prepare(TxLog theLog) throws ResourceTransactionException, IOException;

    void commit(TxLog theLog) throws ResourceTransactionException, IOException;

    void rollback(TxLog theLog) throws ResourceTransactionException, IOException;

    @Override
    void close();
}
