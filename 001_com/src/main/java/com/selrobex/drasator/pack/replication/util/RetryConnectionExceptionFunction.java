/*
 * Calls a function on one input, repeating it under a Curator RetryPolicy while failures look like
 * connection or host-lookup problems. The first failure of any type is kept and retried. Later
 * connection-type failures are attached to it as suppressed, while any other later failure ends
 * the loop at once. When the policy declines, the kept first failure is thrown with the later ones
 * beneath it.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.server.DrasatorConnectionException;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.curator.RetryPolicy;
import org.apache.curator.RetrySleeper;

public final class RetryConnectionExceptionFunction<T, R> {

    private final RetryPolicy mRetryPolicy;
    private final Function<T, R> mFunction;
    /**
     * Sleeps the calling thread for whatever delay the policy requests.
     */
    private static final RetrySleeper SLEEPER = (theTime, theUnit) -> theUnit.sleep(theTime);

    public RetryConnectionExceptionFunction(final RetryPolicy theRetryPolicy, final Function<T, R> theFunction) {
        mRetryPolicy = theRetryPolicy;
        mFunction = theFunction;
    }

    public R execute(T theT) throws Exception {
        int aCount = 0;
         // Timing starts before the first call, so the policy sees total elapsed time.
         Stopwatch aStopwatch = Stopwatch.createStarted();
         Exception aException = null;
         while (true) {
             try {
                 return mFunction.apply(theT);
             }
             catch (Exception e) {
                // Even a first failure unrelated to connections is still retried if the policy
                // allows.
                if (aException == null) {
                    aException = e;
                }
                else {
                    // Three connection patterns are tolerated: the resolver message text, an
                    // UnknownHostException as the cause's cause, or a DrasatorConnectionException.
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
                        // A DrasatorException is rethrown as is; anything else is wrapped in one.
                        Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                        throw new DrasatorException(e);
                    }

                }

                 aCount++;

                 // The count passed is 1 after the first failure and grows by one per failed call.
                 if (!mRetryPolicy.allowRetry(aCount, aStopwatch.elapsed(TimeUnit.MILLISECONDS), SLEEPER)) {
                     if (aException != null) {
                         throw aException;
                     }
                     throw new AssertionError();  // should never happen but here for completeness
                 }
             }
         }
    }
}
