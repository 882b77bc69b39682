/*
 * Keeps a history of values per transaction, ordered newest begin timestamp first. A read walks
 * from the reader's own position toward older writes until it reaches one the reader can see. set
 * and markDirtyPoint add or mark entries, then scan the history for write conflicts. For each
 * conflict they register listeners that mark the losing side dirty when the other commits, or drop
 * a rolled-back entry. Stale transaction states are reloaded from the backing store when needed,
 * and vacuum plus a size cap remove old versions.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.ActiveTransactionSet;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 *
 * A cache of objects connected to a specific MVCC Oracle.  {@link Txn}s are used to obtain and write
 * objects.
 *
 */
@ThreadSafe
public class MappedMvccValueCache<T> implements MvccValueCache<T> {
	/**
	 * One cached version holding the written value, or null for a dirty point created without a
	 * prior write. isDirty is volatile because listener callbacks set it while get reads it, and a
	 * dirty entry makes get return null.
	 */
	private static final class CacheEntry<T> {
		private final T value;
		private volatile boolean isDirty;
		CacheEntry(T theValue) {
			value = theValue;
		}
	}

	/**
	 * A transaction, the entry it set, and whether the item is dirty
	 */
	private final ConcurrentNavigableMap<Txn, CacheEntry<T>> stack;
	private final TransactionStore backingStore;
	private final ActiveTransactionSet activeTxnSet;
	/**
	 * Cap on stack entries, enforced by rollOffIfTooBig after each set and markDirtyPoint.
	 */
	private final int maxSize;

	public MappedMvccValueCache(final TransactionOracle theOracle, final int theMaxSize) {
		this(theOracle, theOracle, theMaxSize);
	}

	public MappedMvccValueCache(final TransactionStore theBackingStore, final ActiveTransactionSet theActiveTxnSet, final int theMaxSize) {
		backingStore = theBackingStore;
		maxSize = theMaxSize;
		// The reversed comparator puts the newest begin timestamp first, so tailMap(readTxn)
		// yields the reader's own entry and then older ones, and lastKey is the oldest. Keys
		// compare only by begin timestamp, so transactions with equal begin timestamps share one
		// slot.
		stack = new ConcurrentSkipListMap<>(Comparator.comparingLong(Txn::beginTimestamp).reversed());
		activeTxnSet = theActiveTxnSet;
	}

	/**
	 * Returns the newest visible value, or null when nothing is visible or the visible entry is
	 * dirty. Rolled-back writers met during the walk are removed.
	 */
	@Override
	public T get(@Nonnull final Txn readTxn) throws IOException {
		Preconditions.checkNotNull(readTxn);
		// Only entries whose begin timestamp is at or below the reader's are kept. With entries at
		// 30, 20 and 10 and a reader at 25, the walk visits 20 and then 10.
		final ConcurrentNavigableMap<Txn, CacheEntry<T>> visibleValues = stack.tailMap(readTxn);
		final Iterator<Map.Entry<Txn, CacheEntry<T>>> stackIter = visibleValues.entrySet().iterator();
		while (stackIter.hasNext()) {
			final Map.Entry<Txn, CacheEntry<T>> item = stackIter.next();
			Txn writeTxn = item.getKey();
			final CacheEntry<T> value = item.getValue();
			// The reader's own entry is returned without a visibility test.
			if (writeTxn.equals(readTxn)) {
				if (value.isDirty) {
					return null;
				}
				return value.value;
			}

			if (writeTxn.isReadOnly()) {
				// A read-only writer missing from the active set is treated as committed one tick
				// after it began: begin 40 becomes committed at 41, with no store lookup.
				writeTxn = activeTxnSet.isActive(writeTxn) ? writeTxn : new TxnImpl(writeTxn.beginTimestamp(), writeTxn.beginTimestamp() + 1, Txn.State.COMMITTED, true);
				if (readTxn.canSee(writeTxn)) {
					return value.isDirty ? null : value.value;
				}
				continue;
			}

			// The cached state is tried first. ACTIVE entries, and COMMITTED entries the reader
			// cannot see, fall through to a fresh lookup because the cached Txn may be stale.
			switch (writeTxn.currentState()) {
				case ROLLED_BACK:
					stackIter.remove();
					continue;
				case ACTIVE:
					break;
				case COMMITTED:
					if (readTxn.canSee(writeTxn)) {
						return value.isDirty ? null : value.value;
					}
					break;
				default:
					continue;
			}

			writeTxn = backingStore.getTransaction(writeTxn.beginTimestamp());

			if (writeTxn.isRolledback()) {
				stackIter.remove();
				continue;
			}

			if (writeTxn.isCommitted()) {
				visibleValues.put(writeTxn, value);
			}

			if (readTxn.canSee(writeTxn)) {
				return value.isDirty ? null : value.value;
			}
		}

		return null;
	}

	@Nonnull
	@Override
	public Optional<T> getOption(@Nonnull final Txn readTxn) throws IOException {
		return Optional.ofNullable(get(readTxn));
	}

