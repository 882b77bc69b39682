/*
 * Creates transaction statuses that, on each state change, first apply the state locally and then,
 * on nodes that are not the coordinator, publish it to the shared cluster state under this
 * participant's id and the transaction id. The no-argument create picks a random id and defers to
 * create(UUID), which wraps a default status.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.Participant;
import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.google.common.base.Throwables;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MultiNodeTransactionStatusFactory implements TransactionStatusFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiNodeTransactionStatusFactory.class);

    private final Participant mParticipant;

    private final ClusterState mClusterState;

    public MultiNodeTransactionStatusFactory(final Participant theParticipant, final ClusterState theClusterState) {
        mParticipant = theParticipant;
        mClusterState = theClusterState;
    }

    /**
     * Create a new {@code TransactionStatus} with a random {@code txId}.
     */
    @Override
    public TransactionStatus create() {
        return create(UUID.randomUUID());
    }

    /**
     * Create a new {@code TransactionStatus} with the given {@code txId}
     */
    @Override
    public TransactionStatus create(final UUID theTxId) {

        return new DelegatingTransactionStatus(DefaultTransactionStatus.FACTORY.create(theTxId)) {

            @Override
            public void setState(TxState theState) {

                // The local state is set first, so it is already changed even if publishing below
                // fails.
                super.setState(theState);

                try {

                    // The coordinator skips publishing its own state.
                    if (!mClusterState.isCoordinator())
                        mClusterState.setTxState(mParticipant.getId(), theTxId, EnhancedTxState.of(theState));

                } catch(Exception e) {
                    final String aMsg = String.format("Participant %s - Error while setting transaction status: %s, tx id: %s",
                            mParticipant.getId(), theState, theTxId);
                    LOGGER.warn(aMsg, e);
                    // The failure is logged with context and then rethrown to the caller of
                    // setState, wrapped unchecked if it was checked.
                    Throwables.propagate(e);
                }
            }

        };
    }
}
