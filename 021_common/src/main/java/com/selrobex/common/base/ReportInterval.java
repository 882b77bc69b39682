package com.selrobex.common.base;

/**
 * Tells when a growing count reaches a report point: every multiple of the interval.
 */
public class ReportInterval {

	private final long mInterval;

	public ReportInterval(final long theInterval) {
		if (theInterval <= 0) {
			throw new IllegalArgumentException("Interval must be positive: " + theInterval);
		}
		mInterval = theInterval;
	}

	public long getInterval() {
		return mInterval;
	}

	/**
	 * Whether the count is a (positive) multiple of the interval
	 */
	public boolean isReport(final long theCount) {
		return theCount > 0 && theCount % mInterval == 0;
	}
}
