package com.selrobex.drasator.logging.impl;

import com.selrobex.drasator.logging.FileRotationStrategy;
import com.google.common.base.Preconditions;

/**
 * <p>Partial implementation of {@link FileRotationStrategy}.</p>
 */
public abstract class AbstractRotationStrategy implements FileRotationStrategy {

	/**
	 * Max number of log files to keep or <code>-1</code> if all files should be kept (default).
	 */
	private final int maxFileCount;

	/**
	 * Enable log file compression.
	 */
	private final boolean isCompressionEnabled;

	protected AbstractRotationStrategy(int theMaxFileCount, boolean theIsCompressionEnabled) {
		// Only -1, meaning keep every file, is allowed below zero; 0 also passes this check, and
		// this class gives it no special meaning.
		Preconditions.checkArgument(theMaxFileCount >= -1, "Invalid file count: %s", theMaxFileCount);
		maxFileCount = theMaxFileCount;
		isCompressionEnabled = theIsCompressionEnabled;
	}

	@Override
	public int getMaxFileCount() {
		return maxFileCount;
	}

	@Override
	public boolean isCompresionEnabled() {
		return isCompressionEnabled;
	}
}
