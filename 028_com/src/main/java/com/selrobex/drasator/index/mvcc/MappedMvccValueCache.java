package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.ActiveTransactionSet;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Caches one value per writing transaction, ordered from the newest transaction to the oldest.
 * {@link #get(Txn)} returns the newest value visible to the reading transaction; {@link #set(Txn, Object)} records the value for a writing transaction.
 *
 * Note that the algorithm below updates the stored transaction states whenever a get is asked.
 */
@ThreadSafe
public class MappedMvccValueCache<T> implements MvccValueCache<T> {
    private final ConcurrentNavigableMap<Txn, CacheEntry<T>> stack;

    private final TransactionStore backingStore;

    private final ActiveTransactionSet activeTxnSet;

    private final int maxSize;

    public MappedMvccValueCache(TransactionOracle theOracle, int theMaxSize) {
        this(theOracle, theOracle, theMaxSize);
    }

    public MappedMvccValueCache(TransactionStore theBackingStore, ActiveTransactionSet theActiveTxnSet, int theMaxSize) {
        this.backingStore=theBackingStore;
        this.maxSize = theMaxSize;
        // Keys sort by begin timestamp, newest first. Iteration therefore runs newest to oldest,
        // tailMap(readTxn) holds entries that began no later than the reader, and lastKey is the
        // oldest. Two transactions with the same begin timestamp share one key.
        stack = new ConcurrentSkipListMap<>(Comparator.<Txn>comparingLong(Txn::beginTimestamp).reversed());
        activeTxnSet = theActiveTxnSet;
    }

    @Override
    public T get(@Nonnull Txn readTxn) throws IOException {
        Preconditions.checkNotNull(readTxn);
        ConcurrentNavigableMap<Txn, CacheEntry<T>> visibleValues = stack.tailMap(readTxn);
        Iterator<Map.Entry<Txn, CacheEntry<T>>> stackIter = visibleValues.entrySet().iterator();

        while (stackIter.hasNext()) {
            Map.Entry<Txn, CacheEntry<T>> item = stackIter.next();
            CacheEntry<T> value = item.getValue();
            // The entry's transaction can hold a later state than its key. It is refreshed below
            // and written back, so later reads skip the store lookup.
            Txn writeTxn = value.actualTxn;
            if (writeTxn.equals(readTxn)) {
                // A dirty entry yields null instead of falling through to an older value, so a
                // dirty point hides every older entry from readers that reach it.
                return value.isDirty ? null : value.value;
            }
            switch (writeTxn.currentState()) {
                case ROLLED_BACK:
                    stackIter.remove();
                    continue; // try the next value
                case ACTIVE:
                    // check to see if it's actually in limbo
                    break;
                case COMMITTED:
                    // check to see if we can see it
                    if (readTxn.canSee(writeTxn)) {
                        return value.isDirty ? null : value.value;
                    }
                    break;
                // Other states are skipped but kept in the cache.
                default:
                    continue; // next value
            }
            // update the value in limbo with the actual transaction
            Optional<Txn> tOpt = backingStore.getIfPresent(writeTxn.beginTimestamp());
            if (tOpt.isPresent()) {
                Txn t = tOpt.get();
                if (!t.isActive()) {
                    // Only a finished state is written back, since an active one would need
                    // another lookup anyway.
                    value.actualTxn = t;
                }
                writeTxn = t;
            } else {
                // A timestamp missing from the store is treated as committed one tick after it
                // began: begin 100 gives commit 101.
                writeTxn = new TxnImpl(writeTxn.beginTimestamp(), writeTxn.beginTimestamp() + 1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.COMMITTED, false);
                value.actualTxn = writeTxn;
            }

            if (writeTxn.isRolledback()) {
                stackIter.remove();
                continue;
            } else if (writeTxn.isCommitted()) {
                // reset the write txn; it may be read by other threads
                value.actualTxn = writeTxn;
            }

            if (readTxn.canSee(writeTxn)) {
                return value.isDirty ? null : value.value;
            }
        }

        // No visible entry is a miss, the same result as a dirty one.
        return null;
    }

    @Nonnull
    @Override
    public Optional<T> getOption(@Nonnull Txn readTxn) throws IOException {
        return Optional.ofNullable(get(readTxn));
    }

    @Override
    public void set(@Nonnull Txn writeTxn, @Nonnull T item) throws IOException {
        Preconditions.checkNotNull(writeTxn);
        Preconditions.checkNotNull(item);

        // A second set by the same transaction reuses its entry and clears any dirty mark it had.
        CacheEntry<T> oldEntry = stack.putIfAbsent(writeTxn, new CacheEntry<>(item, writeTxn));
        if (oldEntry != null) {
            // update the existing entry and clear its dirty flag
            oldEntry.value = item;
            oldEntry.isDirty = false;
        }
        // A listener is registered on every set and markDirtyPoint call, so one transaction may
        // carry several.
        checkForConflicts(writeTxn);
        rollOffIfTooBig();
    }

    @Override
    public void markDirtyPoint(@Nonnull Txn writeTxn) throws IOException {
        Preconditions.checkNotNull(writeTxn);
        markDirtyPointInternal(writeTxn);
        checkForConflicts(writeTxn);
        rollOffIfTooBig();
    }

    @Override
    public void vacuum(Txn minimumTxn) throws IOException {
        Iterator<Map.Entry<Txn, CacheEntry<T>>> stackIter = stack.entrySet().iterator();

        // Walking newest to oldest, the first entry at or below minimumTxn is kept as the value
        // that transaction can still see. Every entry after it is removed.
        boolean mVRFound = false;

        while (stackIter.hasNext()) {
            Map.Entry<Txn, CacheEntry<T>> item = stackIter.next();
            Txn writeTxn = item.getKey();

            if (mVRFound) {
                stackIter.remove();
                continue;
            }

            if (writeTxn.isActive()) {
                // update the value in limbo with the actual transaction
                Optional<Txn> tOpt = backingStore.getIfPresent(writeTxn.beginTimestamp());
                if (tOpt.isPresent()) {
                    writeTxn = tOpt.get();
                } else {
                    writeTxn = new TxnImpl(writeTxn.beginTimestamp(), writeTxn.beginTimestamp() + 1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.COMMITTED, false);
                }
            }

            if (writeTxn.isRolledback()) {
                stackIter.remove();
                continue;
            }

            if (writeTxn.beginTimestamp() <= minimumTxn.beginTimestamp()) {
                // the minimum visible transaction is reached; every older entry is removed
                mVRFound = true;
            }
        }


    }

    private void checkForConflicts(@Nonnull final Txn writeTxn) throws IOException {
        activeTxnSet.registerStateListener(new TransactionStateListener() {
            @Nonnull
            @Override
            public Txn getAssociatedTransaction() {
                return writeTxn;
            }

            @Override
            public void onRollback() {
                // Remove the writeTxn from the transaction stack
                stack.remove(writeTxn);
            }

            @Override
            public void onCommit() throws IOException {
                // Make any overlapping entry that has _already_ been committed dirty
                Iterator<Map.Entry<Txn, CacheEntry<T>>> entryIter = stack.entrySet().iterator();
                while (entryIter.hasNext()) {
                    Map.Entry<Txn, CacheEntry<T>> otherEntry = entryIter.next();
                    Txn other = otherEntry.getValue().actualTxn;
                    if (other.equals(writeTxn)) {
                        // skip our own entry
                        continue;
                    }

                    // Entries still recorded as active but no longer in the active set have
                    // finished, so their state is fetched as in get.
                    if (other.isActive() && !activeTxnSet.isActive(other)) {
                        // update the value in limbo with the actual transaction
                        Optional<Txn> tOpt = backingStore.getIfPresent(other.beginTimestamp());
                        if (tOpt.isPresent()) {
                            Txn t = tOpt.get();
                            if (!t.isActive()) {
                                CacheEntry<T> entry = otherEntry.getValue();
                                entry.actualTxn = t;
                            }
                            // let us use it locally
                            other = t;
                        } else {
                            other = new TxnImpl(other.beginTimestamp(), other.beginTimestamp() + 1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.COMMITTED, false);
                            otherEntry.getValue().actualTxn = other;
                        }
                    }

                    if (other.isRolledback()) {
                        entryIter.remove();
                    } else if (other.isCommitted() && writeTxn.conflicts(other)) {
                        // mark dirty
                        markDirtyPointInternal(other);
                    }
                }

                // mark potentially pending entries to be dirtied as needed
                Iterable<Txn> potentialConflicts = Iterables.filter(activeTxnSet.getActiveTxnIds(), writeTxn::conflicts);

                // Conflicting transactions that are still running cannot be judged yet. Each gets
                // a one-shot listener that marks its entry dirty if it commits, then unregisters
                // itself.
                for (Txn conflictTxn : potentialConflicts) {
                    // for any that _may_ conflict (and are still active) mark them to be dirtied if they later commit
                    activeTxnSet.registerStateListener(new TransactionStateListener() {

                        @Nonnull
                        @Override
                        public Txn getAssociatedTransaction() {
                            return conflictTxn;
                        }

                        @Override
                        public void onCommit() {
                            markDirtyPointInternal(conflictTxn);
                            // remove the listener as it has done its work
                            activeTxnSet.unregisterStateListener(this);
                        }
                    }, true);
                }
            }
        }, true);
    }

    private void rollOffIfTooBig() {
        if (stack.size() > maxSize) {
            // Only the oldest entry is removed per call, so every insertion path calls this once
            // after adding.
            stack.remove(stack.lastKey());
        }
    }

    private static final class CacheEntry<T> {
        /**
         * Fields are read by concurrent get calls and written by transaction listeners without
         * locking, hence volatile.
         */
        private volatile T value;

        private volatile Txn actualTxn;

        private volatile boolean isDirty=false;

        CacheEntry(T theValue, Txn theTxn) {
            this.value = theValue;
            this.actualTxn = theTxn;
        }
    }

    private void markDirtyPointInternal(Txn writeTxn) {
        // A transaction with no entry gets a null placeholder marked dirty, so readers that see it
        // get null rather than an older value.
        CacheEntry<T> entry = stack.get(writeTxn);
        if (entry == null) {
            entry = new CacheEntry<>(null, writeTxn);
            entry.isDirty = true;
            // and just push it in
            stack.put(writeTxn, entry);
        } else {
            entry.isDirty = true;
        }
        // re-prune
        rollOffIfTooBig();
    }

}
