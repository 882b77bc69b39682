package com.selrobex.common.io;

import com.selrobex.common.base.Durations;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Rotates a file once the interval it was last written in is over: with a one-day interval, a file last
 * written yesterday is rotated today.
 */
public final class TimeRotationStrategy implements FileRotationStrategy {

	private final long mInterval;

	public TimeRotationStrategy(long theMilliseconds) {
		Preconditions.checkArgument(theMilliseconds > 0, "The rotation interval must be positive: %s", theMilliseconds);
		mInterval = theMilliseconds;
	}

	/**
	 * A strategy for an interval given as text, e.g. {@code 1d} or {@code 12h}.
	 */
	public static TimeRotationStrategy create(String theInterval) {
		return new TimeRotationStrategy(Durations.parse(theInterval));
	}

	public long getInterval() {
		return mInterval;
	}

	@Override
	public boolean needsRotation(File theFile) {
		return theFile.exists() && needsRotation(theFile.lastModified(), System.currentTimeMillis());
	}

	/**
	 * Whether {@code theTime} is in a later interval than {@code theLastModified}.
	 */
	boolean needsRotation(long theLastModified, long theTime) {
		return theTime / mInterval > theLastModified / mInterval;
	}
}
