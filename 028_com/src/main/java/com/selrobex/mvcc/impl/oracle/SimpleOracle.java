package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Simple implementation of the {@link com.selrobex.mvcc.api.oracle.TransactionOracle} interface.
 */
public class SimpleOracle implements TransactionOracle {

    /**
     * Returned when nothing is active. Its begin timestamp of -1 is the value
     * registerStateListener reads as "no minimum".
     */
    private static final Txn MIN_TXN = new TxnImpl(-1, -1, Txn.State.COMMITTED, true);

    private final TimestampGenerator generator;

    /**
     * The currently active transactions, keyed by their begin timestamp.
     */
    private final NavigableMap<Long, Txn> activeTxns;

    private final MutableTransactionStore txnStore;

    private final TxnStateListenerSet asyncListenerSet;
    private final TxnStateListenerSet syncListenerSet;
    private final CancellationManager mCancellationManager;

    /**
     * Constructs a new oracle
     *
     * @param theGenerator the {@link com.selrobex.mvcc.api.oracle.TimestampGenerator} being used to create transactions.
     */
    @Inject
    public SimpleOracle(TimestampGenerator theGenerator,
                        MutableTransactionStore theTxnStore,
                        CancellationManager theCancellationManager) {
        this(theGenerator, theTxnStore, true, theCancellationManager);
    }

    public SimpleOracle(TimestampGenerator theGenerator,
                        MutableTransactionStore theTxnStore,
                        boolean startThreads,
                        CancellationManager theCancellationManager) {
        activeTxns = new ConcurrentSkipListMap<>();
        txnStore = theTxnStore;
        generator = theGenerator;
        mCancellationManager = theCancellationManager;
        asyncListenerSet = new TxnStateListenerSet(this, startThreads);
        // With startThreads, async listeners run on a background pool and sync listeners run on
        // the caller's thread. Without it, both fields refer to one on-thread set.
        if (startThreads) {
            syncListenerSet = new TxnStateListenerSet(this, false);
        } else {
            syncListenerSet = asyncListenerSet;
        }
    }

    /**
     * Only the async set can own a thread pool. The sync set runs work on the caller's thread and
     * holds no threads to stop.
     */
    public void dispose() {
        asyncListenerSet.dispose();
    }

    /**
     * Begin a transaction at the given isolation level
     *
     * @param isolationLevel the {@link IsolationLevel}
     * @return the {@link Txn} for the new transaction
     */
    @Override
    public Txn beginTransaction(boolean writable, IsolationLevel isolationLevel) throws IOException {
        // The order is timestamp, store record, then active map, so a transaction appears as
        // active, and as a candidate minimum, only after the store knows it.
        // Taken under the lock that commit holds from its timestamp to its store commit, so a
        // larger begin timestamp always finds that commit recorded.
        final long nextTs;
        synchronized (this) {
            nextTs = generator.nextTimestamp();
        }
        mCancellationManager.executeSharedOperation(() -> txnStore.recordNewTxn(nextTs, writable));
        Txn t = new TxnImpl(nextTs, isolationLevel, Txn.State.ACTIVE, writable);
        activeTxns.put(nextTs, t);
        return t;
    }

    @Override
    public Txn upgradeToWritable(Txn theTxn) {
        // The transaction must still be in the active map, because the update below goes through
        // the map's instance. That instance is what is returned, and it need not be theTxn.
        assert theTxn.currentState() == Txn.State.ACTIVE : "Programmer error: cannot upgrade a committed transaction!";

        mCancellationManager.executeSharedOperation(() -> txnStore.recordNewTxn(theTxn.beginTimestamp(), true));
        Txn oldTxn = activeTxns.get(theTxn.beginTimestamp());
        ((TxnImpl) oldTxn).upgradeToWritable();

        // Listeners hear of the upgrade only after the shared instance already reports writable.
        asyncListenerSet.onUpgrade(theTxn.beginTimestamp());
        syncListenerSet.onUpgrade(theTxn.beginTimestamp());

        return oldTxn;
    }

    /**
     * Commit a transaction at the given time
     *
     * @param theTxn the {@link com.selrobex.mvcc.api.Txn}
     * @return the timestamp associated with the commit
     */
    @Override
    public long commit(Txn theTxn) throws IOException {

        // Read-only transactions take no commit timestamp and are recorded with -1, so they use up
        // no value from the generator.
        long commitTs = -1L;
        if (theTxn.isWritable()) {
            // The commit timestamp and the store commit are made under the lock a begin takes its
            // timestamp under, so a later begin never sees the timestamp without the committed record.
            synchronized (this) {
                commitTs = generator.nextTimestamp();
                storeCommit(theTxn, commitTs);
            }
        }
        else {
            storeCommit(theTxn, commitTs);
        }
        // Removed from the active map after the store records the commit and before listeners run,
        // so a listener reading the minimum active transaction already sees it gone.
        activeTxns.remove(theTxn.beginTimestamp());
        asyncListenerSet.onCommit(theTxn.beginTimestamp());
        syncListenerSet.onCommit(theTxn.beginTimestamp());
        return commitTs;
    }

