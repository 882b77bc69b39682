package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/**
 * <p>Something to handle all the necessary transactional information.  Conflict resolution is the <b>job of the consumer</b>, the oracle
 * just ensures that different timestamps are handed out.</p>
 *
 */
public class SimpleOracle implements TransactionOracle {

    /**
     * Supplies both begin and commit timestamps.
     */
    private final TimestampGenerator generator;

    private final MutableTransactionStore txnStore;

    private final TxnStateListenerSet asyncListenerSet;

    private final TxnStateListenerSet syncListenerSet;

    /**
     * Keyed by begin timestamp and sorted, so firstEntry() is the oldest active transaction.
     */
    private final NavigableMap<Long, Txn> activeTxns = new ConcurrentSkipListMap<>();

    /**
     * Filled only when storeTxnTraces is set.
     */
    private final Map<Long, String> txnStacks = new ConcurrentSkipListMap<>();

    private static final boolean storeTxnTraces = SystemUtil.getPropertyAsBoolean("drasator.resources.txntrace", false);

    @Inject
    public SimpleOracle(TimestampGenerator theGenerator, MutableTransactionStore theTxnStore) {
        this(theGenerator, theTxnStore, true);
    }

    public SimpleOracle(TimestampGenerator theGenerator, MutableTransactionStore theTxnStore, boolean startThreads) {
        txnStore = theTxnStore;
        generator = theGenerator;

        asyncListenerSet = new TxnStateListenerSet(this, startThreads);

        // if we're not using threads for async listeners, then the sync listeners
        // can use the same listener machinery
        if (startThreads) {
            syncListenerSet = new TxnStateListenerSet(this, false);
        }
        else {
            syncListenerSet = asyncListenerSet;
        }
    }

    public void dispose() {
        asyncListenerSet.dispose();
    }

    @Override
    public Txn beginTransaction(boolean isWritable, IsolationLevel isolationLevel) throws IOException {

        long nextTs;
        Txn txn;
        // Timestamp, store record and map entry are made under one lock. Any later begin therefore
        // gets a larger timestamp only after this one is recorded and visible as active.
        synchronized (this) {
            nextTs = generator.nextTimestamp();
            txnStore.recordNewTxn(nextTs, isWritable);
            txn = new TxnImpl(nextTs, isolationLevel, Txn.State.ACTIVE, isWritable);
            activeTxns.put(nextTs, txn);
        }

        // The stack trace is captured outside the lock.
        if ( storeTxnTraces )
            txnStacks.put( nextTs, trace() );

        return txn;
    }

    @Override
    public Txn upgradeToWritable(Txn theTxn) {
        // Checked only when assertions are enabled.
        assert theTxn.currentState() == Txn.State.ACTIVE : "Programmer error: cannot upgrade a committed transaction!";

        // The store is updated first. On failure a RuntimeException is thrown, and neither the
        // in-memory transaction nor any listener has changed.
        try {
            // record the transaction as writable in the underlying store
            txnStore.recordNewTxn(theTxn.beginTimestamp(), true);
        }
        catch (IOException theE) {
            throw new RuntimeException(theE);
        }

        // Then record the upgrade after the update has been successful.
        // Get back the older transaction we have in store, and upgrade it to being writable.
        Txn oldTxn = activeTxns.get(theTxn.beginTimestamp());

        ((TxnImpl) oldTxn).upgradeToWritable();

        // The upgraded object is the one held in activeTxns, changed in place. Callers should use
        // the returned instance rather than the argument.
        asyncListenerSet.onUpgrade(theTxn.beginTimestamp());
        syncListenerSet.onUpgrade(theTxn.beginTimestamp());

        return oldTxn;
    }

    @Override
    public long commit(Txn theTxn) throws IOException {
        // Read-only commits take no timestamp and are recorded with -1.
        long commitTs = -1;
        // The commit timestamp and the store commit are made under the same lock as a begin, so a
        // later begin never sees the timestamp without the committed record.
        synchronized (this) {
            if (theTxn.isWritable()) {
                commitTs = generator.nextTimestamp();
            }

            long aCommitTs = commitTs;
            // The store commit comes first. If it throws, the transaction stays active and no listener
            // is notified.
            txnStore.commit(theTxn, aCommitTs);
        }
        activeTxns.remove(theTxn.beginTimestamp());
        if ( storeTxnTraces )
            txnStacks.remove( theTxn.beginTimestamp() );

        // Listeners run after removal, so they already see the transaction as inactive.
        asyncListenerSet.onCommit(theTxn.beginTimestamp());
        syncListenerSet.onCommit(theTxn.beginTimestamp());

        return commitTs;
    }

