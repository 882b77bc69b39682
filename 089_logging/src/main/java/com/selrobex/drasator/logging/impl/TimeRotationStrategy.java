/*
 * Splits time into fixed intervals counted from the epoch and asks for rotation once the current
 * time lies in a later interval than the file's last change.
 */
package com.selrobex.drasator.logging.impl;

import com.selrobex.drasator.logging.FileRotationStrategy;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;

public final class TimeRotationStrategy implements FileRotationStrategy {
	private final long mInterval;

	public TimeRotationStrategy(long theMilliseconds) {
		mInterval = theMilliseconds;
	}

	@Override
	public boolean needsRotation(File theFile) {
		return needsRotation(theFile.lastModified(), System.currentTimeMillis());
	}

	public long getInterval() {
		return mInterval;
	}

	@VisibleForTesting
	public boolean needsRotation(long theLastModifiedTime, long theTime) {
		// Interval 3600000: lastModified 7199000 is bucket 1 and now 7201000 is bucket 2, so
		// rotation is due only two seconds later.
		long now = theTime / mInterval;
		long lastWrite = theLastModifiedTime / mInterval;
		return (now > lastWrite);
	}
}