    private void storeCommit(final Txn theTxn, final long theCommitTs) throws IOException {
        mCancellationManager.executeSharedOperation(() -> {
            txnStore.commit(theTxn, theCommitTs);
            return null;
        });
    }

    /**
     * Roll back a transaction
     *
     * @param theTxn the {@link com.selrobex.mvcc.api.Txn}
     */
    @Override
    public void rollback(Txn theTxn) throws IOException {
        // Same order as commit: store first, then the active map, then listeners.
        mCancellationManager.executeSharedOperation(() -> {
            txnStore.rollback(theTxn);
            return null;
        });
        activeTxns.remove(theTxn.beginTimestamp());
        asyncListenerSet.onAbort(theTxn.beginTimestamp());
        syncListenerSet.onAbort(theTxn.beginTimestamp());
    }

    /**
     * Return the minimum active transaction in the oracle
     *
     * @return the {@link com.selrobex.mvcc.api.Txn} containing the minimum active transaction
     */
    @Override
    public Txn minimumActiveTransaction() {
        // The map is sorted by begin timestamp, so the first entry is the oldest active
        // transaction.
        Map.Entry<Long, Txn> aLongTxnEntry = activeTxns.firstEntry();
        if (aLongTxnEntry != null) {
            return aLongTxnEntry.getValue();
        }
        return MIN_TXN;
    }

    @Override
    public boolean isActive(Txn theTxn) {
        assert theTxn != null : "Cannot check activity for null transactions!";
        return activeTxns.containsKey(theTxn.beginTimestamp());
    }

    @Override
    public Txn getTransaction(long txnId) throws IOException{
        return txnStore.getTransaction(txnId);
    }

    @Override
    public Optional<Txn> getIfPresent(long txnId) throws IOException {
        // Active transactions are answered from memory, which reflects an upgrade to writable.
        // Finished or unknown ones come from the store.
        Txn txn = activeTxns.get(txnId);
        if (txn == null) {
            return txnStore.getIfPresent(txnId);
        }
        return Optional.of(txn);
    }

    /**
     * Attach a state listener to this oracle, associated with the given transaction
     *
     * @param stateListener The listener to attach
     * @throws IOException if there is an error
     */
    @Override
    public void registerStateListener(TransactionStateListener stateListener, boolean sync) throws IOException {
        if (stateListener == null) {
            return;
        }

        Txn latestTxnInfo = stateListener.getAssociatedTransaction();
        //Essentially the following converts from "we need to pick up this state" to "we know exactly what state to expect".  Useful if this is created as some point in the
        //past whose state has changed before we were able to register it.
        if (latestTxnInfo.isActive() && !activeTxns.containsKey(latestTxnInfo.beginTimestamp())) {
            // A read-only transaction no longer in the active map is treated as committed one tick
            // after it began. For example, begin 10 gives commit 11, so no store lookup is needed.
            if (!latestTxnInfo.isWritable()) {
                latestTxnInfo = new TxnImpl(latestTxnInfo.beginTimestamp(), latestTxnInfo.beginTimestamp() + 1, latestTxnInfo.isolationLevel(), Txn.State.COMMITTED, true);
            } else {
                // Writable ones are re-read from the store to learn whether they committed or
                // rolled back.
                latestTxnInfo = getTransaction(latestTxnInfo.beginTimestamp());
            }
        }

        if (!latestTxnInfo.isActive()) {
            if (latestTxnInfo.isCommitted()) {
                stateListener.onCommit();
            } else if (latestTxnInfo.isRolledback()) {
                stateListener.onRollback();
            }
            // A negative minimum means nothing is active, so every finished transaction already
            // counts as below it.
            Txn mat = minimumActiveTransaction();
            long matTs = mat.beginTimestamp();
            if (matTs < 0
                    || latestTxnInfo.beginTimestamp() < matTs) {
                stateListener.minimumActiveTransactionExceeded();
            }
        } else {
            // Still-active transactions wait in a set keyed by begin timestamp until commit, abort
            // or the minimum active transaction passes them.
            if (!sync) {
                asyncListenerSet.attachListener(stateListener);
            } else {
                syncListenerSet.attachListener(stateListener);
            }
        }
    }

    /**
     * Detach a state listener
     *
     * @param listener the listener to be removed
     */
    @Override
    public void unregisterStateListener(TransactionStateListener listener) {
        asyncListenerSet.detachListener(listener);
        syncListenerSet.detachListener(listener);
    }

    @Override
    public Collection<Txn> getActiveTxnIds() {
        // A live view of the concurrent map, not a copy. It changes as transactions begin and end.
        return activeTxns.values();
    }
}
