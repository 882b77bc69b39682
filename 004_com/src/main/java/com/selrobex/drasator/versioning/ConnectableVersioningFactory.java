/*
 * Builds the versioning connectable for a database from its metadata. create returns an empty
 * Optional in both branches and logs a warning when versioning is enabled. restore reads the
 * prefixed versioning part of the backup when the provider accepts it, and otherwise falls back to
 * create. Neither method returns anything when versioning is disabled.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Creates the versioning connectable for a database. New versioning databases are not created; only restoring
 * the versioning history from a backup is supported.</p>
 */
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
			LOGGER.warn("Versioning is not yet supported in this version of Drasator");
			return Optional.empty();
		}
		return Optional.empty();
	}

	@Override
	public Optional<ConnectableVersioning> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) {
		Metadata aMeta = theMetadata.get();
		if (aMeta.is(VersioningOptions.ENABLED)) {
			// The backup view uses the prefix ConnectableVersioning writes under, so only
			// versioning entries are checked and restored.
			Backup aVersioningBackup = Backups.prefixed(theBackup, ConnectableVersioning.BACKUP_NAME);
			if (!mProvider.canRestoreFrom(aVersioningBackup)) {
				LOGGER.warn("Backups created before version 6 does not contain versioning history. " +
						    "Versioning history will be empty.");
				// Because this falls back to create, restore returns an empty Optional on this
				// path as well.
				return this.create(theMetadata, theIndex);
			}
			// The restored database gets a new wrapper, and closing that wrapper closes the
			// database.
			return Optional.of(new ConnectableVersioning(mProvider.restoreVersioningDb(aMeta, aVersioningBackup)));
		}
		// With versioning disabled nothing is restored, even when the backup holds versioning
		// entries.
		return Optional.empty();
	}
}
