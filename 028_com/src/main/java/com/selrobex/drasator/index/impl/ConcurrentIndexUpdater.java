/*
 * Fans every element out to a set of external sorters, each wrapped in an inner helper that turns
 * bulk copy and finish into tasks. Single values go to each sorter in turn on the caller's thread.
 * Buffers and flushes become one task per sorter in a concurrent execution group, and the caller
 * waits for all of them. A cancellation check runs before each sorter is touched. The mutating
 * methods are synchronized, so the sorters and the group see one caller at a time, and finish just
 * flushes, which finishes every sorter.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;

public class ConcurrentIndexUpdater<E> extends IndexUpdaterBase<E> {

    private final List<CallableUpdater> mUpdaters;

    /**
     * Tasks added by flush and values run on the executor from DrasatorExecutor and are awaited
     * together by executeAndWait.
     */
    private final ExecutionGroup mExecutionGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

    private final CancellationPoint mCancellationPoint;

    public ConcurrentIndexUpdater(final Iterable<? extends ExternalSorter<E>> theBuilders, CancellationPoint theCancellationPoint) {
        mCancellationPoint = theCancellationPoint;
        mUpdaters = Lists.newArrayList();
        // One wrapper per sorter, kept in iteration order; that order is the order in which values
        // are fed and tasks are added.
        for (ExternalSorter<E> aBuilder : theBuilders) {
            mUpdaters.add(new CallableUpdater(aBuilder));
        }
    }

    @Override
    public IndexUpdater.Result value(final E theValue) throws IndexException {
        return value(theValue, getUpdateFunction());
    }

    @Override
    public synchronized IndexUpdater.Result value(final E theQuad, final IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
        for (CallableUpdater aIndexBuilder : mUpdaters) {
            // Checking before each sorter lets a cancellation take effect between sorters, so
            // earlier sorters may already hold the element while later ones do not.
            mCancellationPoint.check();
            aIndexBuilder.mBuilder.value(theQuad);
        }
        return null;
    }

    @Override
    public synchronized void flush() throws IndexException {
        try {
            for (CallableUpdater aIndexBuilder : mUpdaters) {
                mCancellationPoint.check();
                mExecutionGroup.add(aIndexBuilder.build());
            }
            // Blocks until every queued finish task completes; an exception from a sorter or from
            // the cancellation check is rethrown wrapped in an IndexException.
            mExecutionGroup.executeAndWait();
        } catch (Exception e) {
            throw new IndexException(e);
        }
    }

    @Override
    public synchronized void values(final BufferList<E> theBuffer) throws IndexException {
        try {
            for (CallableUpdater aIndexBuilder : mUpdaters) {
                mCancellationPoint.check();
                // Each task hands the same buffer to a different sorter, so the sorters read that
                // buffer concurrently.
                mExecutionGroup.add(aIndexBuilder.copyData(theBuffer));
            }
            mExecutionGroup.executeAndWait();
        } catch (Exception e) {
            throw new IndexException(e);
        }
    }

    @Override
    public void finish() throws IndexException {
        flush();
    }

    @Override
    public long size() {
        // Every sorter is given the same elements by value and values, so the first sorter's count
        // stands for all; this needs at least one sorter.
        return mUpdaters.get(0).mBuilder.size();
    }

    /**
     * Binds one sorter and builds Callables around its bulk copy and finish calls, so the
     * execution group can run them for all sorters in parallel.
     */
    private class CallableUpdater {

        private ExternalSorter<E> mBuilder;

        private CallableUpdater(ExternalSorter<E> theTernaryBuilder) {
            mBuilder = theTernaryBuilder;
        }

        Callable<Void> copyData(BufferList<E> theBuffer) {
            return () -> {
                mBuilder.values(theBuffer);
                return null;
            };
        }

        Callable<Void> build() {
            return () -> {
                mBuilder.finish();
                return null;
            };
        }
    }
}
