package com.selrobex.drasator.index.impl;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.google.common.base.Preconditions;

/**
 * <p>Simple {@code IndexUpdater} implementation which will update the index and also update the {@link ProgressMonitor}</p>
 */
public class MonitoringIndexUpdater<E> extends DelegatingIndexUpdater<E> {

    /**
     * The amount of progress to accumulate before reporting it to the monitor.
     */
    private static final int MAX_PROGRESS = 10000;

    private final ProgressMonitor mMonitor;

    /**
     * The amount of progress since we've last reported
     */
    private int mProgress = 0;

    /**
     * Creates a new {@code MonitoringIndexUpdater}
     *
     * @param theBuilder the builder to delegate to
     * @param theMonitor the monitor to report progress
     */
    public MonitoringIndexUpdater(IndexUpdater<E> theBuilder, ProgressMonitor theMonitor) {
        super(theBuilder);

        Preconditions.checkNotNull(theMonitor);
        mMonitor = theMonitor;
    }

    @Override
    public Result value(final E theValue, final IndexUpdateFunction<E> theFunc) throws IndexException {
        // Progress is batched; for example, every 10,000th value reports 10000 to the monitor and
        // resets the counter.
        mProgress++;
        if (mProgress >= MAX_PROGRESS) {
            mMonitor.increment(mProgress);
            mProgress = 0;
        }
        return mUpdater.value(theValue, theFunc);
    }

    @Override
    public Result value(final E theElement) throws IndexException {
        mProgress++;
        if (mProgress >= MAX_PROGRESS) {
            mMonitor.increment(mProgress);
            mProgress = 0;
        }
        return mUpdater.value(theElement);
    }

    @Override
    public void values(final BufferList<E> theElement) throws IndexException {
        // A buffer adds its whole size at once, so one report can exceed MAX_PROGRESS; 9,000
        // pending plus a 3,000-element buffer reports 12,000.
        mProgress += theElement.size();
        if (mProgress >= MAX_PROGRESS) {
            mMonitor.increment(mProgress);
            mProgress = 0;
        }
        mUpdater.values(theElement);
    }

    @Override
    public void finish() throws IndexException {
        // Reports whatever is left below the threshold before the delegate finishes.
        mMonitor.increment(mProgress);
        mUpdater.finish();
    }

}
