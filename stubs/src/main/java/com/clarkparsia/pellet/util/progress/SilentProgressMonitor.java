// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.util.progress.SilentProgressMonitor
package com.clarkparsia.pellet.util.progress;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A progress monitor that shows nothing; it only counts.
 */
public class SilentProgressMonitor implements ProgressMonitor {

    private volatile String mTitle = "";

    private volatile int mLength;

    private final AtomicInteger mProgress = new AtomicInteger();

    private volatile boolean mCanceled;

    @Override
    public void setProgressTitle(final String theTitle) {
        mTitle = theTitle;
    }

    @Override
    public void setProgressLength(final int theLength) {
        mLength = theLength;
    }

    @Override
    public void taskStarted() {
        mProgress.set(0);
    }

    @Override
    public void taskFinished() {
        mProgress.set(mLength);
    }

    @Override
    public void incrementProgress() {
        mProgress.incrementAndGet();
    }

    @Override
    public void setProgress(final int theProgress) {
        mProgress.set(theProgress);
    }

    @Override
    public int getProgress() {
        return mProgress.get();
    }

    public void cancel() {
        mCanceled = true;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public String toString() {
        return mTitle + " " + mProgress.get() + "/" + mLength;
    }
}
