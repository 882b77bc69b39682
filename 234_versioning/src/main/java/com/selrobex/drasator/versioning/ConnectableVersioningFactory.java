/*
 * Builds the versioning component for a database, but only when its metadata has versioning
 * enabled; otherwise both entry points return empty. Each path opens the store through the
 * injected provider. Create seeds it with the index's last committed transaction id, while restore
 * reads the backup's "versioning_" entries and falls back to create when the provider cannot
 * restore from them.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class ConnectableVersioningFactory implements ConnectableFactory<ConnectableVersioning> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableVersioningFactory.class);

	private final VersioningDbProvider mProvider;

	@Inject
	private ConnectableVersioningFactory(VersioningDbProvider theProvider) {
		mProvider = theProvider;
	}

	@Override
	public Optional<ConnectableVersioning> create(ConnectableMetadata theMetadata, Index theIndex) {
		Metadata aMeta = theMetadata.get();

		if (aMeta.is(VersioningOptions.ENABLED)) {
			// With no last committed transaction recorded in the index, a random UUID becomes the
			// starting transaction, so the store always gets a non-null initial id.
			UUID aInitTx = MoreObjects.firstNonNull(theIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX), UUID.randomUUID());
			return Optional.of(new ConnectableVersioning(mProvider.openVersioningDb(aMeta, aInitTx)));
		}
		else {
			return Optional.empty();
		}
	}

	@Override
	public Optional<ConnectableVersioning> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) {
		Metadata aMeta = theMetadata.get();

		if (aMeta.is(VersioningOptions.ENABLED)) {
			// Versioning data is read only from the entries under this prefix within the shared
			// backup.
			Backup aVersioningBackup = Backups.prefixed(theBackup, "versioning_");

			if (!mProvider.canRestoreFrom(aVersioningBackup)) {
				LOGGER.warn("Backups created before version 6 does not contain versioning history. Versioning history will be empty.");
				// The restore still succeeds, yielding a fresh store seeded exactly as create
				// does.
				return create(theMetadata,	theIndex);
			}

			return Optional.of(new ConnectableVersioning(mProvider.restoreVersioningDb(aMeta, aVersioningBackup)));
		} else {
			return Optional.empty();
		}
	}
}
