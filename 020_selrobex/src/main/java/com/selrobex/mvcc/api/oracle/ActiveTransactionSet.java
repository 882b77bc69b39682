package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.util.Collection;

/**
 * Represents an interface for interacting with all active transactions within some oracle.  This includes registering transaction observers, as well as checking for active transactions.
 *
 */
public interface ActiveTransactionSet {
    /**
     * True if the transaction for the {@code theInfo} is active.
     *
     * @param theInfo The transaction info.
     * @return See brief.
     */
    boolean isActive(Txn theInfo);

    /**
     * Get the minimum active transaction.
     *
     * @return The smallest timestamp of a transaction which is active.
     */
    long minimumActiveTransaction();

    /**
     * Associate a {@link TransactionStateListener} with an oracle, receiving updates on the status of an active transaction.
     *
     * @param theTxnStateListener listener for the state of a transaction (committed, upgraded, rolledback)
     * @param sync true if any call to the transaction state listener should block the oracle.
     */
    void registerStateListener(TransactionStateListener theTxnStateListener, boolean sync) throws IOException;

    /**
     * Unassociate a {@link TransactionStateListener} from an oracle.
     *
     * @param theListener A valid listener registered previously.
     */
    void unregisterStateListener(TransactionStateListener theListener);

    /**
     * List of all active transactions being maintained
     *
     * @return The current list of active transactions.
     */
    Collection<Txn> getActiveTxn();
}
