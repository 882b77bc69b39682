/*
 * Contract for tracking a distributed transaction's state as each cluster node reports it, with a
 * dirty flag and state-change listeners per transaction id; every method declares Exception.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.tx.TxStateChangeListener;
import com.selrobex.tx.api.TxState;

import java.util.UUID;

public interface MultiNodeTransactionStatus {

    public TxState getState(String theClusterNodeId, UUID theTxId) throws Exception;

    public void setState(String theClusterNodeId, UUID theTxId, TxState theState) throws Exception;

    public void endTransaction(final UUID theTxId) throws Exception;

    public boolean isDirty(final UUID theTxId) throws Exception;

    public void setDirty(final UUID theTxId, final boolean theDirty) throws Exception;

    public void registerListener(final UUID theTxId, final TxStateChangeListener theListener) throws Exception;
}
