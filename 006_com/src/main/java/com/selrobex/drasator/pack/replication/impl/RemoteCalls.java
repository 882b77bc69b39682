/*
 * Sends one call to each of many endpoints in parallel and gathers per-endpoint results and
 * failures under a single deadline. execute wraps each call in Execute, which records success or
 * the exception in a shared map, counts down a latch and closes the endpoint. execute then waits
 * on the latch and collects each future within whatever remains of the time budget.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RemoteCalls {

    private RemoteCalls() {
        throw new AssertionError();
    }

    /**
     * Runs one call per endpoint on DrasatorExecutor, waits up to theTime milliseconds, then
     * collects the results and the failures for each endpoint.
     */
    public static <T, RemoteEndpoint extends Closeable, Call extends RemoteCall<RemoteEndpoint, T>> MultiNodeExecutionResult<RemoteEndpoint, T> execute(List<RemoteEndpoint> theEndpoints, Function<RemoteEndpoint, Call> theCallProto, long theTime) throws DrasatorException {

        // One count per endpoint; with an empty list, await returns at once and both maps of the
        // result are empty.
        CountDownLatch aLatch = new CountDownLatch(theEndpoints.size());

        // Worker threads write to this map, so it is concurrent; NO_EXCEPTION marks a success
        // until the marker is filtered out below.
        Map<RemoteEndpoint, Exception> aExceptions = Maps.newConcurrentMap();

        Map<RemoteEndpoint, Future<T>> aFutures = Maps.newHashMap();

        ImmutableMap.Builder<RemoteEndpoint, T> aResults = ImmutableMap.builder();

        for (RemoteEndpoint aKernel : theEndpoints) {
            Execute<RemoteEndpoint, T> aRemoteExec = new Execute<RemoteEndpoint, T>(theCallProto.apply(aKernel), aKernel, aExceptions, aLatch);
            ListenableFuture<T> aFuture = DrasatorExecutor.execute(aRemoteExec);
            aFutures.put(aKernel, aFuture);
        }

        try {
            // The deadline is fixed before waiting so that the later get calls share the same
            // budget. Example: with theTime 1000 and a latch that opens after 300 ms, about 700 ms
            // remain for the gets, and any get after the deadline waits 0.
            long aDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(theTime);
            aLatch.await(theTime, TimeUnit.MILLISECONDS);

            for (Map.Entry<RemoteEndpoint, Future<T>> aFuture : aFutures.entrySet()) {
                try {
                    T aResult = aFuture.getValue().get(Math.max(0L, aDeadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                    // Null results are left out, since ImmutableMap rejects null values.
                    if (aResult != null) {
                        aResults.put(aFuture.getKey(), aResult);
                    }
                } catch (ExecutionException e) {
                } catch (TimeoutException e) {
                    // An endpoint that timed out is recorded with the TimeoutException; a call
                    // that failed has already recorded its own exception in Execute.
                    aExceptions.put(aFuture.getKey(), e);
                }
            }
        } catch (InterruptedException e) {
            throw new DrasatorException(e);
        }

        // Drops the success markers so that only real failures remain; an endpoint whose call
        // finished with a null result appears in neither map.
        Iterables.removeIf(aExceptions.values(), Predicates.equalTo(NO_EXCEPTION));

        return new MultiNodeExecutionResult<RemoteEndpoint, T>(aExceptions, aResults.build());
    }

    // marker recorded for calls that completed without an exception
    private static final Exception NO_EXCEPTION = new Exception();

    private static class Execute<RemoteEndpoint extends Closeable, T> implements Callable<T> {

        private final Callable<T> mCallable;
        private final RemoteEndpoint mKernel;
        private final Map<RemoteEndpoint, Exception> mExceptions;
        private final CountDownLatch mLatch;

        private Execute(Callable<T> theCallable, RemoteEndpoint theKernel, Map<RemoteEndpoint, Exception> theExceptions, CountDownLatch theLatch) {
            mCallable = theCallable;
            mKernel = theKernel;
            mExceptions = theExceptions;
            mLatch = theLatch;
        }

        @Override
        public T call() throws Exception {
            try {
                T aResult = mCallable.call();
                mExceptions.put(mKernel, NO_EXCEPTION);
                return aResult;
            } catch (Exception e) {
                mExceptions.put(mKernel, e);
                throw e;
            } catch (Error e) {
                // The Error is wrapped because the map holds Exceptions, and it is still rethrown.
                mExceptions.put(mKernel, new RuntimeException(e));
                throw e;
            } finally {
                // Runs in finally, so the latch is counted down and the endpoint is closed however
                // the call ends.
                mLatch.countDown();
                mKernel.close();
            }
        }
    }
}