	@Override
	public void set(@Nonnull final Txn writeTxn, @Nonnull final T item) throws IOException {
		Preconditions.checkNotNull(writeTxn);
		Preconditions.checkNotNull(item);
		// Replaces any earlier entry in the same slot, including its dirty mark, before conflicts
		// are checked.
		stack.put(writeTxn, new CacheEntry<>(item));
		checkForConflicts(writeTxn);
		rollOffIfTooBig();
	}

	@Override
	public void markDirtyPoint(@Nonnull final Txn writeTxn) throws IOException {
		Preconditions.checkNotNull(writeTxn);
		// Inserts a dirty null entry if this transaction has not written yet.
		markDirtyPointInternal(writeTxn);
		checkForConflicts(writeTxn);
		rollOffIfTooBig();
	}

	/**
	 * Walks from newest to oldest and drops rolled-back entries. The first surviving entry at or
	 * below minimumTxn's begin timestamp is kept and every older entry is removed. With entries
	 * 50, 30 and 20 and a minimum of 35, entry 30 stays and entry 20 is removed.
	 */
	@Override
	public void vacuum(final Txn minimumTxn) throws IOException {
		final Iterator<Map.Entry<Txn, CacheEntry<T>>> stackIter = stack.entrySet().iterator();
		boolean MVRFound = false;

		while (stackIter.hasNext()) {
			final Map.Entry<Txn, CacheEntry<T>> item = stackIter.next();
			Txn writeTxn = item.getKey();

			if (MVRFound) {
				stackIter.remove();
				continue;
			}

			writeTxn = writeTxn.isActive() ? backingStore.getTransaction(writeTxn.beginTimestamp()) : writeTxn;

			if (writeTxn.isRolledback()) {
				stackIter.remove();
				continue;
			}

			if (writeTxn.beginTimestamp() <= minimumTxn.beginTimestamp()) {
				MVRFound = true;
			}
		}
	}

	private void markDirtyPointInternal(final Txn writeTxn) {
		CacheEntry<T> entry = stack.get(writeTxn);
		if (entry == null) {
			entry = new CacheEntry<>(null);
			entry.isDirty = true;
			stack.put(writeTxn, entry);
		} else {
			entry.isDirty = true;
		}
	}

	/**
	 * Detect write conflicts from the given transaction, running conflict actions against any conflicting item.
	 */
	private void checkForConflicts(@Nonnull final Txn writeTxn) throws IOException {
		for (Map.Entry<Txn, CacheEntry<T>> otherEntry : stack.entrySet()) {
			Txn other = otherEntry.getKey();
			if (other.equals(writeTxn)) {
				continue;
			}

			// A transaction still cached as active but absent from the active set has finished.
			// Read-only ones are rebuilt as committed one tick after begin, and others are
			// reloaded from the store.
			if (other.isActive()) {
				if(!activeTxnSet.isActive(other)) {
					if (other.isReadOnly()) {
						other = new TxnImpl(other.beginTimestamp(), other.beginTimestamp() + 1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.COMMITTED, true);
					} else {
						other = backingStore.getTransaction(other.beginTimestamp());
					}
				}
			}

			if (writeTxn.conflicts(other)) {
				final Txn oTxn = other;
				// The two listeners pair the outcomes: whichever side commits marks the other's
				// point dirty, and whichever side rolls back has its own entry removed. Each
				// listener unregisters itself after it fires.
				activeTxnSet.registerStateListener(new TransactionStateListener() {
					@Nonnull
					@Override
					public Txn getAssociatedTransaction() {
						return oTxn;
					}

					@Override
					public void onCommit() {
						// Mark the point as dirty
						markDirtyPointInternal(writeTxn);

						// Remove this listener so that it's garbage collected.
						activeTxnSet.unregisterStateListener(this);
					}

					@Override
					public void onRollback() {
						stack.remove(oTxn);

						// Remove this listener so that it's garbage collected.
						activeTxnSet.unregisterStateListener(this);
					}
				}, true);

				activeTxnSet.registerStateListener(new TransactionStateListener() {
					@Nonnull
					@Override
					public Txn getAssociatedTransaction() {
						return writeTxn;
					}

					@Override
					public void onRollback() {
						stack.remove(writeTxn);

						// Remove this listener so that it's garbage collected.
						activeTxnSet.unregisterStateListener(this);
					}

					@Override
					public void onCommit() {
						// Mark the point as dirty
						markDirtyPointInternal(oTxn);

						// Remove this listener so that it's garbage collected.
						activeTxnSet.unregisterStateListener(this);
					}
				}, true);
			}
		}
	}

	/**
	 * Removes one entry, the oldest by begin timestamp. Each set or markDirtyPoint adds at most
	 * one entry before calling this.
	 */
	private void rollOffIfTooBig() {
		if (stack.size() > maxSize) {
			stack.remove(stack.lastKey());
		}
	}
}
