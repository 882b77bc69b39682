/*
 * Guice singleton that builds a ConnectableVersioning for a database whose metadata has versioning
 * enabled, opening its versioning database through the injected provider. When the option is off
 * it returns an absent value. Restore builds the connectable from metadata in the same way as
 * create.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;

@Singleton
public final class ConnectableVersioningFactory implements ConnectableFactory<ConnectableVersioning> {

	private final VersioningDbProvider mProvider;

	@Inject
	private ConnectableVersioningFactory(final VersioningDbProvider theProvider) {
		mProvider = theProvider;
	}

	@Override
	public Optional<ConnectableVersioning> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {


		Metadata aMeta = theMetadata.get();

		ConnectableVersioning aResult = null;

		// With the option off, aResult stays null and fromNullable turns it into absent, so no
		// versioning database is opened for that database.
		if (aMeta.is(VersioningOptions.ENABLED)) {
			aResult = new ConnectableVersioning(mProvider.openVersioningDb(aMeta));
		}

		return Optional.fromNullable(aResult);
	}

	@Override
	public Optional<ConnectableVersioning> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
		return create(theMetadata, theIndex);
	}
}
