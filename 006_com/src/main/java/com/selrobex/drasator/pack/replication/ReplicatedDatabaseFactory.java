/*
 * Builds replicated databases for the pack and restores them from backups. Each database gets
 * every injected connectable factory plus a ReplicationConnectableFactory, which ties its
 * transactions into pack replication. It also gets a scheduler, the configuration and a
 * transaction-status factory over the pack. Restoring into a home directory first rebuilds the
 * index from the backup, then runs the index-based restore, which creates and initializes the
 * database and optimizes it while it is offline.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.quartz.Scheduler;

final class ReplicatedDatabaseFactory implements DatabaseFactory<ReplicatedDatabase> {

	private final Provider<Scheduler> mScheduler;

	private final LinkedHashSet<ConnectableFactory> mConnectableFactories;

	private final IndexIO mIndexIO;

	private final Pack mPack;

	private final DrasatorConfiguration mConfiguration;

	@Inject
	ReplicatedDatabaseFactory(final Set<ConnectableFactory> theConnectableFactories, final Provider<Scheduler> theScheduler, final IndexIO theIndexIO, final DrasatorConfiguration theConfiguration, final Pack thePack) {
		mScheduler = theScheduler;
		mIndexIO = theIndexIO;
		mPack = thePack;
		mConfiguration = theConfiguration;
		// The set keeps insertion order, so the replication factory is iterated after all the
		// injected factories.
		mConnectableFactories = Sets.newLinkedHashSet();
		mConnectableFactories.addAll(theConnectableFactories);
		mConnectableFactories.add(new ReplicationConnectableFactory(thePack));
	}

	@Override
	public Optional<ReplicatedDatabase> create(final ConnectableMetadata theMetadata, final Index theIndex) {
		Preconditions.checkNotNull(theMetadata, "Connectable options are required, cannot be null");
		Preconditions.checkNotNull(theIndex, "Index cannot be null");

		// The scheduler provider is asked once for each database created, and create never returns
		// absent.
		return Optional.of(new ReplicatedDatabaseImpl(mConnectableFactories,
		                                              mScheduler.get(),
		                                              mConfiguration,
		                                              new PackTransactionStatusFactory(mPack),
		                                              theMetadata,
		                                              theIndex));
	}

	@Override
	public Optional<ReplicatedDatabase> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws DatabaseException, DatabaseConsistencyException {
		// The backup argument is not read here; when this is called from the file-based restore,
		// the index passed in has already been restored from it.
		ReplicatedDatabase aDatabase = create(theMetadata, theIndex).get();
		aDatabase.initialize();
		// Optimization runs offline. A database that came up online is first taken offline with a
		// zero timeout and brought back online afterwards. One that was not online is left in its
		// state.
		boolean aNeedsOffline = aDatabase.getState() == Database.OnlineState.Online;
		if (aNeedsOffline) {
			aDatabase.offline(0, TimeUnit.MILLISECONDS);
		}
		aDatabase.optimize();

		// and now that we've completed, we'll need to bring the db back online
		if (aNeedsOffline) {
			aDatabase.online();
		}
		return Optional.of(aDatabase);
	}

	@Override
	public Optional<ReplicatedDatabase> restore(final ConnectableMetadata theMetadata, final File theHome, final Backup theBackup, final PrintStream theStream) throws DatabaseException, DatabaseConsistencyException {
		Preconditions.checkNotNull(theMetadata, "Connectable options are required, cannot be null");
		Preconditions.checkNotNull(theBackup, "Backup cannot be null");

		try {
			// The index is restored into a subdirectory of the home named by the database's NAME
			// option: for a database named orders under /data, that is /data/orders.
			Index aIndex = mIndexIO.restore(theBackup, new File(theHome, theMetadata.get(DatabaseOptions.NAME)), theStream);
            return restore(theMetadata, aIndex, theBackup, theStream);
		}
		catch (IndexException e) {
			throw new DatabaseException(e);
		}
		catch (IOException e) {
			throw new DatabaseException(e);
		}
	}
}
