/*
 * Collects elements in an external sorter and hands them, in sorted order, to the wrapped updater
 * only on flush or finish. value and values just feed the sorter and report UNKNOWN, since no
 * outcome is known until the sorted values are applied. finish does a final flush, finishes the
 * delegate and closes the sorter.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.google.common.base.Preconditions;

import java.util.Iterator;

/**
 * <p>Simple implementation of {@code IndexUpdater} which will sort the values prior to updating.</p>
 */
public class SortingIndexUpdater<E> implements IndexUpdater<E> {
    /**
     * The default builder we will delegate all updates to
     */
    private final IndexUpdater<E> mUpdater;
    /**
     * The builder that will be used to sort the values
     */
    private final ExternalSorter<E> mSorter;

    /**
     * Makes finish run once; a second call returns early instead of flushing again or closing the
     * sorter twice.
     */
    private boolean mFinished = false;

    public SortingIndexUpdater(IndexUpdater<E> theBuilder, ExternalSorter<E> theSorter) {
        Preconditions.checkNotNull(theBuilder);
        Preconditions.checkNotNull(theSorter);

        mUpdater = theBuilder;
        mSorter = theSorter;
    }

    @Override
    public IndexUpdateFunction<E> getUpdateFunction() {
        return mUpdater.getUpdateFunction();
    }

    @Override
    public Result value(final E theElement) throws IndexException {
        mSorter.value(theElement);
        return Result.UNKNOWN;
    }

    @Override
    public Result value(final E theValue, final IndexUpdateFunction<E> theUpdateFunction)
            throws IndexException {
        // Checked only when assertions are enabled; sorted values are later applied through the
        // single-argument value, which uses the delegate's own function, so a different function
        // passed here would have no effect.
        assert theUpdateFunction.equals(getUpdateFunction());
        mSorter.value(theValue);
        return Result.UNKNOWN;
    }

    @Override
    public void values(final BufferList<E> theBuffer) throws IndexException {
        mSorter.values(theBuffer);
    }

    @Override
    public void finish() throws IndexException {
        if (mFinished) {
            return;
        }
        mFinished = true;

        // Flushing first lets the delegate receive every pending sorted value before it finishes;
        // the finally block closes the sorter even if the delegate's finish throws.
        flush();
        try {
            mUpdater.finish();
        } finally {
            mSorter.close();
        }
    }

    @Override
    public long size() {
        // Counts what the sorter holds, not what the delegate has applied.
        return mSorter.size();
    }

    @Override
    public IndexUpdater<E> listener(final IndexListener<E> theListener) {
        // Returns the delegate's result, not this wrapper, so chained calls continue on the
        // delegate.
        return mUpdater.listener(theListener);
    }

    @Override
    public void flush() throws IndexException {
        // Each sorted element is pushed one at a time through the delegate's single-value method
        // in the sorter's order.
        Iterator<E> i = mSorter.sort();
        while (i.hasNext()) {
            mUpdater.value(i.next());
        }
    }
}
