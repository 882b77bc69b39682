/*
 * Builds an integrity-constraint-validation connectable for a database, but only when its metadata
 * has the ICV-enabled option set; otherwise create returns an absent Optional. Each instance gets
 * the database name, the metadata, a constraint db opened by that name through the injected
 * provider, and a reasoner built for the same metadata and index when a reasoner factory is bound.
 * Restoring ignores the backup and the stream and builds exactly as create does.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.ConnectableReasonerFactory;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;

@Singleton
final class ConnectableICVFactory implements ConnectableFactory<ConnectableICV> {

	private final ConstraintDbProvider mConstraintsDbProvider;

	private final ConnectableReasonerFactory mConnectableReasonerFactory;

	@Inject
	public ConnectableICVFactory(ConstraintDbProvider theProvider, OptionalConstructorParam<ConnectableReasonerFactory> theReasonerFactory) {
		// The reasoner factory is optional; when none is bound this field stays null and create
		// passes a null reasoner.
		mConnectableReasonerFactory = theReasonerFactory.orNull();
		mConstraintsDbProvider = theProvider;
	}

	@Override
	public Optional<ConnectableICV> create(ConnectableMetadata theMetadata, Index theIndex) throws Exception {
		Metadata aMeta = theMetadata.get();
		String aName = aMeta.get(DatabaseOptions.NAME);
		if (aMeta.is(DatabaseOptions.ICV_ENABLED)) {
			// The constraint db is opened only on this branch, so a database without ICV enabled
			// never opens one. The reasoner is also null when the factory returns an absent
			// result.
			return Optional.of(new ConnectableICV(aName, theMetadata,
			                                      mConstraintsDbProvider.openConstraintDb(aName),
			                                      mConnectableReasonerFactory == null ? null : mConnectableReasonerFactory.create(theMetadata, theIndex).orNull()));
		}
		else {
			return Optional.absent();
		}
	}

	@Override
	public Optional<ConnectableICV> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) throws Exception {
		return create(theMetadata, theIndex);
	}
}
