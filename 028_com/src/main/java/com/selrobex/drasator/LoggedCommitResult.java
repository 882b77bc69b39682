package com.selrobex.drasator;

/**
 * An extension of {@link CommitResult} which additionally contains the transaction ID.
 *
 */
public class LoggedCommitResult extends CommitResult {

    private final String mTxId;

    /**
     * The transaction id is not checked, and a null id prints as "null".
     */
    public LoggedCommitResult(final String theTxId, final long theAdded, final long theRemoved) {
        super(theAdded, theRemoved);

        mTxId = theTxId;
    }

    public String getTxId() {
        return mTxId;
    }

    @Override
    public String toString() {
        // Appends the id to the parent's text, for example "... in tx abc".
        return super.toString() + " in tx " + mTxId;
    }
}
