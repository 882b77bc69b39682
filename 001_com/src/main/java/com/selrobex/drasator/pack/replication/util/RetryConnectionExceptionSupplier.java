/*
 * Calls a supplier repeatedly under a Curator RetryPolicy until it returns a value or the failures
 * stop looking like connection trouble. Whatever the first failure is, it is remembered and
 * retried. Later failures of a connection kind are added to it as suppressed, and any other later
 * failure is thrown at once. Once the policy refuses another try, the remembered first failure is
 * thrown.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.server.DrasatorConnectionException;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.curator.RetryPolicy;
import org.apache.curator.RetrySleeper;

public class RetryConnectionExceptionSupplier<T> {
    private final RetryPolicy mRetryPolicy;
    private final Supplier<T> mSupplier;
    /**
     * Blocks the calling thread for the delay the policy asks for.
     */
    private static final RetrySleeper SLEEPER = (theTime, theUnit) -> theUnit.sleep(theTime);

    public RetryConnectionExceptionSupplier(final RetryPolicy theRetryPolicy, final Supplier<T> theSupplier) {
        mRetryPolicy = theRetryPolicy;
        mSupplier = theSupplier;
    }

    public T get() throws Exception {
        int aCount = 0;
        // Started before the first attempt so elapsed time covers every call.
        Stopwatch aStopwatch = Stopwatch.createStarted();
        Exception aException = null;
        while (true) {
            try {
                return mSupplier.get();
            }
            catch (Exception e) {
                // The first failure is stored whatever its type and becomes the one finally
                // thrown.
                if (aException == null) {
                    aException = e;
                }
                else {
                    // A later failure is tolerated only if its message holds the resolver text,
                    // its cause's cause is an UnknownHostException, or it is a
                    // DrasatorConnectionException.
                    if (e instanceof DrasatorException && e.getMessage() != null && e.getMessage().contains("Name or service not known")) {
                        aException.addSuppressed(e);
                    }
                    else if (e instanceof DrasatorException && e.getCause() != null && e.getCause().getCause() instanceof UnknownHostException) {
                        aException.addSuppressed(e);
                    }
                    else if (e instanceof DrasatorConnectionException) {
                        aException.addSuppressed(e);
                    }
                    else {
                        // A DrasatorException leaves unchanged; other exceptions are wrapped, so no
                        // further retry is attempted.
                        Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                        throw new DrasatorException(e);
                    }

                }

                // Counts failed calls: 1 after the first, 2 after the second, and so on.
                aCount++;

                if (!mRetryPolicy.allowRetry(aCount, aStopwatch.elapsed(TimeUnit.MILLISECONDS), SLEEPER)) {
                    // Always true here, since the first failure was stored before counting began.
                    if (aException != null) {
                        throw aException;
                    }
                    throw new AssertionError();  // should never happen but here for completeness
                }
            }
        }
    }
}
