package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for managing a set of versions of a database.
 * Each version is keyed by the transaction that created it and may be marked as dropped by a later transaction.
 * <p>
 * Rolled back creations and dropped databases are removed lazily: when they are encountered while looking up
 * a snapshot, through the listener returned by {@link #drop(Txn)}, or when {@link #vacuum(Txn)} is called.
 * </p>
 */
public class VersionedDatabaseManager implements Disposable {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionedDatabaseManager.class);
    /**
     * An atomic variable used ensure disposal only occurs once
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * The actual map of NativeDatabases
     */
    private final NavigableMap<TxnMapKey, NativeDatabase> vdbMap;

    /**
     * The database manager used create new instances of database
     */
    private final NativeDatabaseManager dbMngr;

    private static final int AWAIT_TERMINATION_TIMEOUT = 10_000;

    private final String name;

    private final TransactionStore txnStore;
    private final String mTmpSstLocation;

    /**
     * Creates the manager setup ready for database ingest
     *
     * @param dbName the name of the database
     * @param theTxnStore the transaction store
     * @param theDbMngr Database manager for new database(s)
     * @param theTmpSstLocation directory for sst files during ingestion
     */
    /**
     * As the constructor with the location given as a string. The kernel runs this manager's
     * operations under its cancellation manager; the manager itself does not use it.
     */
    public VersionedDatabaseManager(final String dbName, final TransactionStore theTxnStore,
                                    final NativeDatabaseManager theDbMngr, final Path theTmpSstLocation,
                                    final CancellationManager theCancellationManager) {
        this(dbName, theTxnStore, theDbMngr, theTmpSstLocation.toString());
    }

    public VersionedDatabaseManager(final String theName, final TransactionStore theTxnStore,
                                    final NativeDatabaseManager theDbMngr, final Collection<NativeDatabase> existingDbs,
                                    final Path theTmpSstLocation, final CancellationManager theCancellationManager) throws IOException {
        this(theName, theTxnStore, theDbMngr, existingDbs, theTmpSstLocation.toString());
    }

    public VersionedDatabaseManager(final String dbName, final TransactionStore theTxnStore,
                                    final NativeDatabaseManager theDbMngr, final String theTmpSstLocation) {
        vdbMap = new ConcurrentSkipListMap<>();
        dbMngr = theDbMngr;
        name = dbName;
        txnStore = theTxnStore;
        mTmpSstLocation = theTmpSstLocation;
        Disposables.markCreated(this);
    }

    /**
     * Creates a manager using existing databases
     *
     * @param theName the name of the database
     * @param theTxnStore the transaction store
     * @param theDbMngr Database manager to recreate the database(s)
     * @param existingDbs the database instances to use
     * @param sst_location directory for sst files during ingestion
     */
    public VersionedDatabaseManager(final String theName, final TransactionStore theTxnStore,
                                    final NativeDatabaseManager theDbMngr,
                                    final Collection<NativeDatabase> existingDbs, final String sst_location) throws IOException {
        txnStore = theTxnStore;
        dbMngr = theDbMngr;
        name = theName;
        mTmpSstLocation = sst_location;
        vdbMap = buildMap(existingDbs);
        Disposables.markCreated(this);
    }

    /**
     * Get the current snapshot of the database for a transaction
     *
     * @param theTxn the transaction
     * @return the snapshot of the database for the transaction
     */
    public NativeDatabase getSnapshot(final Txn theTxn) throws IOException {
        Preconditions.checkState(!disposed.get(), "This DbManager is disposed!");

        synchronized (this) {
            // Gets the map based on the type of isolation level
            final NavigableMap<TxnMapKey, NativeDatabase> possibleDbs = getTransactionMap(theTxn);
            // The map is walked newest first, so the first creation this transaction can see is
            // the version it gets.
            for (Map.Entry<TxnMapKey, NativeDatabase> dbEntry : possibleDbs.entrySet()) {
                TxnMapKey key = dbEntry.getKey();
                if (key.dropTxn != null) {
                    final Txn dTxn = getUpdatedTxn(key.dropTxn);
                    if (dTxn.isRolledback()) {
                        key.dropTxn = null;
                    } else if (dTxn.currentState() != key.dropTxn.currentState()) {
                        key.dropTxn = dTxn;
                    }
                    // The newest candidate was dropped by a transaction this one can see, so older
                    // versions are hidden too and the lookup ends with null.
                    if (theTxn.canSee(dTxn)) {
                        break;
                    }
                }

                final Txn cTxn = getUpdatedTxn(key.createTxn);
                if (cTxn.isRolledback()) {
                    // Removing while iterating is allowed because skip list iterators are weakly
                    // consistent. The walk then goes on to older versions.
                    removeEntry(dbEntry);
                } else if (cTxn.currentState() != key.createTxn.currentState()) {
                    key.createTxn = cTxn;
                }
                if (theTxn.canSee(cTxn)) {
                    return dbEntry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Gets or creates a new instance of the database corresponding to the transaction.
     * If a snapshot is visible to the transaction it is returned.
     * Otherwise, if no database has been created by this transaction yet, a new one is created.
     * <p>
     * If a database keyed by this transaction already exists it is returned, unless this transaction
     * has also dropped it, in which case it is replaced by a new database.
     * </p>
     *
     * @param theTxn the transaction
     * @return the database recovered/created for the transaction
     * @throws IOException in event of error obtaining/creating database
     */
    public NativeDatabase createDatabase(final Txn theTxn, final NativeDatabaseOptions dbOptions) throws IOException {
        Preconditions.checkState(!disposed.get(), "This DbManager is disposed!");

        // A new database is only made when no version is visible to this transaction.
        NativeDatabase ndb = getSnapshot(theTxn);
        // If ndb exists then snapshot has verified create and drop conditions

        if (ndb == null) {
            synchronized (vdbMap) {
                final TxnMapKey aTxnMapKey = new TxnMapKey(theTxn);
                final NativeDatabase existingDb = vdbMap.get(aTxnMapKey);
                if (existingDb == null) {
                    //No database has been created by this transaction yet
                    ndb = dbMngr.newNativeDatabase(name, theTxn, dbOptions, mTmpSstLocation);
                    vdbMap.put(aTxnMapKey, ndb);
                } else {
                    //A database keyed by this transaction already exists
                    ndb = existingDb;

                    // The stored key, not the probe, carries dropTxn. Since get found an entry,
                    // the first key at or after the probe is that stored key.
                    final NavigableMap<TxnMapKey, NativeDatabase> head = vdbMap.tailMap(aTxnMapKey, true);
                    final TxnMapKey key = head.firstKey();

                    // A key that was never dropped has a null dropTxn, which never equals the
                    // transaction.
                    if (theTxn.equals(key.dropTxn)) {
                        //The database was dropped by this same transaction, so its data is thrown away
                        existingDb.dispose();
                        ndb = dbMngr.newNativeDatabase(name, theTxn, dbOptions, mTmpSstLocation);
                        vdbMap.put(aTxnMapKey, ndb);
                    }
                }
            }
        }
        return ndb;
    }

    /**
     * Drops the database visible to this transaction.
     *
     * @param theTxn the transaction
     * @return null if the database is (or will be) dropped by this transaction or null if already dropped, otherwise
     * a TransactionStateListener for receiving callback when the drop can be vacuumed
     * @throws IOException            in event of reported disk error
     * @throws WriteConflictException if this transaction can't write to the database
     */
    public TransactionStateListener drop(final Txn theTxn) throws IOException, WriteConflictException {
        Preconditions.checkState(!disposed.get(), "This DbManager is disposed!");
        synchronized (this) {
            final NavigableMap<TxnMapKey, NativeDatabase> possibleDbs = getTransactionMap(theTxn);
            for (Map.Entry<TxnMapKey, NativeDatabase> dbEntry : possibleDbs.entrySet()) {
                final TxnMapKey key = dbEntry.getKey();
                final NativeDatabase ndb = dbEntry.getValue();
                if (key.dropTxn != null) {
                    // This transaction already dropped the visible version, so there is nothing
                    // more to drop.
                    if (key.dropTxn.equals(theTxn)) {
                        return null;
                    }

                    final Txn dTxn = getUpdatedTxn(key.dropTxn);
                    if (dTxn.isRolledback()) {
                        key.dropTxn = null;
                    } else {
                        if (theTxn.conflicts(dTxn)) {
                            throw new WriteConflictException("Conflicts with other drop operation");
                        } else if (dTxn.isCommitted()) {
                            return null;
                        }
                    }
                }
                final Txn cTxn = getUpdatedTxn(key.createTxn);

                if (cTxn.isRolledback()) {
                    // A rolled back creation never existed, so it is removed and the walk goes on
                    // to the next older version.
                    remove(key, ndb);
                } else {
                    if (theTxn.conflicts(cTxn)) {
                        throw new WriteConflictException("Drop conflicts with other create operation");
                    }
                    // The drop is recorded on the key at once, but the data stays until the
                    // listener sees both a commit and that no active transaction can still read
                    // this version.
                    key.dropTxn = theTxn;
                    return new TransactionStateListener() {
                        // Volatile because the commit callback and the minimum active transaction
                        // callback may arrive on different threads. If the drop rolls back,
                        // doRemove stays false and the stale dropTxn is cleared lazily by later
                        // lookups or vacuum.
                        volatile boolean doRemove = false;
                        @Override
                        public Txn getAssociatedTransaction() {
                            return theTxn;
                        }

                        @Override
                        public void onCommit() {
                            doRemove = true;
                        }

                        @Override
                        public void minimumActiveTransactionExceeded() {
                            if (doRemove) {
                                remove(key, ndb);
                            }
                        }
                    };
                }

            }
        }
        return null;
    }

    @Override
    public void dispose() {
        //Only run once
        if (!disposed.compareAndSet(false, true)) {
            return;
        }

        Disposables.markReleased(this);
        Exception failure = null;
        for (NativeDatabase aDatabase : vdbMap.values()) {
            try {
                // Each database's background work is awaited before disposal. The finally block
                // disposes the database even when waiting fails, and the loop goes on to the
                // remaining databases; the first failure is rethrown once all are disposed.
                aDatabase.getAsyncRocksDBProcessManager().await(AWAIT_TERMINATION_TIMEOUT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                if (failure == null) {
                    failure = e;
                }
            } catch (ExecutionException | TimeoutException e) {
                if (failure == null) {
                    failure = e;
                }
            } finally {
                aDatabase.dispose();
            }
        }
        vdbMap.values().forEach(ThreadSafeNativeObject::dispose);
        vdbMap.clear();
        if (failure != null) {
            throw Utilities.rethrow(failure);
        }
    }

    /**
     * Gets the size of the versioned database
     *
     * @return the number of databases in map
     */
    public int size() {
        return vdbMap.size();
    }

    /**
     * Cleans up old snapshots
     *
     * @param theActiveTransaction the oldest active transaction
     * @return the number of databases remaining in the map
     */
    public int vacuum(final Txn theActiveTransaction) throws IOException {
        synchronized (this) {
            // Only versions created at or before the oldest active transaction are examined; the
            // inclusive bound takes in that transaction's own version.
            final Map<TxnMapKey, NativeDatabase> map = vdbMap.headMap(new TxnMapKey(theActiveTransaction), true);
            final Iterator<Map.Entry<TxnMapKey, NativeDatabase>> iter = map.entrySet().iterator();
            int s = map.size();
            if (s > 1) {
                LOGGER.error("Vacuuming " + map.size() + " databases");
            }
            while (iter.hasNext()) {
                final Map.Entry<TxnMapKey, NativeDatabase> entry = iter.next();
                final TxnMapKey key = entry.getKey();
                if (key.dropTxn != null) {
                    final Txn dropTxn = getUpdatedTxn(key.dropTxn);
                    if (dropTxn.isRolledback()) {
                        key.dropTxn = null;
                    } else if (theActiveTransaction.canSee(dropTxn)) {
                        LOGGER.trace("Deleting physical data for db {}", entry.getValue().name());
                        dbMngr.drop(entry.getValue());
                        entry.getValue().dispose();
                        // Removing through the head map view also removes the entry from the
                        // backing map.
                        iter.remove();
                    }
                } else {
                    //cleans up any old rolledback transactions
                    final Txn createTxn = getUpdatedTxn(key.createTxn);
                    if (createTxn.isRolledback()) {
                        dbMngr.drop(entry.getValue());
                        entry.getValue().dispose();
                        iter.remove();
                    }
                }
            }

            // This is the size of the whole map, not just the vacuumed range.
            return vdbMap.size();
        }
    }

    /**
     * Removes the entry from the map and disposes it
     *
     * @param dbEntry the entry to remove/dispose
     */
    private void removeEntry(final Map.Entry<TxnMapKey, NativeDatabase> dbEntry) {
        final NativeDatabase abortedDb = dbEntry.getValue();
        final TxnMapKey aKey = dbEntry.getKey();
        remove(aKey, abortedDb);
    }

    /**
     * disposes and removes the database
     *
     * @param theKey     key
     * @param theAbortedDb database
     */
    private void remove(TxnMapKey theKey, NativeDatabase theAbortedDb) {
        // Physical data is dropped before the handle is disposed and the key removed.
        dbMngr.drop(theAbortedDb);
        theAbortedDb.dispose();
        vdbMap.remove(theKey);
    }

    /**
     * Retrieves an up-to-date copy of the transaction
     *
     * @param theTxn the transaction to check
     * @return either the transaction or the updated transaction
     * @throws IOException if the transaction status can't be retrieved
     */
    private Txn getUpdatedTxn(final Txn theTxn) throws IOException {
        Txn txn = theTxn;
        if (txn.isActive()) {
            // The refreshed copy is looked up by the same begin timestamp, so putting it into a
            // key keeps that key's place in the map. Transactions that are no longer active are
            // taken as final and not re-read.
            txn = txnStore.getTransaction(txn.beginTimestamp());
        }
        return txn;
    }

    /**
     * Hand every version over to a new manager under the new name, and retire this one without
     * disposing the databases.
     *
     * @return the manager that now holds the versions
     */
    public VersionedDatabaseManager renameAndDispose(final String theNewDatabaseName) {
        rename(theNewDatabaseName);
        final VersionedDatabaseManager aRenamed = new VersionedDatabaseManager(theNewDatabaseName, txnStore, dbMngr, mTmpSstLocation);
        aRenamed.vdbMap.putAll(vdbMap);
        if (disposed.compareAndSet(false, true)) {
            Disposables.markReleased(this);
        }
        vdbMap.clear();
        return aRenamed;
    }

    /**
     * Renames all databases in database manager
     *
     * @param theNewDatabaseName the new name
     */
    public void rename(final String theNewDatabaseName) {
        // Every version still held is renamed, including dropped ones not yet vacuumed.
        for (NativeDatabase aNativeDatabase : vdbMap.values()) {
            aNativeDatabase.setName(theNewDatabaseName);
        }
    }

    /**
     * Key of the version map, holding the transaction that created a database and the transaction
     * that dropped it, if any. Keys are ordered and compared by the creating transaction.
     */
    private static class TxnMapKey implements Comparable<TxnMapKey> {
        private volatile Txn createTxn;
        private volatile Txn dropTxn;

        /**
         * Creates a key for the transaction that created the database
         *
         * @param theCreateTxn the transaction that created the database
         */
        private TxnMapKey(final Txn theCreateTxn) {
            createTxn = theCreateTxn;
        }

        @Override
        public int compareTo(final TxnMapKey o) {
            // The skip list orders and finds keys by this comparison alone, so a fresh key built
            // from a transaction finds the entry that transaction created. Because only the begin
            // timestamp counts, createTxn and dropTxn can be swapped for refreshed copies without
            // moving the entry.
            return Long.compare(createTxn.beginTimestamp(), o.createTxn.beginTimestamp());
        }

        @Override
        public boolean equals(final Object theObj) {
            if (this == theObj) {
                return true;
            }
            if (!(theObj instanceof TxnMapKey)) {
                return false;
            }

            final TxnMapKey aOther = (TxnMapKey) theObj;
            return createTxn.equals(aOther.createTxn);
        }

        @Override
        public int hashCode() {
            return createTxn.hashCode();
        }

        @Override
        public String toString() {
            return createTxn.toString();
        }
    }

    /**
     * Gets the databases that may be visible under the isolation level of the transaction,
     * newest first.
     *
     * @param theTxn the transaction
     * @return the map
     */
    private NavigableMap<TxnMapKey, NativeDatabase> getTransactionMap(Txn theTxn) {
        // Gets the map based on the type of isolation level
        final NavigableMap<TxnMapKey, NativeDatabase> possibleDbs;
        switch (theTxn.isolationLevel()) {
            case READ_UNCOMMITTED:
            case READ_COMMITTED:
                //If we're not doing snapshot isolation then all databases are candidates
                possibleDbs = vdbMap;
                break;
            // Under snapshot isolation only versions whose creator began no later than this
            // transaction are candidates. Other levels consider every version.
            case SNAPSHOT_ISOLATION: {
                final TxnMapKey aTxnMapKey = new TxnMapKey(theTxn);
                //Only databases created no later than this transaction are candidates
                possibleDbs = vdbMap.headMap(aTxnMapKey, true);

                break;
            }
            default:
                // Any other isolation level is rejected rather than given a default view.
                throw new IllegalStateException("Unexpected Isolation level");
        }
        // Descending order puts the newest creation first, which both getSnapshot and drop rely
        // on.
        return possibleDbs.descendingMap();
    }

    private NavigableMap<TxnMapKey, NativeDatabase> buildMap(final Collection<NativeDatabase> theExistingDbs)
            throws IOException {
        final NavigableMap<TxnMapKey, NativeDatabase> map = new ConcurrentSkipListMap<>();
        for (NativeDatabase ndb : theExistingDbs) {
            final String dictName = ndb.dictionary().getName();
            //extract the id of the transaction that created the database from the dictionary name
            final int dictStart = dictName.indexOf(".");
            final int txnIdStart = dictName.indexOf("_", dictStart);
            // A name with no '_' after the '.' yields no transaction id, so that database is
            // dropped instead of loaded.
            if (txnIdStart < dictStart) {
                dbMngr.drop(ndb);
                ndb.dispose();
                continue;
            }
            // A suffix that is not a number makes parseLong throw NumberFormatException, which
            // ends the rebuild.
            final long txnId = Long.parseLong(dictName.substring(txnIdStart + 1));
            // The parsed id is used as the begin timestamp when the transaction is looked up.
            final Txn createTxn = txnStore.getTransaction(txnId);

            if (createTxn.isRolledback()) {
                // database has been rolled back, so toss it on the floor!
                dbMngr.drop(ndb);
                ndb.dispose();
                continue;
            }
            final TxnMapKey mapKey = new TxnMapKey(createTxn);
            map.put(mapKey, ndb);
        }

        //Ensure that database is setup so the chain of snapshots is maintained
        TxnMapKey previous = null;
        // Keys are walked oldest first, and each older version is marked as dropped by the next
        // newer creation. A reader that sees the newer creation then stops before reaching older
        // versions, and vacuum can reclaim them. The newest version is left undropped.
        for (TxnMapKey key : map.keySet()) {
            if (previous != null) {
                previous.dropTxn = key.createTxn;
            }
            previous = key;
        }
        return map;
    }
}
