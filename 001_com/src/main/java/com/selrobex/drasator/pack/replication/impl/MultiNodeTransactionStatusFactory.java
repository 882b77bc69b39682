/*
 * Creates transaction statuses that copy every local state change into a shared
 * MultiNodeTransactionStatus under this factory's cluster node id. A reader of that shared status
 * can then see how this node's part of each transaction progresses.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;

import java.util.UUID;

public final class MultiNodeTransactionStatusFactory implements TransactionStatusFactory {

    private final String mClusterNodeId;
    private final MultiNodeTransactionStatus mTxStatus;

    public MultiNodeTransactionStatusFactory(final String theClusterNodeId, final MultiNodeTransactionStatus theTxStatus) {
        mClusterNodeId = theClusterNodeId;
        mTxStatus = theTxStatus;
    }

    @Override
    public TransactionStatus create() {
        // A random id is used when the caller supplies none.
        return create(UUID.randomUUID());
    }

    @Override
    public TransactionStatus create(final UUID theTxId) {
        return new DelegatingTransactionStatus(DefaultTransactionStatus.FACTORY.create(theTxId)) {
            @Override
            public void setState(final TxState theState) {
                // The local status is updated first; if copying to the shared status fails, the
                // local state stays changed and the failure is rethrown as IllegalStateException.
                super.setState(theState);
                try {
                    mTxStatus.setState(mClusterNodeId, theTxId, theState);
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
