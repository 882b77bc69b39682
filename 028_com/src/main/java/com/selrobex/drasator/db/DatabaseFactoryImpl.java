/*
 * Builds DatabaseImpl instances and restores them from backups. The file-based restore first
 * rebuilds the Index on disk from the backup, then passes it to the Index-based restore. That
 * overload creates a database, loads the backup into it, and optimizes it. If the database was not
 * online after loading, restore brings it online only for the optimize step and then returns it to
 * offline.
 */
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

public final class DatabaseFactoryImpl implements DatabaseFactory<DatabaseImpl> {

    /**
     * Only the Provider is stored, so each create call asks it for a Scheduler at that moment
     * instead of reusing one fixed at construction.
     */
    private final Provider<Scheduler> mScheduler;
    private final Set<ConnectableFactory> mConnectableFactories;
    private final IndexIO mIndexIO;
    private final DrasatorConfiguration mConfiguration;

    @Inject
    DatabaseFactoryImpl(final Set<ConnectableFactory> theConnectableFactories, final Provider<Scheduler> theScheduler, final DrasatorConfiguration theConfiguration, final IndexIO theIndexIO) {
        mConnectableFactories = theConnectableFactories;
        mScheduler = theScheduler;
        mIndexIO = theIndexIO;
        mConfiguration = theConfiguration;
    }

    @Override
    public Optional<DatabaseImpl> create(final ConnectableMetadata theDbOptions, final Index theIndex) {
        // The result is always present: this factory never returns an absent Optional, and the
        // restore overload below relies on that.
        return Optional.of(new DatabaseImpl(mConnectableFactories, mScheduler.get(), mConfiguration, DefaultTransactionStatus.FACTORY, theDbOptions, theIndex));
    }

    @Override
    public Optional<DatabaseImpl> restore(final ConnectableMetadata theMetadata, final File theHome, final Backup theBackup, final PrintStream theStream) throws DatabaseException, DatabaseConsistencyException {
        Preconditions.checkNotNull(theMetadata, "Connectable options are required, cannot be null");
        Preconditions.checkNotNull(theBackup, "Backup cannot be null");
        try {
            // The index is written under theHome in a subdirectory named by the NAME option, e.g.
            // home /data with name "people" gives /data/people; both IndexException and
            // IOException are rethrown wrapped in DatabaseException.
            final Index aIndex = mIndexIO.restore(theBackup, new File(theHome, theMetadata.get(DatabaseOptions.NAME)), theStream);
            return restore(theMetadata, aIndex, theBackup, theStream);
        }
        catch (IndexException e) {
            throw new DatabaseException(e);
        }
        catch (IOException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public Optional<DatabaseImpl> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws DatabaseException, DatabaseConsistencyException {
        // Calling get() here cannot fail, because create always wraps a new instance with
        // Optional.of.
        final DatabaseImpl aDatabase = create(theMetadata, theIndex).get();
        aDatabase.restore(theBackup, theStream);

        // The state is captured after the backup is loaded, so the decision reflects the state
        // that restore left the database in.
        final boolean aNeedsOnline = aDatabase.getState() != Database.OnlineState.Online;

        if (aNeedsOnline) {
            aDatabase.online();
        }

        aDatabase.optimize();

        if (aNeedsOnline) {
            // Taking it offline with a zero wait undoes the temporary online step, so the caller
            // gets back a database in the state it had before optimize.
            aDatabase.offline(0, TimeUnit.MILLISECONDS, false);
        }

        return Optional.of(aDatabase);
    }
}
