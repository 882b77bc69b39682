/*
 * Holds one timeout per transaction phase (begin, replicate, prepare, commit and rollback) as
 * immutable longs. Instances come only from Builder, which starts every phase at one default and
 * lets single phases be overridden before build copies the values.
 */
package com.selrobex.drasator.pack.replication.util;

public class TxTimeouts {

    private final long mBeginTimeout;
    private final long mReplicateTimeout;
    private final long mPrepareTimeout;
    private final long mCommitTimeout;
    private final long mRollbackTimeout;

    private TxTimeouts(long theBeginTimeout, long theReplicateTimeout, long thePrepareTimeout, long theCommitTimeout, long theRollbackTimeout) {
        mBeginTimeout = theBeginTimeout;
        mReplicateTimeout = theReplicateTimeout;
        mPrepareTimeout = thePrepareTimeout;
        mCommitTimeout = theCommitTimeout;
        mRollbackTimeout = theRollbackTimeout;
    }

    public long getBeginTimeout() {
        return mBeginTimeout;
    }

    public long getReplicateTimeout() {
        return mReplicateTimeout;
    }

    public long getPrepareTimeout() {
        return mPrepareTimeout;
    }

    public long getCommitTimeout() {
        return mCommitTimeout;
    }

    public long getRollbackTimeout() {
        return mRollbackTimeout;
    }

    /**
     * For example, builder(5000).commit(20000).build() gives 5000 for begin, replicate, prepare
     * and rollback, and 20000 for commit.
     */
    public static Builder builder(long theDefaultTimeout) {
        return new Builder(theDefaultTimeout);
    }

    /**
     * Setters return the same builder for chaining and accept any long, zero and negative
     * included, without checks. A later call to the same setter replaces the earlier value.
     */
    public static class Builder {

        private long mBeginTimeout;
        private long mReplicateTimeout;
        private long mPrepareTimeout;
        private long mCommitTimeout;
        private long mRollbackTimeout;

        private Builder(long theDefaultTimeout) {
            mBeginTimeout = theDefaultTimeout;
            mReplicateTimeout = theDefaultTimeout;
            mPrepareTimeout = theDefaultTimeout;
            mCommitTimeout = theDefaultTimeout;
            mRollbackTimeout = theDefaultTimeout;
        }

        public Builder begin(long theBeginTimeout) {
            mBeginTimeout = theBeginTimeout;
            return this;
        }

        public Builder replicate(long theReplicateTimeout) {
            mReplicateTimeout = theReplicateTimeout;
            return this;
        }

        public Builder prepare(long thePrepareTimeout) {
            mPrepareTimeout = thePrepareTimeout;
            return this;
        }

        public Builder commit(long theCommitTimeout) {
            mCommitTimeout = theCommitTimeout;
            return this;
        }

        public Builder rollback(long theRollbackTimeout) {
            mRollbackTimeout = theRollbackTimeout;
            return this;
        }

        /**
         * Copies the current values, so changing the builder afterwards does not alter an instance
         * already built. Calling build twice gives two independent instances with equal values.
         */
        public TxTimeouts build() {
            return new TxTimeouts(mBeginTimeout, mReplicateTimeout, mPrepareTimeout, mCommitTimeout, mRollbackTimeout);
        }
    }
}
