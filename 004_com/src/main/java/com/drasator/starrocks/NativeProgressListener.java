package com.drasator.starrocks;

import com.selrobex.drasator.process.Liveness;

/**
 * Receives the progress of a long native operation (compaction, backup) and tells it whether to go
 * on. The native side calls {@link #onProgress} as work is done and stops with a
 * {@link ProgressException} once {@link #isCancelled()} is true.
 */
public interface NativeProgressListener {

    /**
     * A listener that ignores progress and never cancels.
     */
    NativeProgressListener NONE = new NativeProgressListener() {
        @Override
        public void onProgress(final long theUnitsDone) {
            // progress is not reported anywhere
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * @param theUnitsDone the units of work done since the last call
     */
    void onProgress(long theUnitsDone);

    /**
     * @return whether the operation should stop
     */
    boolean isCancelled();

    /**
     * @return a listener that reports progress to the liveness' reporter, if it has one, and
     * cancels when the liveness is cancelled
     */
    static NativeProgressListener wrap(final Liveness theLiveness) {
        return new NativeProgressListener() {
            @Override
            public void onProgress(final long theUnitsDone) {
                theLiveness.reporter().ifPresent(aReporter -> aReporter.increment(theUnitsDone));
            }

            @Override
            public boolean isCancelled() {
                return theLiveness.isCancelled();
            }
        };
    }
}
