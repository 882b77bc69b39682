package com.selrobex.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Decides when a log file is to be rotated, i.e. moved aside for a new one.
 */
@FunctionalInterface
public interface FileRotationStrategy {

	boolean needsRotation(File theFile) throws IOException;

	/**
	 * Whether the file, whose data ends at {@code theLength}, is to be rotated.
	 */
	default boolean needsRotation(Path theFile, long theLength) throws IOException {
		return needsRotation(theFile.toFile());
	}
}