    @Override
    public void rollback(Txn theTxn) throws IOException {
        // Rejects null before any state changes.
        Preconditions.checkNotNull(theTxn);

        txnStore.rollback(theTxn);

        // Do this after a successful rollback.
        activeTxns.remove(theTxn.beginTimestamp());

        if ( storeTxnTraces )
            txnStacks.remove( theTxn.beginTimestamp() );

        asyncListenerSet.onAbort(theTxn.beginTimestamp());
        syncListenerSet.onAbort(theTxn.beginTimestamp());
    }

    @Override
    public long minimumActiveTransaction() {
        // The smallest active begin timestamp, or that of MIN_TXN when nothing is active
        Map.Entry<Long, Txn> aLongTxnEntry = activeTxns.firstEntry();
        if (aLongTxnEntry != null) {
            return aLongTxnEntry.getValue().beginTimestamp();
        }
        else {
            return MIN_TXN.beginTimestamp();
        }
    }

    @Override
    public boolean isActive(Txn theTxn) {
        assert theTxn != null : "Cannot check activity for null transactions!";

        // Only the in-memory set is consulted, never the store.
        return activeTxns.containsKey(theTxn.beginTimestamp());
    }

    @Override
    public Txn getTransaction(long txnId) throws IOException {

        // Active transactions come from memory, so in-place upgrades are reflected. Completed ones
        // are looked up in the store.
        Txn txn = activeTxns.get(txnId);

        if (txn != null) {
            return txn;
        }
        else {
            return txnStore.getTransaction(txnId);
        }
    }

    @Override
    public Optional<Txn> getIfPresent(long txnId) throws IOException {
        Txn txn = activeTxns.get(txnId);

        if (txn == null) {
            return txnStore.getIfPresent(txnId);
        }
        else {
            return Optional.of(txn);
        }
    }

    @Override
    public void registerStateListener(TransactionStateListener stateListener, boolean sync) throws IOException {

        // A null listener is silently ignored.
        if (stateListener == null) {
            return;
        }

        // Get the latest transaction info
        Txn latestTxnInfo = stateListener.getAssociatedTransaction();

        // The listener's transaction may already have completed before it is registered.
        if (latestTxnInfo.isActive() && !activeTxns.containsKey(latestTxnInfo.beginTimestamp())) {
            // If the transaction has completed we broadcast the associated change immediately and return without registering
            // the state listener.
            if (!latestTxnInfo.isWritable()) {
                // A read-only transaction which is no longer active is reported as committed,
                // using begin+1 as the commit timestamp.
                latestTxnInfo = new TxnImpl(latestTxnInfo.beginTimestamp(), latestTxnInfo.beginTimestamp() + 1, latestTxnInfo.isolationLevel(), Txn.State.COMMITTED, true);
            }
            else {
                // Writable transactions are recorded in the underlying transaction store, so look it up by its timestamp.
                latestTxnInfo = getTransaction(latestTxnInfo.beginTimestamp());
            }
        }

        // A completed transaction is notified immediately on the calling thread and its listener
        // is never attached.
        if (!latestTxnInfo.isActive()) {
            if (latestTxnInfo.isCommitted()) {
                stateListener.onCommit();
            }
            else if (latestTxnInfo.isRolledback()) {
                stateListener.onRollback();
            }
        }
        else if (!sync){
            // The sync flag picks which set the listener joins.
            asyncListenerSet.attachListener(stateListener);
        }
        else {
            syncListenerSet.attachListener(stateListener);
        }
    }

    @Override
    public void unregisterStateListener(TransactionStateListener theListener) {
        // The caller gives no sync flag, so the listener is removed from both sets.
        asyncListenerSet.detachListener(theListener);
        syncListenerSet.detachListener(theListener);
    }

    @Override
    public Collection<Txn> getActiveTxn() {
        // A live, weakly consistent view of the concurrent map, not a snapshot.
        return activeTxns.values();
    }

    static String trace() {
        return Arrays.stream( Thread.currentThread().getStackTrace() )
               .skip( 2 ) // skip getStackTrace and this method
               .map( StackTraceElement::toString )
               .collect( Collectors.joining("\n" ) );
    }

    @Override
    public String showActive() {
        // Always empty unless tracing is enabled. Entries are ordered by begin timestamp.
        return txnStacks.entrySet().stream()
               .map( e -> "ts "+ e.getKey () +":\n"+ e.getValue() )
               .collect( Collectors.joining( "\n\n" ) );
    }
}
