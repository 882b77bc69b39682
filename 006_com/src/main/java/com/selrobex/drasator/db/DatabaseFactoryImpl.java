package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.quartz.Scheduler;

/**
 * Implementation of a {@link DatabaseFactory} for the construction of new {@link DatabaseImpl}
 */
public final class DatabaseFactoryImpl implements DatabaseFactory<DatabaseImpl> {

	/**
	 * The scheduler used to schedule bg tasks
	 */
	private final Provider<Scheduler> mScheduler;

	/**
	 * The connectable factories that this implementation must support
	 */
	private final Set<ConnectableFactory> mConnectableFactories;

	/**
	 * The object to do index I/O
	 */
	private final IndexIO mIndexIO;

    /**
     * The configuration for Drasator
     */
    private final DrasatorConfiguration mConfiguration;

	/**
	 * Create a new factory
	 *
	 * @param theConnectableFactories the factories used to create {@link Connectable}s
	 * @param theScheduler            the global scheduler used to schedule background operations
	 * @param theConfiguration        Drasator's configuration object
	 */
	@Inject
	DatabaseFactoryImpl(Set<ConnectableFactory> theConnectableFactories, Provider<Scheduler> theScheduler, DrasatorConfiguration theConfiguration, IndexIO theIndexIO) {
		mConnectableFactories = theConnectableFactories;
		mScheduler = theScheduler;
		mIndexIO = theIndexIO;
		mConfiguration = theConfiguration;
	}

	@Override
	public Optional<DatabaseImpl> create(ConnectableMetadata theDbOptions, Index theIndex) {
		// Each call builds a new DatabaseImpl and fetches the scheduler from the provider at that
		// moment, so the returned Optional is never absent.
		return Optional.of(new DatabaseImpl(mConnectableFactories, mScheduler.get(), mConfiguration, DefaultTransactionStatus.FACTORY, theDbOptions, theIndex));
	}

	@Override
	public Optional<DatabaseImpl> restore(ConnectableMetadata theMetadata, File theHome, Backup theBackup, PrintStream thePrintStream) throws DatabaseException, DatabaseConsistencyException {
		Preconditions.checkNotNull(theMetadata, "Connectable options are required, cannot be null");
		Preconditions.checkNotNull(theBackup, "Backup cannot be null");

		try {
			// restore the DB to disk
			Index aIndex = mIndexIO.restore(theBackup, new File(theHome, theMetadata.get(DatabaseOptions.NAME)), thePrintStream);

			return restore(theMetadata, aIndex, theBackup, thePrintStream);
		}
		catch (IndexException e) {
			// Index and I/O failures during restore both surface as DatabaseException.
			throw new DatabaseException(e);
		}
		catch (IOException e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	public Optional<DatabaseImpl> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream thePrintStream) throws DatabaseException, DatabaseConsistencyException {
		// create the database over the index and restore the backup into it
		DatabaseImpl aDatabase = create(theMetadata, theIndex).get();

		aDatabase.restore(theBackup, thePrintStream);

		// Optimization runs with the database offline. An online database is taken offline with a
		// zero timeout and put back online afterwards; any other state is left as it was.
		boolean aNeedsOffline = aDatabase.getState() == Database.OnlineState.Online;

		if (aNeedsOffline) {
			aDatabase.offline(0, TimeUnit.MILLISECONDS);
		}

		aDatabase.optimize();

		if (aNeedsOffline) {
			aDatabase.online();
		}

		return Optional.of(aDatabase);
	}
}
