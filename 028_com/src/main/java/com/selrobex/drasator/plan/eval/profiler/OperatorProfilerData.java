/*
 * Holds the timing and result count gathered for one profiled operator. Three stopwatches, created
 * unstarted, time next, skip and reset calls separately. The package's start and stop methods must
 * be called in pairs, since a Guava Stopwatch throws if started while running or stopped while
 * stopped. The reported elapsed time is the sum of all three.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

public class OperatorProfilerData {

	private final Stopwatch mNextTimer;
	private final Stopwatch mSkipTimer;
	private final Stopwatch mResetTimer;
	private long mResultsCounter = 0;
	private boolean mSkipped = false;

	public OperatorProfilerData() {
		mNextTimer = Stopwatch.createUnstarted();
		mSkipTimer = Stopwatch.createUnstarted();
		mResetTimer = Stopwatch.createUnstarted();
	}

	void startNext() {
		mNextTimer.start();
	}

	void stopNext() {
		mNextTimer.stop();
	}

	void startSkip() {
		mSkipTimer.start();
	}

	void stopSkip() {
		mSkipTimer.stop();
	}

	void startReset() {
		mResetTimer.start();
	}

	void stopReset() {
		mResetTimer.stop();
	}

	void incResults() {
		mResultsCounter++;
	}

	/**
	 * The flag is set on every skip, but only a skip that lands on a solution counts as a result;
	 * a null result adds nothing to the count.
	 */
	void recordSkipTo(Solution result) {
		mSkipped = true;
		if (result != null)
			mResultsCounter++;
	}

	public long getResultsCounter() {
		return mResultsCounter;
	}

	public boolean isSkipToRecorded() {
		return mSkipped;
	}

	public long getElapsedTime(TimeUnit unit) {
		return mNextTimer.elapsed(unit) + mSkipTimer.elapsed(unit) + mResetTimer.elapsed(unit);
	}

}
