/*
 * Holds query-level profiling state: three stopwatches for pre-execution, execution and results
 * encoding, plus the result count and the first error. Each stopwatch adds up all its start-stop
 * intervals, so repeated encoding calls accumulate.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

public class RootProfilerData {
    private final Stopwatch mPreexecution;

    private final Stopwatch mExecution;

    private final Stopwatch mResultsEncoding;

    private long mResultNum = 0L;

    private Throwable mError = null;

    public RootProfilerData() {
        mPreexecution = Stopwatch.createUnstarted();
        mExecution = Stopwatch.createUnstarted();
        mResultsEncoding = Stopwatch.createUnstarted();
    }

    /**
     * Guava's Stopwatch throws IllegalStateException when started while it is already running.
     */
    void startPreexecution() {
        mPreexecution.start();
    }

    void stopPreexecution() {
        // Stopping only a running watch makes this harmless to call twice or without a start.
        if (mPreexecution.isRunning()) {
            mPreexecution.stop();
        }
    }

    void startExecution() {
        mExecution.start();
    }

    void stopExecution() {
        if (mExecution.isRunning()) {
            mExecution.stop();
        }
    }

    void startResultsEncoding() {
        mResultsEncoding.start();
    }

    /**
     * There is no running check here, so this must follow startResultsEncoding; Guava's Stopwatch
     * throws when stopped while already stopped.
     */
    void stopResultsEncoding() {
        mResultsEncoding.stop();
    }


    void incResults() {
       mResultNum++;
    }

    void setError(Throwable e) {
        // The first error is kept, and later ones are attached to it as suppressed, so none is
        // lost.
        if (mError == null) {
            mError = e;
        }
        else {
            mError.addSuppressed(e);
        }
    }

    public long getExecutionTime(TimeUnit unit) {
        return mExecution.elapsed(unit);
    }

    public long getPreexecutionTime(TimeUnit unit) {
        return mPreexecution.elapsed(unit);
    }

    public long getResultDecodingTime(TimeUnit unit) {
        return mResultsEncoding.elapsed(unit);
    }

    public long getResultCount() {
        return mResultNum;
    }

    public Throwable getError() {
        return mError;
    }
}
