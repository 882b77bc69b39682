package com.selrobex.common.timer;

/**
 * Measures time spent in a task, possibly over several start/stop rounds, with an optional timeout.
 * Not thread safe.
 */
public class Timer {

	private final String mName;

	/**
	 * Start of the current round, -1 when stopped
	 */
	private long mStart = -1;

	/**
	 * Time of the finished rounds
	 */
	private long mTotal = 0;

	/**
	 * Length of the last finished round
	 */
	private long mLast = 0;

	private long mCount = 0;

	/**
	 * Timeout in milliseconds; 0 for none
	 */
	private long mTimeout = 0;

	public Timer() {
		this("");
	}

	public Timer(final String theName) {
		mName = theName;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Start a round (does nothing when running)
	 *
	 * @return this timer
	 */
	public Timer start() {
		if (mStart < 0) {
			mStart = System.currentTimeMillis();
			mCount++;
		}
		return this;
	}

	/**
	 * End the round
	 *
	 * @return the length of the round in milliseconds (0 if the timer was not running)
	 */
	public long stop() {
		if (mStart < 0) {
			return 0;
		}
		mLast = System.currentTimeMillis() - mStart;
		mTotal += mLast;
		mStart = -1;
		return mLast;
	}

	/**
	 * Clear the times and start again
	 */
	public void restart() {
		reset();
		start();
	}

	/**
	 * Clear the times and the count; the timer is stopped
	 */
	public void reset() {
		mStart = -1;
		mTotal = 0;
		mLast = 0;
		mCount = 0;
	}

	public boolean isStarted() {
		return mStart >= 0;
	}

	/**
	 * Milliseconds of the running round, or of the last one when stopped
	 */
	public long getElapsed() {
		return mStart >= 0 ? System.currentTimeMillis() - mStart : mLast;
	}

	/**
	 * Milliseconds of all the rounds, including the running one
	 */
	public long getTotal() {
		return mTotal + (mStart >= 0 ? System.currentTimeMillis() - mStart : 0);
	}

	/**
	 * The number of rounds started
	 */
	public long getCount() {
		return mCount;
	}

	public long getTimeout() {
		return mTimeout;
	}

	/**
	 * Set the timeout in milliseconds; 0 for none
	 */
	public void setTimeout(final long theTimeout) {
		mTimeout = theTimeout;
	}

	/**
	 * @throws TimeoutException if the running round has lasted longer than the timeout
	 */
	public void check() {
		if (mTimeout > 0 && getElapsed() > mTimeout) {
			throw new TimeoutException(String.format("Timer %s exceeded its timeout of %s", mName, DurationFormat.LONG.format(mTimeout)));
		}
	}

	/**
	 * The total time, formatted as {@link DurationFormat#LONG}
	 */
	public String format() {
		return DurationFormat.LONG.format(getTotal());
	}

	@Override
	public String toString() {
		return mName + ": " + format() + " (" + mCount + ")";
	}
}
