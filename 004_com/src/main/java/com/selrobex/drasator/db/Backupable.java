/*
 * Marks a component that can write a backup into a sink.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.util.backup.Backup;

public interface Backupable {
	void backup(Backup.BackupSink theSink) throws Exception;
}
