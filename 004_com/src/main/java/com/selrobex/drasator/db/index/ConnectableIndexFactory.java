/*
 * Guice singleton that creates ConnectableIndex instances, each sharing the one injected IndexIO.
 * Restoring from a backup produces the same result as plain creation.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;

@Singleton
public final class ConnectableIndexFactory implements ConnectableFactory<ConnectableIndex> {

	private final IndexIO mIndexIO;

	@Inject
	public ConnectableIndexFactory(IndexIO theIndexIO) {
		mIndexIO = theIndexIO;
	}

	@Override
	public Optional<ConnectableIndex> create(final ConnectableMetadata theMetadata, final Index theIndex)
	throws Exception {
		// A null index is rejected here, but null metadata is passed through unchecked.
		Preconditions.checkNotNull(theIndex, "Must provide an RDF index");
		return Optional.of(new ConnectableIndex(theMetadata, mIndexIO, theIndex));
	}

	/**
	 * The backup and stream are ignored. Restoring just wraps the given index the way create does.
	 */
	@Override
	public Optional<ConnectableIndex> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream)
	throws Exception {
		return create(theMetadata, theIndex);
	}
}
