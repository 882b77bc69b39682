/*
 * Rotation is decided by a fixed byte limit: one check reads the file's current length on disk,
 * the other takes a length the caller already knows.
 */
package com.selrobex.common.io;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Path;

/**
 * Rotates a file once it is longer than a given size.
 */
public final class SizeRotationStrategy implements FileRotationStrategy {

	private final long mMaxSize;

	public SizeRotationStrategy(long theMaxSize) {
		Preconditions.checkArgument(theMaxSize > 0, "The rotation size must be positive: %s", theMaxSize);
		mMaxSize = theMaxSize;
	}

	public long getMaxSize() {
		return mMaxSize;
	}

	@Override
	public boolean needsRotation(File theFile) {
		// The test is strictly greater, so a file of exactly the limit is kept. File.length gives
		// 0 for a missing file, so a missing file never rotates.
		return theFile.length() > mMaxSize;
	}

	@Override
	public boolean needsRotation(Path theFile, long theLength) {
		return theLength > mMaxSize;
	}
}
