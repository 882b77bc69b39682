package com.selrobex.drasator.util.backup;

import com.google.common.annotations.Beta;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;

import java.util.List;

/**
 * <p>
 * A (relatively simple) API for accessing a backup produced by some implementation of this API.
 * </p>
 * <p>
 * A backup is a set of data keyed by their unique names.
 * </p>
 */
public interface Backup {
	/**
	 * Get the data (as a byte source) for the key associated with the given name.
	 */
	ByteSource get(String theName);

	/**
	 * Get a list of all the keys/names of all the items stored in this backup.
	 */
	List<String> keys();

	/**
	 * <p>
	 * A BackupSink provides an output source for data
	 * </p>
	 */
	interface BackupSink {
		/**
		 * Opens and returns an output sink associated with the given name.
		 */
		@Beta
		ByteSink get(String theName);

		/**
		 * Returns the {@link Backup} instance representing the data in this sink.
		 */
		Backup createBackup();
	}
}
