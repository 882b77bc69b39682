package com.selrobex.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * A set of named {@link IOFile}s, on disk or in memory.
 */
public interface Directory extends Closeable {

	/**
	 * Opens the named file, creating it when the mode allows writing.
	 */
	IOFile getFile(String theName, IOFile.Mode theMode) throws IOException;

	/**
	 * Opens the named file; {@code theLength} is the size to give a file this call creates, where the
	 * directory fixes sizes on creation.
	 */
	default IOFile getFile(String theName, IOFile.Mode theMode, long theLength) throws IOException {
		return getFile(theName, theMode);
	}

	boolean fileExists(String theName) throws IOException;

	void deleteFile(String theName) throws IOException;

	List<String> getFileNames() throws IOException;

	void moveFile(String theOrigin, String theDestination) throws IOException;

	/**
	 * Moves a file so that the move survives a crash once this returns.
	 */
	default void moveFilePersistently(String theOrigin, String theDestination) throws IOException {
		moveFile(theOrigin, theDestination);
	}

	void copyFile(String theOrigin, String theDestination) throws IOException;

	/**
	 * Deletes every file of this directory.
	 */
	default void clearFiles() throws IOException {
		for (String aName : getFileNames()) {
			deleteFile(aName);
		}
	}

	/**
	 * A directory for temporary files, of the same kind as this one.
	 */
	Directory getTemporary() throws IOException;

	/**
	 * A name that no file of this directory has.
	 */
	String getTempFilename() throws IOException;

	/**
	 * A name that no file of this directory has, to be used as the base of a set of file names.
	 */
	default String getTempFilenamePart() throws IOException {
		return getTempFilename();
	}
}
