package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.util.backup.Backup;

/**
 * Implemented by components whose data can be written to a backup sink; the returned string picks
 * the sub stream when restoring.
 */
public interface Backupable {

	/**
	 * Backup the physical representation to the provided {@link Backup.BackupSink}. May potentially write
	 * to multiple streams, returning a string that can be used to identify the specific sub stream
	 * to be used for restoring. Clients should close the {@code theOuts} after the invocation.
	 *
	 * @param theOuts the streams to write the data to
	 * @param theOpts the options for the backup
	 *
	 * @return a string identifying the backup type
	 *
	 * @throws Exception
	 * @see Backup.BackupSink
	 */
	String backup(Backup.BackupSink theOuts, Options theOpts) throws Exception;
}
