/*
 * Builds ReplicatedDatabaseImpl instances for new, restored and read-from-disk databases, handing
 * each one the same injected services. The connectable factories are the injected ones plus a
 * ReplicationConnectableFactory made from the Pack, kept in insertion order. Each build obtains a
 * scheduler from its provider at that moment. Index read and restore failures are reported as
 * DatabaseException, except license errors on read, which pass through unchanged.
 */
package com.selrobex.drasator.pack.replication;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReplicatedDatabaseFactory implements DatabaseFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedDatabaseFactory.class);
    private final Provider<Scheduler> mScheduler;
    /**
     * A LinkedHashSet keeps iteration order stable and drops a factory equal to one already
     * present.
     */
    private final LinkedHashSet<ConnectableFactory> mConnectableFactories;
    private final IndexIO mIndexIO;
    private final DrasatorConfiguration mConfiguration;
    private final IndexBulkLoaderFactory mBulkLoaderFactory;
    private final IndexLimit mIndexLimit;
    private final ServiceRegistry mServiceRegistry;
    private final CancellationManager mCancellationManager;
    private final MetricRegistry mMetricRegistry;
    private final TransactionOracle mTransactionOracle;
    private final NativeStorageKernel mNativeStorageKernel;

    /**
     * The Pack is used only to build the extra connectable factory and is not kept.
     */
    @Inject
    ReplicatedDatabaseFactory(final Set<ConnectableFactory> theConnectableFactories,
                              final Provider<Scheduler> theScheduler,
                              final IndexIO theIndexIO,
                              final DrasatorConfiguration theConfiguration,
                              final IndexBulkLoaderFactory theFactory,
                              final IndexLimit theIndexLimit,
                              final Pack thePack,
                              final ServiceRegistry theServiceRegistry,
                              final MetricRegistry theMetricRegistry,
                              final TransactionOracle theTransactionOracle,
                              final NativeStorageKernel theNativeStorageKernel,
                              final CancellationManager theCancellationManager) {
        // A provider is stored instead of the scheduler, so a scheduler is obtained only when a
        // database is built.
        mScheduler = theScheduler;
        mIndexIO = theIndexIO;
        mConfiguration = theConfiguration;
        mIndexLimit = theIndexLimit;
        mBulkLoaderFactory = theFactory;
        mServiceRegistry = theServiceRegistry;
        mCancellationManager = theCancellationManager;
        mConnectableFactories = Sets.newLinkedHashSet();
        this.mMetricRegistry = theMetricRegistry;
        this.mTransactionOracle = theTransactionOracle;
        this.mNativeStorageKernel = theNativeStorageKernel;
        // The injected factories are added first, so the replication factory added next comes last
        // in iteration.
        mConnectableFactories.addAll(theConnectableFactories);
        mConnectableFactories.add(new ReplicationConnectableFactory(thePack));
    }

    /**
     * Null arguments are rejected with NullPointerException before any construction. A
     * DrasatorException from the constructor is wrapped in a DatabaseException.
     */
    @Override
    public ReplicatedDatabase create(final ConnectableMetadata theMetadata, final Index theIndex) throws DatabaseException {
        Preconditions.checkNotNull(theMetadata, "Connectable options are required, cannot be null");
        Preconditions.checkNotNull(theIndex, "Index cannot be null");
        try {
            // The scheduler is fetched from its provider for each database built, not once at
            // construction.
            return new ReplicatedDatabaseImpl(mConnectableFactories, mScheduler.get(), mConfiguration, theMetadata, theIndex, mServiceRegistry, mMetricRegistry, mTransactionOracle, mIndexIO, mNativeStorageKernel, mCancellationManager);
        } catch (DrasatorException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Constructs the database on the given index first and then calls its restore with the backup;
     * the File-based restore below reaches this method after it has rebuilt the index from the
     * backup.
     */
    public ReplicatedDatabase restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup) throws DatabaseException, DatabaseConsistencyException {
        final ReplicatedDatabase aDatabase = new ReplicatedDatabaseImpl(mConnectableFactories, mScheduler.get(), mConfiguration, theMetadata, theIndex, mServiceRegistry, mMetricRegistry, mTransactionOracle, mIndexIO, mNativeStorageKernel, mCancellationManager);
        aDatabase.restore(theBackup);
        return aDatabase;
    }

    public Database read(final ConnectableMetadata theDbOptions, final File theFile) throws DatabaseException, DatabaseConsistencyException {
        Index aIndex = null;
        // A database is read only when its options ask for persistence and a file is given;
        // otherwise, for example with PERSIST off or a null file, the request is rejected with the
        // memory-database message.
        if (theDbOptions.get().is(IndexOptions.PERSIST) && theFile != null) {
            try {
                aIndex = this.mIndexIO.read(theFile);
            } catch (Exception e) {
                // A license error is rethrown as it is, whether it was thrown directly or is the
                // cause of the read failure; any other failure becomes a DatabaseException.
                Throwables.propagateIfInstanceOf(e, DrasatorLicenseException.class);
                Throwables.propagateIfInstanceOf(e.getCause(), DrasatorLicenseException.class);
                throw new DatabaseException(e);
            }

            return new ReplicatedDatabaseImpl(this.mConnectableFactories, this.mScheduler.get(), this.mConfiguration, theDbOptions, aIndex, this.mServiceRegistry, mMetricRegistry, mTransactionOracle, mIndexIO, mNativeStorageKernel, mCancellationManager);
        } else {
            throw new DatabaseException("Memory databases are not supported");
        }
    }

    @Override
    public ReplicatedDatabase restore(final ConnectableMetadata theMetadata, final File theHome, final Backup theBackup) throws DatabaseException, DatabaseConsistencyException {
        Preconditions.checkNotNull(theMetadata, "Connectable options are required, cannot be null");
        Preconditions.checkNotNull(theBackup, "Backup cannot be null");

        try {
            // The index is restored from the backup into a directory named after the database
            // under theHome, for example theHome/db1 when NAME is db1; the database is then built
            // on that index and the backup applied by the overload above.
            final Index aIndex = this.mIndexIO.restore(theBackup, new File(theHome, theMetadata.get(DatabaseOptions.NAME)));
            return this.restore(theMetadata, aIndex, theBackup);
        } catch (IndexException | IOException e) {
            throw new DatabaseException(e);
        }
    }

}
