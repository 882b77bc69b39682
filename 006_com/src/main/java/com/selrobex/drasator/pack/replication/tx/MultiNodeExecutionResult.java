package com.selrobex.drasator.pack.replication.tx;

import com.google.common.collect.Iterables;

import java.util.Map;

/**
 * A holder object for execution failures
 *
 */
public class MultiNodeExecutionResult<T, R> {
    private final Map<T, Exception> mExceptions;
    private final Map<T, R>         mResult;

    public MultiNodeExecutionResult(Map<T, Exception> theExceptions) {
        // With this constructor, get() returns null rather than an empty map.
        this(theExceptions, null);
    }

    public MultiNodeExecutionResult(Map<T, Exception> theExceptions, Map<T, R> theResultObj) {
        // Both maps are stored as passed. Later changes made by the caller to either map show up
        // in isSuccess, getFailures and get.
        mExceptions = theExceptions;
        mResult = theResultObj;
    }

    /**
     * The result is considered a success when there are no exceptions
     *
     * @return true if no exceptions have been thrown.
     */
    public boolean isSuccess() {
        return mExceptions.isEmpty();
    }

    /**
     * Will throw the first exception if there are any.
     *
     * @throws java.lang.Exception
     */
    public void assertSuccess() throws Exception {
        if (!isSuccess()) {
            // The map is non-empty here, so index 0 always exists. "First" means first in the
            // map's own iteration order, which for a hash-based map need not be the order in which
            // the failures happened.
            throw Iterables.get(mExceptions.values(), 0);
        }
    }

    /**
     * Get the map of failed {@link T} ids and the exception that was thrown
     */
    public Map<T, Exception> getFailures() {
        return mExceptions;
    }

    /**
     * Get the result of the execution.  If no result was given then this will return null.
     */
    public Map<T, R> get() {
        return mResult;
    }
}
