package com.selrobex.drasator.logging;

import java.io.File;

/**
 * Defines a common interface for strategies to determine rotation of files. Implementations
 * of this interface are expected to be stateless with respect to querying if the file needs
 * rotation, that is, implementations should take any state of the file to be given as arguments
 * to this method call.
 *
 */
public interface FileRotationStrategy {
    /**
     * Return whether or not the given file should be rotated.
     *
     * @param theFile the file to decide whether or not it should be rotated
     * @return {@code true} if the file should be rotated, {@code false} otherwise
     */
    boolean needsRotation(File theFile);

    /**
     * @return how many rotated files are kept, -1 for all of them
     */
    default int getMaxFileCount() {
        return -1;
    }

    /**
     * @return whether rotated files are compressed
     */
    default boolean isCompresionEnabled() {
        return false;
    }
}
