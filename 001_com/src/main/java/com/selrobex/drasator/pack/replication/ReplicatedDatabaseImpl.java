/*
 * Adapts a DatabaseImpl to the ReplicatedDatabase interface. The injected constructor builds one
 * DatabaseImpl from its collaborators, and every interface method passes its call, result or
 * exception straight through to that instance. The wrapper holds no state of its own, so lifecycle
 * order (initialize or restore, online, openConnection, offline, close or drop) is whatever the
 * wrapped database enforces. Per-transaction behaviour such as replication can only come through
 * the ConnectableFactory set handed to the wrapped database, because none of the methods here adds
 * any.
 */
package com.selrobex.drasator.pack.replication;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableState;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseImpl;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.TxLog;
import com.google.inject.Inject;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.quartz.Scheduler;

final class ReplicatedDatabaseImpl implements ReplicatedDatabase {

    /**
     * The single delegate, created once in the constructor and never replaced; all calls share its
     * state, including its open connections and its transaction log.
     */
    private final Database mDatabase;

    @Inject
    ReplicatedDatabaseImpl(final Set<ConnectableFactory> theConnectableFactories,
                           final Scheduler theScheduler,
                           final DrasatorConfiguration theConfiguration,
                           final ConnectableMetadata theDbOptions,
                           final Index theIndex, final ServiceRegistry theServiceRegistry,
                           final MetricRegistry theMetricRegistry,
                           final TransactionOracle theTransactionOracle, final IndexIO theIndexIO,
                           final NativeStorageKernel theNativeStorageKernel, final CancellationManager theCancellationManager) {
        // Arguments go in DatabaseImpl's own positional order, which differs from this
        // constructor's (the storage kernel and IndexIO come before the metadata and index), and
        // the transaction status factory is fixed to DefaultTransactionStatus.FACTORY rather than
        // injected.
        mDatabase = new DatabaseImpl(theConnectableFactories,
                                     theScheduler,
                                     theConfiguration,
                                     DefaultTransactionStatus.FACTORY,
                                     theServiceRegistry,
                                     theMetricRegistry, theTransactionOracle,
                                     theNativeStorageKernel, theIndexIO, theDbOptions, theIndex);
    }

    @Override
    public com.selrobex.drasator.index.io.IndexVerifyResult verify() throws com.selrobex.drasator.index.IndexException {
        return mDatabase.verify();
    }

    @Override
    public long estimateDiskSize() throws IOException {
        return mDatabase.estimateDiskSize();
    }

    @Override
    public void initialize() throws DatabaseException, DatabaseConsistencyException {
        // Initialization and restore both go straight to the delegate, so any consistency check,
        // and the DatabaseConsistencyException it may raise, comes from there.
        mDatabase.initialize();
    }

    @Override
    public void restore(final Backup theBackup) throws DatabaseException, DatabaseConsistencyException {
        mDatabase.restore(theBackup);
    }

    @Override
    public void drop() {
        mDatabase.drop();
    }

    @Override
    public String getName() {
        return mDatabase.getName();
    }

    @Override
    public TxLog getLog() {
        return mDatabase.getLog();
    }

    @Override
    public void close() throws DatabaseException {
        // Closing only forwards to the delegate; this wrapper has nothing of its own to release.
        mDatabase.close();
    }

    @Override
    public DatabaseConnection openConnection(final ConnectionContext theContext) throws DatabaseException {
        return mDatabase.openConnection(theContext);
    }

    @Override
    public int getOpenConnectionCount() {
        return mDatabase.getOpenConnectionCount();
    }

    @Override
    public Metadata getOptions() {
        return mDatabase.getOptions();
    }

    @Override
    public boolean setOptions(final Metadata theMetadata) throws DatabaseException {
        return mDatabase.setOptions(theMetadata);
    }

    @Override
    public void optimize(final Metadata options) throws DatabaseException {
        mDatabase.optimize(options);
    }

    @Override
    public void online() throws DatabaseException, DatabaseConsistencyException {
        mDatabase.online();
    }

    @Override
    public void offline(final long theTime, final TimeUnit theUnit, final boolean theIsHardOffline) throws DatabaseException {
        // The timeout and the hard-offline flag pass through untouched, so how long to wait and
        // what hard offline means are decided by the delegate.
        mDatabase.offline(theTime, theUnit, theIsHardOffline);
    }

    @Override
    public void register(final Object theObject) {
        mDatabase.register(theObject);
    }

    @Override
    public void backup(final Backup.BackupSink theBuilder) throws DatabaseException {
        mDatabase.backup(theBuilder);
    }

    @Override
    public boolean repair() throws DatabaseException {
        return mDatabase.repair();
    }

    @Override
    public ConnectableState getState() {
        return mDatabase.getState();
    }

    @Override
    public Collection<TxInfo> getTransactions() {
        // Returns the delegate's collection as is, with no copy made here.
        return mDatabase.getTransactions();
    }


}
