package com.selrobex.common.base;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts and tells when the count passes a multiple of the interval, with the time since the count
 * started.
 */
public class ReportIntervalCounter {

	private final long mInterval;

	private final AtomicLong mCount = new AtomicLong();

	private final long mStart = System.currentTimeMillis();

	public ReportIntervalCounter(final long theInterval) {
		if (theInterval <= 0) {
			throw new IllegalArgumentException("Interval must be positive: " + theInterval);
		}
		mInterval = theInterval;
	}

	/**
	 * Add one
	 *
	 * @return whether the count passed a multiple of the interval
	 */
	public boolean increment() {
		return increment(1);
	}

	/**
	 * Add the amount
	 *
	 * @return whether the count passed a multiple of the interval
	 */
	public boolean increment(final long theAmount) {
		final long aCount = mCount.addAndGet(theAmount);
		return aCount / mInterval != (aCount - theAmount) / mInterval;
	}

	public long getCount() {
		return mCount.get();
	}

	/**
	 * Milliseconds since the counter was made
	 */
	public long getElapsedTime() {
		return System.currentTimeMillis() - mStart;
	}
}
