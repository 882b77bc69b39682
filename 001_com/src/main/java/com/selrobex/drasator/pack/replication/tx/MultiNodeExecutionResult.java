/*
 * Holds the outcome of one operation across nodes: a map from node to exception, a map from node
 * to result, and an optional transaction id set after construction. Success means the exception
 * map is empty; assertSuccess turns the first failure into a thrown exception.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The results of a transaction operation.
 *
 */
public class MultiNodeExecutionResult<R> {
    private final Map<String, Exception> mExceptions;
    private final Map<String, R> mResult;
    /**
     * Null until setTxId is called; getTxId wraps it in an Optional.
     */
    private UUID mTxId = null;

    public MultiNodeExecutionResult(final Map<String, Exception> theExceptions) {
        // The results map is null here, so get() returns null for failure-only results.
        this(theExceptions, null);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("exceptions", mExceptions)
                .add("results", mResult)
                .toString();
    }

    public MultiNodeExecutionResult(final Map<String, Exception> theExceptions, final Map<String, R> theResultObj) {
        mExceptions = theExceptions;
        mResult = theResultObj;
    }

    public boolean isSuccess() {
        // Success depends only on the exception map; the results map is not consulted.
        return mExceptions.isEmpty();
    }

    public void assertSuccess() throws Exception {
        // "First" follows the exception map's iteration order, so with several failing nodes the
        // thrown one depends on the map implementation.
        if (!isSuccess()) {
            // throw the first exception
            throw Iterables.get(mExceptions.values(), 0);
        }
    }

    public Map<String, Exception> getFailures() {
        return mExceptions;
    }

    public Map<String, R> get() {
        return mResult;
    }

    public Optional<UUID> getTxId() {
        return Optional.ofNullable(mTxId);
    }

    public void setTxId(final UUID theTxId) {
        mTxId = theTxId;
    }
}
