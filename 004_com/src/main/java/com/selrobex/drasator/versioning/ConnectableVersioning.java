/*
 * Adapts one VersioningDb to the connectable and backupable contracts. Each connection opened here
 * shares that database, and backups send its data through a sink that prefixes every entry name.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Backupable;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.base.Preconditions;

/**
 * <p>Connectable, backupable wrapper for a versioning database.</p>
 */
final class ConnectableVersioning implements Connectable, Backupable {
	/**
	 * This is the prefix for versioning entries in a backup. The factory's restore applies the
	 * same constant when reading, so writing and reading stay aligned.
	 */
	public static final String BACKUP_NAME = "versioning_";
	private final VersioningDb mVersionDb;
	private boolean mClosed = false;

	ConnectableVersioning(VersioningDb theVersionDb) {
		mVersionDb = theVersionDb;
	}

	@Override
	public void initialize() throws Exception {
		// nothing
	}

	@Override
	public void backup(Backup.BackupSink theBackupSink) throws Exception {
		// Wrapping the sink keeps the versioning entries apart from the other entries written to
		// the same backup.
		Backup.BackupSink aVersioningSink = Backups.prefixed(theBackupSink, BACKUP_NAME);
		mVersionDb.backup(aVersioningSink);
	}

	@Override
	public void close() throws Exception {
		// Closing marks this wrapper as closed, from then on openConnection fails its state check,
		// and closes the versioning database.
		if (!mClosed) {
			mClosed = true;
			mVersionDb.close();
		}
	}

	@Override
	public ConnectableVersioningConnection openConnection(ConnectionContext theContext) throws DrasatorException {
		// Opened connections are not tracked here, so closing this wrapper leaves connections that
		// are already open untouched.
		Preconditions.checkState(!mClosed, "Cannot use closed versioning database");
		return new ConnectableVersioningConnectionImpl(theContext, mVersionDb);
	}
}
