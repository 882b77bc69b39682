/*
 * Connectable factory added to every replicated database. Both create and restore return a new
 * ReplicationConnectable for the given metadata and ignore the index.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.PrintStream;

final class ReplicationConnectableFactory implements ConnectableFactory<ReplicationConnectable> {

	private final Pack mPack;

	@Inject
	ReplicationConnectableFactory(Pack thePack) {
		mPack = thePack;
	}

	@Override
	public Optional<ReplicationConnectable> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
		return Optional.of(new ReplicationConnectable(mPack, theMetadata));
	}

	@Override
	public Optional<ReplicationConnectable> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
		// Restore just delegates to create, so nothing is read from the backup.
		return create(theMetadata, theIndex);
	}
}
