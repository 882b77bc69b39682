package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;

public class TxnImpl implements Txn {

    /** The timestamp taken when the transaction began */
    private final long beginTimestamp;

    /** The timestamp taken when the transaction ended */
    private final long commitTimestamp;

    /** The isolation level of this transaction */
    private final IsolationLevel mIsolationLevel;

    private final State currentState;

    /**
     * Volatile because an upgrade on one thread must be seen by others reading the shared instance
     * from the oracle's active map. Every other field is final.
     */
    private volatile boolean isWritable;

    public TxnImpl(long theBeginTimestamp, long theCommitTimestamp, IsolationLevel theIsolationLevel, State theCurrentState, boolean theIsWritable) {
        beginTimestamp = theBeginTimestamp;
        commitTimestamp = theCommitTimestamp;
        mIsolationLevel = theIsolationLevel;
        currentState = theCurrentState;
        isWritable = theIsWritable;
    }

    public TxnImpl(long theBeginTimestamp, long commitTimestamp, State theCurrentState, boolean theIsWritable) {
        this(theBeginTimestamp, commitTimestamp, IsolationLevel.SNAPSHOT_ISOLATION, theCurrentState, theIsWritable);
    }

    public TxnImpl(long theBeginTimestamp, IsolationLevel theIsolationLevel, Txn.State theCurrentState, boolean theIsWritable) {
        // A commit timestamp of -1 means none has been assigned.
        this(theBeginTimestamp, -1, theIsolationLevel, theCurrentState, theIsWritable);
    }

    @Override
    public long beginTimestamp() {
        return beginTimestamp;
    }

    @Override
    public long commitTimestamp() {
        return commitTimestamp;
    }

    @Override
    public Txn.State currentState() {
        return currentState;
    }

    @Override
    public IsolationLevel isolationLevel() {
        return mIsolationLevel;
    }

    /**
     * Return true if this transaction can "see" the other transaction--that is, if storage
     * records with the other transaction's timestamp should be considered valid to
     * this transaction.  In general, it is required that rolledback transactions cannot
     * be seen, and that all committed transaction's were committed before this transaction's
     * data starts.
     *
     * @param other the {@link Txn} to check against
     * @return true iff this transaction can see transaction <tt>other</tt>
     */
    @Override
    public boolean canSee(final Txn other) {
        // A transaction always sees its own writes, whatever its level or state. This holds for
        // any Txn with the same begin timestamp.
        if (this.equals(other)) {
            return true;
        }
        if (other.isRolledback()) {
            return false;
        }

        switch (this.mIsolationLevel) {
            case READ_UNCOMMITTED:
                return true;
            case READ_COMMITTED:
                return other.isCommitted();
            default://SNAPSHOT_ISOLATION
                // For example, a transaction begun at 10 sees one committed at 10 or earlier, but
                // not one committed at 11.
                return other.isCommitted() && other.commitTimestamp() <= this.beginTimestamp;
        }
    }

    @Override
    public boolean conflicts(final Txn other) {
        // A transaction never conflicts with itself. A rolled-back one conflicts with nothing.
        if (this.equals(other)) {
            return false;
        }

        if (other.isRolledback()) {
            return false;
        }

        // For example, if this began at 10, another committed at 11 conflicts and one committed at
        // 10 does not.
        if (other.isCommitted()) {
            return other.commitTimestamp() > this.beginTimestamp;
        }

        // A transaction that is still active always conflicts.
        return true;
    }

    @Override
    public boolean isWritable() {
        return isWritable;
    }

    /**
     * Package-private, so only the oracle's package can set this. It only ever goes to true;
     * nothing turns it back to read-only.
     */
    void upgradeToWritable() {
        this.isWritable = true;
    }

    /**
     * This equality only checks the beginTimestamp, that is, it does not check
     * the commit timestamp or the information about whether or not the transaction is writable.
     *
     * @param atheO the other object to check against
     * @return true iff this transaction has the same beginTimestamp as <tt>atheO</tt>
     */
    @Override
    public boolean equals(Object atheO) {
        if (this == atheO) {
            return true;
        }
        if (!(atheO instanceof Txn)) {
            return false;
        }

        Txn aaBaseTxn = (Txn) atheO;

        return beginTimestamp == aaBaseTxn.beginTimestamp();
    }

    @Override
    public int hashCode() {
        // Same folding of the 64 bits as Long.hashCode. It uses only the begin timestamp, matching
        // equals.
        return (int) (beginTimestamp ^ (beginTimestamp >>> 32));
    }

    @Override
    public String toString() {
        return (isWritable ? "WritableTxn[" : "ReadOnlyTxn[")
                + beginTimestamp + ","
                + commitTimestamp + "): "
                + mIsolationLevel;
    }
}
