/*
 * Fans each incoming value out to a set of external sorters so that every sorter receives the same
 * data. Single values are pushed to the sorters one after another on the caller's thread. Buffers
 * and flushes are turned into one task per sorter, run together on a shared execution group, and
 * the caller waits for all of them. The public mutating methods are synchronized, so only one
 * batch or flush at a time uses the shared group.
 */
package com.selrobex.drasator.index.impl;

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

/**
 * <p>An index updater that delegates operations to a collection of {@link ExternalSorter}s</p>
 */
public class ConcurrentIndexUpdater<E> extends IndexUpdaterBase<E> {

    /**
     * Holds one wrapper per sorter, in the order the constructor's iterable yields them.
     */
    private final List<CallableUpdater> mUpdaters;

    /**
     * Tasks queued by values and flush accumulate here and are started by executeAndWait.
     */
    private ExecutionGroup mExecutionGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

    public ConcurrentIndexUpdater(Iterable<? extends ExternalSorter<E>> theBuilders) {
        mUpdaters = Lists.newArrayList();

        for (ExternalSorter<E> aBuilder : theBuilders) {
            mUpdaters.add(new CallableUpdater(aBuilder));
        }
    }

    @Override
    public IndexUpdater.Result value(final E theValue) throws IndexException {
        // Uses the update function held by the base class. The overload below passes values on
        // without consulting it.
        return value(theValue, getUpdateFunction());
    }

    @Override
    public synchronized IndexUpdater.Result value(final E theQuad, final IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
        // Sorters are fed in sequence on the calling thread, so a failure in one sorter leaves the
        // earlier sorters already updated.
        for (CallableUpdater aIndexBuilder : mUpdaters) {
            aIndexBuilder.mBuilder.value(theQuad);
        }
        return null;
    }

    @Override
    public synchronized void flush() throws IndexException {
        try {
            for (CallableUpdater aIndexBuilder : mUpdaters) {
                // Queues one finish task per sorter so the sorters complete their work in
                // parallel.
                mExecutionGroup.add(aIndexBuilder.build());
            }
            // Blocks until every queued task ends. Any exception raised by a task surfaces here
            // and is wrapped as an IndexException.
            mExecutionGroup.executeAndWait();
        }
        catch (Exception e) {
            throw new IndexException(e);
        }
    }

    @Override
    public synchronized void values(final BufferList<E> theBuffer) throws IndexException {

        try {
            for (final CallableUpdater aIndexBuilder : mUpdaters) {
                // Every task receives the same buffer instance, so the sorters read it
                // concurrently while this thread waits.
                mExecutionGroup.add(aIndexBuilder.copyData(theBuffer));
            }
            mExecutionGroup.executeAndWait();
        }
        catch (Exception e) {
            throw new IndexException(e);
        }
    }

    @Override
    public void finish() throws IndexException {
        flush();
    }

    @Override
    public long size() {
        // Reads the count from the first sorter only, relying on every sorter having received
        // identical values.
        return mUpdaters.get(0).mBuilder.size();
    }

    /**
     * Adapts a sorter into Callable tasks that can be queued on the execution group.
     */
    private class CallableUpdater {

        private ExternalSorter<E> mBuilder;

        private CallableUpdater(ExternalSorter<E> theTernaryBuilder) {
            mBuilder = theTernaryBuilder;
        }

        /**
         * Returns a deferred task that passes the whole buffer to the sorter when the group runs
         * it.
         */
        Callable<Void> copyData(final BufferList<E> theBuffer) {

            return () -> {
                mBuilder.values(theBuffer);
                return null;
            };
        }

        /**
         * Returns a deferred task that calls finish on the sorter when the group runs it.
         */
        Callable<Void> build() {
            return () -> {
                mBuilder.finish();
                return null;
            };
        }
    }
}
