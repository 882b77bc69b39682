/*
 * Holds two immutable lock wait limits, one for joining and one for writing. A Builder starts both
 * at a shared default, so callers override only the one that differs. This class does not fix the
 * unit.
 */
package com.selrobex.drasator.pack.replication.util;

public final class LockTimeouts {

    private final long mJoinTimeout;
    private final long mWriteTimeout;

    private LockTimeouts(final long theJoinTimeout, final long theWriteTimeout) {
        mJoinTimeout = theJoinTimeout;
        mWriteTimeout = theWriteTimeout;
    }

    public long getWriteTimeout() {
        return mWriteTimeout;
    }

    public long getJoinTimeout() {
        return mJoinTimeout;
    }

    /**
     * Example: builder(1000).writeTimeout(5000).build() gives a join timeout of 1000 and a write
     * timeout of 5000.
     */
    public static Builder builder(final long theDefaultTimeout) {
        return new Builder(theDefaultTimeout);
    }

    public static class Builder {

        private long mWriteTimeout;
        private long mJoinTimeout;

        private Builder(final long theDefaultTimeout) {
            mWriteTimeout = theDefaultTimeout;
            mJoinTimeout = theDefaultTimeout;
        }

        public Builder writeTimeout(final long theWriteTimeout) {
            mWriteTimeout = theWriteTimeout;
            return this;
        }

        public Builder joinTimeout(final long theJoinTimeout) {
            mJoinTimeout = theJoinTimeout;
            return this;
        }

        public LockTimeouts build() {
            // The constructor takes join first, then write, so the argument order matters here.
            return new LockTimeouts(mJoinTimeout, mWriteTimeout);
        }
    }
}
