/*
 * Wraps a CountDownLatch with one-shot cancellation. Cancelling stores a CancellationException and
 * drains the remaining count so every waiter wakes. Both await variants ignore interrupts, then
 * rethrow the stored exception if one was set.
 */
package com.selrobex.drasator.pack.replication.util;

import com.google.common.util.concurrent.Atomics;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A count down latch that can be cancelled; cancelling releases all waiters, which then see the cancellation exception.
 */
public final class CancellableCountDownLatch {

    private final CountDownLatch mLatch;

    /**
     * Stays null until the first cancel succeeds, and is the only state that tells cancellation
     * apart from a normal count down to zero.
     */
    private final AtomicReference<CancellationException> mCancelReason = Atomics.newReference();

    public CancellableCountDownLatch(final int theCount) {
        mLatch = new CountDownLatch(theCount);
    }

    public void await() throws CancellationException {
        Uninterruptibles.awaitUninterruptibly(mLatch);

        final CancellationException aCancelReason = mCancelReason.get();

        if (aCancelReason != null) {
            throw aCancelReason;
        }
    }

    public boolean await(final long timeout, final TimeUnit unit) throws CancellationException {
        // Even when the wait times out and returns false, a cancellation recorded by then still
        // throws instead.
        final boolean aSucess = Uninterruptibles.awaitUninterruptibly(mLatch, timeout, unit);

        final CancellationException aCancelReason = mCancelReason.get();

        if (aCancelReason != null) {
            throw aCancelReason;
        }

        return aSucess;
    }

    public void countDown() {
        mLatch.countDown();
    }

    public long getCount() {
        return mLatch.getCount();
    }

    public void cancel() {
        cancel(new CancellationException());
    }

    public void cancel(final CancellationException theCancelReason) {
        // Only the first cancel records its reason and drains the latch; later calls change
        // nothing.
        if (mCancelReason.compareAndSet(null, theCancelReason)) {
            // With a count of 3, three countDowns reach zero; countDown at zero does nothing, so
            // racing count downs are harmless.
            int n = (int)mLatch.getCount();
            for (int i = 0; i < n; i++) {
                mLatch.countDown();
            }
        }
    }

    public boolean isCancelled() {
        return mCancelReason.get() != null;
    }
}
