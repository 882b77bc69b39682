/*
 * Creates transaction statuses by forwarding each call to the factory of the pack's cluster state,
 * which is fetched again on every call rather than kept at construction.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.google.inject.Inject;

import java.util.UUID;

public final class PackTransactionStatusFactory implements TransactionStatusFactory {

    /**
     * Injected pack; only its cluster state is read.
     */
    private final Pack mPack;

    @Inject
    public PackTransactionStatusFactory(final Pack theState) {
        mPack = theState;
    }

    @Override
    public TransactionStatus create() {
        return mPack.getClusterState().getTransactionStatusFactory().create();
    }

    @Override
    public TransactionStatus create(final UUID theId) {
        return mPack.getClusterState().getTransactionStatusFactory().create(theId);
    }
}
