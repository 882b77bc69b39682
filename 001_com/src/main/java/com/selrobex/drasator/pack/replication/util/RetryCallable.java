/*
 * Runs a Callable repeatedly until it returns or a Curator RetryPolicy refuses another attempt,
 * then throws the first failure with every later one attached as a suppressed exception. A
 * Runnable can also be wrapped, in which case success yields null.
 */
package com.selrobex.drasator.pack.replication.util;

import com.google.common.base.Stopwatch;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.RetrySleeper;

/**
 * A callable that wraps another callable with a retry policy.
 */
public final class RetryCallable<T> implements Callable<T> {

    private final RetryPolicy mRetryPolicy;
    private final Callable<T> mCallable;
    /**
     * Blocks the calling thread through TimeUnit.sleep; the policy uses it to wait between
     * attempts.
     */
    private static final RetrySleeper SLEEPER = (theTime, theUnit) -> theUnit.sleep(theTime);

    public RetryCallable(final Runnable theCallable, final RetryPolicy theRetryPolicy) {
        this(() -> {
            theCallable.run();
            return null;
        }, theRetryPolicy);
    }

    public RetryCallable(final Callable<T> theCallable, final RetryPolicy theRetryPolicy) {
        mCallable = theCallable;
        mRetryPolicy = theRetryPolicy;
    }

    @Override
    public T call() throws Exception {
        // Number of failed attempts so far; the policy sees 1 after the first failure.
        int aCount = 0;
        final Stopwatch aStopwatch = Stopwatch.createStarted();
        Exception aException = null;
        while (true) {
            try {
                return mCallable.call();
            } catch (Exception e) {
                if (aException == null) {
                    aException = e;
                } else {
                    // Example: a policy allowing two retries gives three failed attempts, and the
                    // first exception is thrown with the other two suppressed.
                    aException.addSuppressed(e);
                }
                aCount++;
                // Curator policies do their own waiting through the sleeper before returning true,
                // so the loop retries immediately afterwards; elapsed time counts from the first
                // attempt.
                if (!mRetryPolicy.allowRetry(aCount, aStopwatch.elapsed(TimeUnit.MILLISECONDS), SLEEPER)) {
                    if (aException != null) {
                        throw aException;
                    } else {
                        throw new AssertionError();
                    }
                }
            }
        }
    }
}
