/*
 * Holds immutable time limits for each transaction step (begin, replicate, prepare, commit,
 * rollback) plus an overall maximum, all created through a Builder. A builder starts with every
 * limit at one default, with every step at one default and a separate maximum, or as a copy of an
 * existing TxTimeouts; its setters then change single limits. No check ties the step limits to the
 * maximum, and this class does not fix the unit.
 */
package com.selrobex.drasator.pack.replication.util;

public final class TxTimeouts {

    private final long mBeginTimeout;
    private final long mReplicateTimeout;
    private final long mPrepareTimeout;
    private final long mCommitTimeout;
    private final long mRollbackTimeout;
    /**
     * Overall cap, set independently of the step limits.
     */
    private final long mMaxTimeout;

    private TxTimeouts(final long theBeginTimeout, final long theReplicateTimeout, final long thePrepareTimeout, final long theCommitTimeout, final long theRollbackTimeout, final long theMaxTimeout) {
        mBeginTimeout = theBeginTimeout;
        mReplicateTimeout = theReplicateTimeout;
        mPrepareTimeout = thePrepareTimeout;
        mCommitTimeout = theCommitTimeout;
        mRollbackTimeout = theRollbackTimeout;
        mMaxTimeout = theMaxTimeout;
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

    public long getMaxTimeout() {
        return mMaxTimeout;
    }

    /**
     * All six values start at the given default, the maximum included.
     */
    public static Builder builder(final long theDefaultTimeout) {
        return new Builder(theDefaultTimeout);
    }
    /**
     * Starts from an existing configuration, so a caller can change one step and build a new
     * instance while the original stays unchanged.
     */
    public static Builder builder(final TxTimeouts theDefaults) {
        return new Builder(theDefaults);
    }

    /**
     * Example: builder(1000, 30000).build() gives 1000 for each step and 30000 as the maximum.
     */
    public static Builder builder(final long theDefaultTimeout, final long theMaxTimeout) {
        return new Builder(theDefaultTimeout).max(theMaxTimeout);
    }

    /**
     * Holds plain mutable fields; each setter returns the same builder for chaining, and build can
     * be called again after further changes to get another instance.
     */
    public static class Builder {

        private long mBeginTimeout;
        private long mReplicateTimeout;
        private long mPrepareTimeout;
        private long mCommitTimeout;
        private long mRollbackTimeout;
        private long mMaxTimeout;

        private Builder(final long theDefaultTimeout) {
            mBeginTimeout = theDefaultTimeout;
            mReplicateTimeout = theDefaultTimeout;
            mPrepareTimeout = theDefaultTimeout;
            mCommitTimeout = theDefaultTimeout;
            mRollbackTimeout = theDefaultTimeout;
            mMaxTimeout = theDefaultTimeout;
        }

        /**
         * Reads the private fields of the other instance directly, which is allowed because this
         * builder is nested in TxTimeouts.
         */
        private Builder(final TxTimeouts theDefault) {
            mBeginTimeout = theDefault.mBeginTimeout;
            mReplicateTimeout = theDefault.mReplicateTimeout;
            mPrepareTimeout = theDefault.mPrepareTimeout;
            mCommitTimeout = theDefault.mCommitTimeout;
            mRollbackTimeout = theDefault.mRollbackTimeout;
            mMaxTimeout = theDefault.mMaxTimeout;
        }

        public Builder begin(final long theBeginTimeout) {
            mBeginTimeout = theBeginTimeout;
            return this;
        }

        public Builder replicate(final long theReplicateTimeout) {
            mReplicateTimeout = theReplicateTimeout;
            return this;
        }

        public Builder prepare(final long thePrepareTimeout) {
            mPrepareTimeout = thePrepareTimeout;
            return this;
        }

        public Builder commit(final long theCommitTimeout) {
            mCommitTimeout = theCommitTimeout;
            return this;
        }

        public Builder rollback(final long theRollbackTimeout) {
            mRollbackTimeout = theRollbackTimeout;
            return this;
        }

        /**
         * Changes only the overall maximum; step limits keep their values.
         */
        public Builder max(final long theTimeout) {
            mMaxTimeout = theTimeout;
            return this;
        }

        /**
         * Arguments follow the private constructor's order: begin, replicate, prepare, commit,
         * rollback, max.
         */
        public TxTimeouts build() {
            return new TxTimeouts(mBeginTimeout, mReplicateTimeout, mPrepareTimeout, mCommitTimeout, mRollbackTimeout, mMaxTimeout);
        }
    }
}
