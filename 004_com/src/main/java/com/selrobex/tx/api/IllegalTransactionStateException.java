/*
 * A checked exception for an operation attempted in the wrong transaction state; it keeps the
 * expected and the found TxState for callers to inspect, and its message is built from them.
 */
package com.selrobex.tx.api;

import java.util.UUID;

public final class IllegalTransactionStateException extends Exception {
    private final TxState mFound;

    private final TxState mExpected;

    public IllegalTransactionStateException(TxState theExpected, TxState theFound) {
        super(String.format("Cannot complete transaction operation, %s expected, %s found.", theExpected, theFound));
        mExpected = theExpected;
        mFound = theFound;
    }

    /**
     * Same as above, but the message also names the transaction's UUID.
     */
    public IllegalTransactionStateException(UUID theTxId, TxState theExpected, TxState theFound) {
        super(String.format("Cannot complete transaction operation on %s, %s expected, %s found.", theTxId, theExpected, theFound));
        mExpected = theExpected;
        mFound = theFound;
    }

    public TxState getExpected() {
        return mExpected;
    }

    public TxState getFound() {
        return mFound;
    }
}
