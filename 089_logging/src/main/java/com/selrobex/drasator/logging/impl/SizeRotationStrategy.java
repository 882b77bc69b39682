package com.selrobex.drasator.logging.impl;

import com.selrobex.drasator.logging.FileRotationStrategy;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * <p>Provides rotation based on file size.</p>
 *
 * @see com.selrobex.drasator.logging.AbstractFileLogWriter
 */
public final class SizeRotationStrategy implements FileRotationStrategy {

    /**
     * The max size in bytes
     */
    private final long mMaxSize;

    /**
     * Create a new {@code SizeRotationStrategy} with the specified maximum size.
     * 
     * @param theMaxSize the maximum size of the file, in bytes.
     */
    public SizeRotationStrategy(final long theMaxSize) {
        // The limit must be positive; zero or a negative size is rejected with an
        // IllegalArgumentException.
        Preconditions.checkArgument(theMaxSize > 0);

        mMaxSize = theMaxSize;
    }

    /**
     * @return the max size
     */
    public long getMaxSize() {
        return mMaxSize;
    }

    @Override
    public boolean needsRotation(final File theFile) {
        // Rotation happens only once the file is larger than the limit, so a file of exactly
        // mMaxSize bytes is kept, and a missing file (length 0) never rotates.
        return theFile.length() > mMaxSize;
    }
}
