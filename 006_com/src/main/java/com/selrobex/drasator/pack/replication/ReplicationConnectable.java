/*
 * Connectable that holds no local data: its initialize, close, optimize and backup methods do
 * nothing. Each connection it opens is a new ReplicationConnectableConnection sharing the same
 * pack and metadata.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.util.backup.Backup;

final class ReplicationConnectable implements Connectable {

	private final Pack mPack;

	private final ConnectableMetadata mMetadata;

	ReplicationConnectable(Pack thePack, ConnectableMetadata theMetadata) {
		mPack = thePack;
		mMetadata = theMetadata;
	}

	@Override
	public void initialize() throws Exception {

	}

	@Override
	public void close() throws Exception {

	}

	@Override
	public ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
		return new ReplicationConnectableConnection(mPack, mMetadata);
	}

	@Override
	public void optimize() throws Exception {

	}

	/**
	 * Nothing is written to the sink, so a backup carries no data for this connectable.
	 */
	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws Exception {
		// No-op
	}
}
