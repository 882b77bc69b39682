package com.selrobex.drasator.util.backup;

import com.google.common.annotations.Beta;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <p>Representation of a single backup, e.g. all the files from the backup, which can be read</p>
 *
 *
 */
public interface Backup {

	/**
	 * Get the data associated with the specified key
	 * 
	 * @param theKey the key
	 * @return the data associated with the key
	 */
	ByteSource get(String theKey);

	/**
	 * Return the keys enumerating each backed up item.  The results are ordered based the sorting used by the
	 * implementation.
	 * 
	 * @return the keys to each backup item.
	 */
	List<String> keys();

	/**
	 * Perform any additional operations to remove resources associated with this backup.
	 * 
	 * <p>
	 * After being disposed, the backup must not be used.
	 * </p>
	 *
	 */
	void dispose() throws IOException;

	/**
	 * <p>Create a sink for backups</p>
	 *
	 */
	interface BackupSink {

		/**
		 * Get the sink for the specified key.
		 * 
		 * @param theKey the destination
		 * @return the sink for the key.
		 */
		@Beta
		ByteSink get(String theKey) throws IOException;

		/**
		 * Create the backup.  After this call, the sink may not be used.
		 *
		 */
		public Backup createBackup() throws IOException;

		/**
		 * The local file the backup is written to; sinks that write elsewhere (object stores) throw
		 * {@link UnsupportedOperationException} and name their target in {@link #getTargetLocation()}.
		 */
		File getTarget();

		/**
		 * Where the backup is written to, e.g. a path or a URL.
		 */
		String getTargetLocation();
	}
}
