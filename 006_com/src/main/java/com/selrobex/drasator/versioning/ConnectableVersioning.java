/*
 * Wraps one VersioningDb as a Connectable that hands out a new connection per connection context,
 * each sharing the same versioning database. A closed flag gates use: once close() sets it,
 * optimize() and openConnection() fail with an IllegalStateException.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;

final class ConnectableVersioning implements Connectable {

	/** the db */
	private final VersioningDb mVersionDb;

	/**
	 * Starts false and is only ever set to true by close(), so a closed instance cannot be
	 * reopened.
	 */
	private boolean mClosed;

	ConnectableVersioning(final VersioningDb theVersionDb) {
		mClosed = false;
		mVersionDb = theVersionDb;
	}

	@Override
	public void initialize() throws Exception {

	}

	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws Exception {
	}

	@Override
	public void optimize() {
		Preconditions.checkState(!mClosed, "Cannot use closed connectable");
	}

	@Override
	public void close() throws Exception {
		if (!mClosed) {
			mClosed = true;
		}
	}

	@Override
	public ConnectableVersioningConnection openConnection(final ConnectionContext ctx) throws DrasatorException {
		Preconditions.checkState(!mClosed, "Cannot use closed versioning database");

		// Each call builds a new connection object around the shared mVersionDb; the context must
		// supply the name, IndexConnection and TransactionManager the constructor requires.
		return new ConnectableVersioningConnectionImpl(ctx, mVersionDb);
	}
}
