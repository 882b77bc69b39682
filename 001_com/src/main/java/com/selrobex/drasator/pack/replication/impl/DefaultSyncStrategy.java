/*
 * Brings this node's local databases in line with the state recorded for the cluster. synchronize
 * asks computeDbSyncActions for one action per database by comparing last transaction ids held by
 * the clustered database with the local ones. It then runs syncDatabase for SYNC and SYNC_FULL
 * entries and drops local databases the cluster no longer lists. A partial sync downloads a
 * transaction log into a temp file, applies the remote options and replays committed transactions.
 * Failures retry against members until mSyncRetries reaches the member count minus one, then may
 * fall back to a full restore. A full sync of any user database also triggers a full sync of the
 * system database at the end.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Memory;
import com.selrobex.common.inject.Decorate;
import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ClusterSyncFlags;
import com.selrobex.drasator.pack.replication.ClusteredDatabase;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.google.common.base.Preconditions;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSink;
import com.google.common.io.MoreFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Synchronize up any databases as necessary.</p>
 * <p>
 * This will synchronize up any missing databases and up any local databases
 * if they're out of date.
 *
 */
public final class DefaultSyncStrategy extends AbstractSyncStrategy
                                   implements SyncStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSyncStrategy.class);

    /**
     * Only these actions go through syncDatabase; synchronize handles DROP and NOOP itself, and
     * INIT can only come from the system entry, which is removed before the loop.
     */
    private static final EnumSet<SyncAction> SYNC_ACTIONS = EnumSet.of(SyncAction.SYNC_FULL, SyncAction.SYNC);

    /**
     * Directory under the JVM temp dir whose path mirrors the absolute kernel home, e.g. tmpdir
     * /tmp and home /data/k1 give /tmp/data/k1; getSyncPath puts per-database log files here.
     */
    private final File mTmpLocation;

    /**
     * Counts the time for all sync actions taken in the lifetime of this strategy.
     */
    private final SyncMetricsCollector mCollector;

    // how many times we tried to sync automatically with the current cluster
    private int mSyncRetries = 0;

    /**
     * Sets up the temp log directory and the metrics collector; the base class holds the kernel,
     * system info and node chooser.
     */
    public DefaultSyncStrategy(@Decorate Kernel theKernel, SystemInfo theInfo, SyncChooser theChooser) {
        super(theKernel, theInfo, theChooser);
        mTmpLocation = new File(StandardSystemProperty.JAVA_IO_TMPDIR.value(), mKernel.getHome().getAbsolutePath());
        mCollector = new SyncMetricsCollector();

        // Log files left by an earlier run are cleared; a failure is only logged so the strategy
        // can still be constructed.
        if (mTmpLocation.exists()) {
            LOGGER.debug("Deleting existing tmp log location: {}", mTmpLocation.getAbsolutePath());
            try {
                Files2.deleteDirectoryContents(mTmpLocation.toPath());
            } catch (IOException theE) {
                LOGGER.warn("Failed to delete previous tmp log location: {}", mTmpLocation.getAbsolutePath(), theE);
            }
        }
    }

    /**
     * Returns INIT when the cluster has no readable system transaction (the lookup throws), SYNC
     * when the cluster's system tx differs from the local admin tx, and NOOP when they match.
     */
    private SyncAction computeSystemDbSyncAction(ClusteredDatabase theClusteredDb) throws DrasatorException {

        final String aClusterLastSystemTx;

        try {
            aClusterLastSystemTx = theClusteredDb.getLastTransaction("system");
        }
        catch (DrasatorException e) {
            return SyncAction.INIT;
        }
        final UUID aLocalLastSystemTx = mInfo.getLastAdminTx();

        // A malformed or null string from the cluster throws here rather than producing an action.
        final UUID aClusterTxId = UUID.fromString(aClusterLastSystemTx);

        // A null local admin tx never equals a parsed UUID, so a node without one always gets
        // SYNC.
        if (!aClusterTxId.equals(aLocalLastSystemTx)) {
            LOGGER.info("System database is out of sync: {} != {}", aClusterTxId, aLocalLastSystemTx);
            // out of sync, or doesn't exist in the cluster yet
            return SyncAction.SYNC;
        }
        return SyncAction.NOOP;
    }

    /**
     * Decides the action for one non-system database: SYNC_FULL if it is absent locally, NOOP if
     * the local tx equals the cluster's, SYNC otherwise. Example: cluster tx "b" and local tx "a"
     * give SYNC.
     */
    private SyncAction computeDbSyncAction(ClusteredDatabase theClusteredDatabase, String theDb, Map<String, String> theLocalDatabases) throws DrasatorException {
        final String aExpectedTxId = theClusteredDatabase.getLastTransaction(theDb);

        // Every database the cluster lists must have a recorded transaction; a null fails here
        // with a NullPointerException.
        Preconditions.checkNotNull(aExpectedTxId, "Transaction for database %s cannot be null", theDb);

        // if the local database list doesn't include the db
        if (!theLocalDatabases.containsKey(theDb)) {
            // assume it doesn't exist yet in 'theLocalDatabases' so it needs syncing
            LOGGER.info("Database {} at {} will be initialized to tx {}", theDb, mKernel.getId(), aExpectedTxId);
            return SyncAction.SYNC_FULL;
        }

        // if the expected transaction isn't the same as we have
        final String aActualTxId = theLocalDatabases.get(theDb);
        // Plain string comparison of the two ids; any difference, older or newer, leads to SYNC.
        if (aExpectedTxId.equals(aActualTxId)) {
            LOGGER.debug("Database {} at {} is in sync at tx {}", theDb, mKernel.getId(), aActualTxId);
            return SyncAction.NOOP;
        } else {
            LOGGER.info("Database {} at {} will be updated from tx {} to tx {}", theDb, mKernel.getId(), aActualTxId, aExpectedTxId);
            // one of the other nodes has a different, newer transaction id so sync
            return SyncAction.SYNC;
        }
    }

    /**
     * Returns true if this server's databases are out of sync with respect to a cluster.
     * @param theCluster It requires the reference to the cluster to check if the server is in sync
     * @return true if sync is required
     * @throws DrasatorException
     */
    @Override
    public boolean needsSync(Cluster theCluster) throws DrasatorException {

        final ClusteredDatabase aClusteredDb = theCluster.getDatabase();

        final Map<String, String> aDatabaseList = getLocalDatabaseList();

        // Any non-NOOP result, including INIT, makes needsSync return true below without looking
        // at the other databases.
        final SyncAction aSyncAction = computeSystemDbSyncAction(aClusteredDb);

        final ClusterMember aNode = chooseNode(theCluster);

        // Java skips close for a null resource, so a cluster with no member to choose still works
        // here.
        try (final PackAdminConnection aRemoteDb = (aNode == null ? null : aNode.getAdminConnection())) {
            // if there's a change in the system db, the other dbs should not be consulted at all
            if (aSyncAction != SyncAction.NOOP) {
                return true;
            } else {
                // anyMatch stops at the first database that differs, so later databases are not
                // looked up.
                return aClusteredDb.getDatabases()
                                   .stream()
                                   .filter(theDb -> !"system".equals(theDb))
                                   .map(theDb -> computeDbSyncAction(aClusteredDb,
                                           theDb,
                                           aDatabaseList))
                                   .anyMatch(sync -> sync != SyncAction.NOOP);
            }
        }
    }

    /**
     * Metrics are collected about the duration of each sync that has been performed
     * during the lifetime of this strategy.
     * @return the metrics about sync durations
     */
    @Override
    public SystemSyncMetrics metrics() {
        return mCollector.metrics();
    }

    /**
     * Builds a map from database name to action, always including the "system" entry. When the
     * system action is INIT, only that entry is returned, so synchronize just publishes the local
     * list.
     */
    private Map<String, SyncAction> computeDbSyncActions(Cluster theCluster, Map<String, String> theLocalDatabases) throws DrasatorException {

        final ClusteredDatabase theClusteredDatabase = theCluster.getDatabase();

        final Map<String, SyncAction> aDbSyncActions = Maps.newHashMap();

        final SyncAction aSystemSyncAction = computeSystemDbSyncAction(theClusteredDatabase);

        aDbSyncActions.put("system", aSystemSyncAction);

        if (aSystemSyncAction != SyncAction.INIT) {

            // the set of remote databases
            final Set<String> aRemoteDbs = Sets.newHashSet(theClusteredDatabase.getDatabases());
            // The system database is judged by computeSystemDbSyncAction, not by transaction
            // comparison with the local list.
            aRemoteDbs.remove("system");

            LOGGER.info("Remote databases {}", aRemoteDbs);

            final ClusterMember aNode = chooseNode(theCluster);
            try (final PackAdminConnection ignored = (aNode == null ? null : aNode.getAdminConnection())) {
                for (String aRemoteDb : aRemoteDbs) {
                    aDbSyncActions.put(aRemoteDb, computeDbSyncAction(theClusteredDatabase, aRemoteDb, theLocalDatabases));
                }
            }

            // also include the list of local databases that are not in the remote database list
            for (String aLocalDb : mInfo.list()) {
                // Local databases that the cluster does not list are marked for dropping; names
                // already in the cluster list keep the action computed above.
                if (!aRemoteDbs.contains(aLocalDb)) {
                    aDbSyncActions.put(aLocalDb, SyncAction.DROP);
                }
            }
        }

        return aDbSyncActions;
    }

    /**
     * Syncs one database from a chosen member and returns the action actually performed: SYNC_FULL
     * when a full restore happened, including a partial sync that ended in a full fallback,
     * otherwise SYNC. Retries recurse into this method and share mSyncRetries.
     */
    private SyncAction syncDatabase(final Cluster theCluster,
                                    final String theDb,
                                    final SyncAction theSyncAction,
                                    final String aLocalLastTx) throws DrasatorException {
        final ClusterMember aNode = chooseNode(theCluster);

        // With no member to pull from there is no source of data, so the sync fails outright.
        if (aNode == null) {
            throw new DrasatorException(String.format("Cannot start kernel since there are no other nodes in the cluster to sync up for the database %s", theDb));
        }

        // Declared outside the try so the outer finally can dispose a backup downloaded by either
        // full-sync branch.
        Backup aBackup = null;

        try (final PackAdminConnection aRemoteDb = aNode.getAdminConnection()) {
            LOGGER.info("Sync database {} ({}) from {} (retry={})", theDb, theSyncAction, aNode.getId(), mSyncRetries);
            final SyncAction aSyncAction;
            // The system database always gets a full restore whatever theSyncAction is, which is
            // why synchronize can pass null for it.
            if ("system".equals(theDb)) {
                mCollector.syncStarted(theDb, SyncAction.SYNC_FULL);
                // just do a full database sync on the system database
                aBackup = aRemoteDb.syncFull(theDb);
                mKernel.restore(aBackup, true, theDb, true);
                aSyncAction = SyncAction.SYNC_FULL;
                mCollector.syncFinished(theDb, aSyncAction);
                mSyncRetries = 0;
            }
            else if (ClusterSyncFlags.forceFullSyncs() || theSyncAction == SyncAction.SYNC_FULL) {
                    mCollector.syncStarted(theDb, theSyncAction);
                    aBackup = aRemoteDb.syncFull(theDb);
                    mKernel.restore(aBackup, true, null, true);
                    aSyncAction = SyncAction.SYNC_FULL;
                    mCollector.syncFinished(theDb, theSyncAction);
                    mSyncRetries = 0;
            } else {

                // Only a partial sync may reach this branch; any other action throws
                // IllegalArgumentException.
                Preconditions.checkArgument(theSyncAction == SyncAction.SYNC);

                mCollector.syncStarted(theDb, theSyncAction);

                // The caller's subject is kept so it can be rebound after the work below runs as a
                // superuser.
                final Subject aRoot = SecurityUtils.getSubject();

                final java.nio.file.Path aLogFile;
                try {
                    aLogFile = getSyncPath(theDb);
                }
                catch (IOException e) {
                    mCollector.syncFailed(theDb, theSyncAction);
                    throw new DrasatorException(e);
                }

                final Metadata aMetaProperties = aRemoteDb.syncDbOptions(theDb);

                // The creator is saved for the superuser, and the creation and modification times
                // are removed so the options loop does not copy them onto the local database.
                final String aOriginalCreator = aMetaProperties.get(DatabaseOptions.CREATOR);
                aMetaProperties.remove(DatabaseOptions.CREATOR);
                aMetaProperties.remove(DatabaseOptions.CREATION_TIME);
                aMetaProperties.remove(DatabaseOptions.MODIFICATION_TIME);

                // The remote last tx is taken out as the upper bound for the log request and
                // replaced with a fresh random id, so the remote id is not applied together with
                // the other options.
                UUID aRemoteLastTx = aMetaProperties.remove(IndexOptions.LAST_COMMITTED_TX);

                aMetaProperties.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());

                final ByteSink aSink = MoreFiles.asByteSink(aLogFile);

                boolean aFullSync = false;

                // The log from the local last tx to the remote last tx is copied completely into
                // the temp file before anything is replayed.
                try (final InputStream aLogStream = aRemoteDb.sync(theDb, aLocalLastTx, aRemoteLastTx.toString())) {

                    final long bytesRead = aSink.writeFrom(aLogStream);
                    LOGGER.info(String.format("Read %s bytes from remote database", Memory.readable(bytesRead)));

                    // create a super user with the original creator
                    final Subject aSuperuser = ShiroUtils.createSuperUser(mKernel.getSecurityManager(), aOriginalCreator);

                    // Option changes and replay run with the original creator's rights on this
                    // thread.
                    ThreadContext.bind(aSuperuser);

                    final boolean aIsOriginallyOnline = mInfo.getInfo(theDb).isOnline();

                    // The database is offline while options change and comes back online in the
                    // finally below, even if a setOption call throws.
                    if (aIsOriginallyOnline) {
                        mKernel.offline(theDb, 5, TimeUnit.SECONDS);
                    }

                    try {
                        for (MetaProperty aProp : aMetaProperties) {
                            // Only properties that pass the WRITABLE test are applied.
                            if (MetaProperties.WRITABLE.test(aProp)) {
                                mKernel.setOption(theDb, aProp, aMetaProperties.get(aProp));
                            }
                        }
                    }
                    finally {
                        // bring the database back online
                        if (aIsOriginallyOnline) {
                            mKernel.online(theDb);
                        }
                    }

                    try (final DatabaseConnection aConn = mKernel.getConnection(theDb, null, false, true)) {
                        // the lastCommitTx could be null if no transaction was replayed from the log
                        aRemoteLastTx = replayTxLog(aConn, aLogFile, aLocalLastTx);
                    }

                    // restore security
                    ThreadContext.bind(aRoot);

                    LOGGER.trace("Setting last Commit txn to {}", aRemoteLastTx);
                    // only set the last commit transaction if the sync was successful
                    mKernel.setOption(theDb, IndexOptions.LAST_COMMITTED_TX, aRemoteLastTx);
                    mCollector.syncFinished(theDb, theSyncAction);
                    mSyncRetries = 0;
                } // read from log stream
                catch (Throwable e) {
                    mCollector.syncFailed(theDb, theSyncAction);
                    // Retries are limited to one fewer than the member count; with three members,
                    // mSyncRetries goes to 1 and then 2, so at most two retries follow the first
                    // attempt. chooseNode picks the node for each retry.
                    if (mSyncRetries < theCluster.allMembers().size()-1) {
                        mSyncRetries++;
                        LOGGER.info("Partial sync from {} failed, trying again from a different cluster node", aNode.getId());
                        ThreadContext.bind(aRoot);
                        // A retry that itself fell back to a full restore is reported upward as
                        // SYNC_FULL.
                        aFullSync = syncDatabase(theCluster, theDb, SyncAction.SYNC, aLocalLastTx) == SyncAction.SYNC_FULL; // retry
                    }
                    else {
                        // Once retries are used up, both fallbacks below count as a full sync; the
                        // last branch throws instead.
                        aFullSync = true;
                        // An unknown transaction always falls back to a full sync, whatever
                        // FALLBACK_TO_FULL_SYNC says.
                        if (e instanceof UnknownTransactionException) {
                            LOGGER.info("Previous sync failed due to expected unknown transaction exceptions. Falling back to full sync");
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Unknown transaction exception: ", e);
                            }
                            ThreadContext.bind(aRoot);
                            // A null last tx is passed because a full restore does not use it.
                            syncDatabase(theCluster, theDb, SyncAction.SYNC_FULL, null);
                        }
                        else if (mKernel.getConfiguration().get(ClusterOptions.FALLBACK_TO_FULL_SYNC)) {
                            LOGGER.info("Previous sync failed. Falling back to full sync.", e);
                            ThreadContext.bind(aRoot);
                            syncDatabase(theCluster, theDb, SyncAction.SYNC_FULL, null);
                        }
                        else {
                            // DrasatorException is rethrown unchanged; anything else is wrapped.
                            Throwables.throwIfInstanceOf(e, DrasatorException.class);
                            throw new DrasatorException(e);
                        }
                    }
                }
                finally {
                    // delete the temp file
                    try {
                        // The temp file is removed on success and failure alike. Nested retries
                        // use the same path, so the file may already be gone when this runs.
                        Files.deleteIfExists(aLogFile);
                    } catch (IOException theE) {
                        LOGGER.debug("Could not delete the temp file {}", aLogFile, theE);
                    }
                    // The caller's subject is rebound on every exit path, not only on success.
                    ThreadContext.bind(aRoot);
                }
                aSyncAction = aFullSync ? SyncAction.SYNC_FULL : SyncAction.SYNC;
            }
            return aSyncAction;
        } // aRemoteDb
        finally {
            // A backup downloaded by a full sync is disposed; errors are only logged so they
            // cannot replace the result or the exception already thrown.
            try {
                if (aBackup != null) {
                    aBackup.dispose();
                }
            }
            catch (Throwable e) {
                LOGGER.warn("Error disposing sync data", e);
            }
        }
    }

    /**
     * Returns "<kernelId>-<db>.log" under mTmpLocation, e.g. kernel id "n1" and database "books"
     * give n1-books.log. If the directory cannot be created, a uniquely named file in the system
     * temp directory is used instead.
     */
    private java.nio.file.Path getSyncPath(String theDb) throws IOException {
        java.nio.file.Path aLogFile;

        final String aLogName = mKernel.getId() + "-" + theDb;

        final java.nio.file.Path aTmpLocation = mTmpLocation.toPath();

        if (java.nio.file.Files.notExists(aTmpLocation)) {
            try {
                java.nio.file.Files.createDirectories(aTmpLocation);
                aLogFile = aTmpLocation.resolve(aLogName + ".log");
            }
            catch (IOException e) {
                aLogFile = java.nio.file.Files.createTempFile(aLogName, ".log");
                LOGGER.debug("Created tmp log file: {}", aLogFile.toAbsolutePath());
            }
        }
        else {
            aLogFile = aTmpLocation.resolve(aLogName + ".log");
        }

        try {
            // An existing file is reused; the byte sink in syncDatabase writes the downloaded log
            // into it.
            java.nio.file.Files.createFile(aLogFile);
            LOGGER.debug("Created tmp log file: {}", aLogFile);
        }
        catch (FileAlreadyExistsException theE) {
            LOGGER.debug("Tmp log file already exists: {}", aLogFile);
        }
        return aLogFile;
    }

    /**
     * Buffers the update records of one logged transaction, together with its UUID, until the log
     * reports its outcome.
     */
    private static class TxChanges implements Iterable<TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF>> {

        private final List<TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF>> mChanges = Lists.newArrayList();
        private final UUID mTxId;

        private TxChanges(UUID theTxId) {
            mTxId = theTxId;
        }

        private void add(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) {
            mChanges.add(theChange);
        }

        private boolean isEmpty() {
            return mChanges.isEmpty();
        }

        @Override
        public Iterator<TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF>> iterator() {
            return mChanges.iterator();
        }
    }

    /**
     * Reads the log file with a callback that tracks open transactions by their numeric log id.
     * Each committed non-empty transaction is replayed in order, and the method returns the UUID
     * of the last one replayed, or null if none were.
     */
    private UUID replayTxLog(final DatabaseConnection theConn, java.nio.file.Path theLogFile, final String theLastTx) throws IOException {
        final MutableObject<UUID> aLastCommitedTx = new MutableObject<>();

        final Map<Long, TxChanges> mTxs = Maps.newHashMap();

        LogHandler aHandler = theRecord -> {
            TxChanges aChanges;
            UUID aRecordTxId;
            final long aTxId = theRecord.getTxId();
            switch (theRecord.getType()) {
                case Started:
                    aRecordTxId = theRecord.getUUID().orNull();
                    // the local last committed transaction should NOT be replayed
                    if (aRecordTxId != null && !aRecordTxId.toString().equals(theLastTx)) {
                        mTxs.put(aTxId, new TxChanges(aRecordTxId));
                    }
                    break;
                case Update:
                    aChanges = mTxs.get(aTxId);
                    if (aChanges != null) {
                        aChanges.add(theRecord.getData().orNull());
                    }
                    break;
                case Commit:
                    aChanges = mTxs.remove(aTxId);
                    // Commits of empty transactions are not replayed and do not move the last
                    // committed id. Example: Started(1,A), Update(1), Commit(1), Started(2,B),
                    // Commit(2) returns A.
                    if (aChanges != null && !aChanges.isEmpty()) {
                        replayTx(theConn, aChanges);
                        aLastCommitedTx.setValue(aChanges.mTxId);
                    }
                    break;
                case Complete:
                case Incomplete:
                case Rollback:
                case Done:
                    // Transactions that end without a replayed commit have their buffered change
                    // data closed; after a Commit the entry is already removed, so remove returns
                    // null here.
                    closeTransactionData(mTxs.remove(aTxId));
                    break;
            }
        };

        DiskTxLogs.read(theLogFile, aHandler);

        return aLastCommitedTx.getValue();
    }

    /**
     * Applies one logged transaction as one local transaction on the given connection, in log
     * order.
     */
    private void replayTx(DatabaseConnection theConn, TxChanges theChanges) {
        theConn.begin();
        for (TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> aTransactionData : theChanges) {
            theConn.apply(aTransactionData);
        }
        theConn.commit();
    }


    /**
     * Closes the change data held by each record; a failure is logged so the remaining records are
     * still closed.
     */
    private void closeTransactionData(TxChanges theChanges) {
        if (theChanges != null && !theChanges.isEmpty()) {
            for (TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> aTransactionData : theChanges) {
                try {
                    aTransactionData.getData().getChange().close();
                } catch (Exception e) {
                    LOGGER.warn("Error closing transaction data", e);
                }
            }
        }
    }

    @Override
    public void synchronize(final Cluster clusterToSync) throws DrasatorException, InterruptedException {

        // Interruption is checked here and again before each database sync, without clearing the
        // thread's flag.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        final Map<String, String> aDbList = getLocalDatabaseList();

        final ClusteredDatabase clusterDb = clusterToSync.getDatabase();

        final Map<String, SyncAction> aDbSyncActions = computeDbSyncActions(clusterToSync, aDbList);

        LOGGER.info("Sync actions: {}", aDbSyncActions);

        // The system entry is taken out so the loop handles only other databases and the system
        // database can be synced last.
        SyncAction aSystemSyncAction = aDbSyncActions.remove("system");

        // INIT means the cluster has no system record yet, so this node's database list becomes
        // the cluster's list and nothing is synced.
        if (aSystemSyncAction == SyncAction.INIT) {
            LOGGER.info("Init cluster database list: {}", aDbList);
            // nothing to sync, just save the result in the system db
            clusterDb.setDatabases(aDbList);
        }
        else {
            LOGGER.debug("{} requires a sync of {}", mKernel.getId(), aDbSyncActions);

            mCollector.syncCheck();

            for (Map.Entry<String, SyncAction> aEntry : aDbSyncActions.entrySet()) {
                final String aDb = aEntry.getKey();
                final SyncAction aAction = aEntry.getValue();
                if (SYNC_ACTIONS.contains(aAction)) {

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    // The local tx is null for a database absent locally; its SYNC_FULL path does
                    // not use it.
                    final SyncAction aDbSyncAction = syncDatabase(clusterToSync, aDb, aAction, aDbList.get(aDb));

                    // Any full restore of a user database forces the system database sync at the
                    // end.
                    if (aDbSyncAction == SyncAction.SYNC_FULL) {
                        aSystemSyncAction = SyncAction.SYNC;
                    }
                }
                else if (aAction == SyncAction.DROP) {
                    mCollector.syncStarted(aDb, aAction);
                    LOGGER.info("Dropping local database {} that is not in the cluster anymore", aDb);
                    mKernel.drop(aDb);
                    mCollector.syncFinished(aDb, aAction);
                }
                else if (aAction != SyncAction.NOOP) {
                    // Any action other than the synced, dropped and NOOP ones is rejected.
                    throw new IllegalStateException("Invalid state " + aAction);
                }
            }

            // a full sync of another database requires the system database to be synced as well
            if (aSystemSyncAction == SyncAction.SYNC) {
                // Runs when the system database was out of sync to begin with or a full restore
                // happened above; it always takes the full-sync path.
                syncDatabase(clusterToSync, "system", null, null); // no retries
            }
        }
    }
}
