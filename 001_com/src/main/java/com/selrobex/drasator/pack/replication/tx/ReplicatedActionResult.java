package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.DrasatorException;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

/**
 * Outcome of a replicated action: failures and results keyed by node, plus an optional local
 * result.
 */
public final class ReplicatedActionResult<R> {

    private final ImmutableMap<String, Exception> mExceptions;

    private final Optional<R> mLocalResult;

    private final ImmutableMap<String, R> mResult;

    public ReplicatedActionResult(Map<String, Exception> theExceptions, R theLocalResult, Map<String, R> theResultObj) {
        // ImmutableMap.copyOf rejects null keys and values.
        this.mExceptions = ImmutableMap.copyOf(theExceptions);
        this.mLocalResult = Optional.ofNullable(theLocalResult);
        this.mResult = ImmutableMap.copyOf(theResultObj);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                          .add("exceptions", mExceptions)
                          .add("results", mResult)
                          .toString();
    }

    /**
     * Return if the replicated action execution was successful
     *
     */
    public boolean isSuccess() {
        // Only failures decide success; a node that returned null counts as successful.
        return mExceptions.isEmpty();
    }


    /**
     * Assert that the replicated action executed successfully
     */
    @Deprecated
    public void assertSuccess() throws Exception {
        if (!isSuccess()) {
            throw rethrow();
        }
    }

    public Map<String, Exception> getFailures() {
        return mExceptions;
    }

    public Map<String, R> getResults() {
        return mResult;
    }

    /**
     * Empty for nodes that failed or returned null.
     */
    public Optional<R> getResult(String theId) {
        return Optional.ofNullable(mResult.get(theId));
    }

    public Optional<R> getLocalResult() {
        return mLocalResult;
    }

    /**
     * Throws an exception for the action(s) that failed to execute.  If multiple cluster members reported errors
     * then the further exceptions are added as suppressed to the first one, which is wrapped and thrown.
     *
     * @return never returns normally
     */
    public DrasatorException rethrow() {
        // Calling this on a successful result is a misuse.
        if (isSuccess()) {
            throw new IllegalStateException();
        }

        // Keeps the first exception in map order and attaches the others to it as suppressed.
        // get() cannot fail because the map is non-empty here.
        throw new DrasatorException(mExceptions.values()
                                              .stream()
                                              .reduce((theE, theE2) -> {
                                                  theE.addSuppressed(theE2);
                                                  return theE;
                                              })
                                              .get());
    }

    public static <T> ReplicatedActionResult<T> success(T theResult) {
        // Empty maps make isSuccess() true.
        return new ReplicatedActionResult<>(ImmutableMap.of(), theResult, ImmutableMap.of());
    }
}
