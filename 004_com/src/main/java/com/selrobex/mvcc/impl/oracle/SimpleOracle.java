package com.selrobex.mvcc.impl.oracle;

import com.selrobex.lifecycle.Lifecycle;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Basic implementation of {@link TransactionOracle} that uses timestamps generated using a {@link TimestampGenerator}.
 *
 */
public class SimpleOracle implements TransactionOracle {

	/**
	 * Placeholder returned when nothing is active; registerStateListener reads its negative begin
	 * timestamp as "no active transaction".
	 */
	private static final Txn MIN_TXN = new TxnImpl(-1, -1, Txn.State.COMMITTED, true);

	private final TimestampGenerator generator;

	private final MutableTransactionStore txnStore;

	/**
	 * A set of all active transactions in the underlying transaction store exposed through the oracle.
	 */
	private final NavigableMap<Long, Txn> activeTxns = new ConcurrentSkipListMap<>();

	private final TxnStateListenerSet asyncListenerSet;
	private final TxnStateListenerSet syncListenerSet;

	@Inject
	public SimpleOracle(TimestampGenerator theGenerator, MutableTransactionStore theTxnStore, Lifecycle theLifecycle) {
		this(theGenerator, theTxnStore, theLifecycle, true);
	}
	
	public SimpleOracle(TimestampGenerator theGenerator, MutableTransactionStore theTxnStore, Lifecycle theLifecycle, boolean startThreads) {
		generator = theGenerator;
		txnStore = theTxnStore;

		asyncListenerSet = new TxnStateListenerSet(this, startThreads);
		// When threads are off, both fields hold one instance, so notifications and detach reach
		// the same set twice.
		if (startThreads) {
			// If we request threads for the async listener set, the sync listener
			// set gets its own instance without threads.
			syncListenerSet = new TxnStateListenerSet(this, false);
		} else {
			// If threads aren't enabled internally, then we can just reuse the
			// same object for both.
			syncListenerSet = asyncListenerSet;
		}

		// The cast selects the ShutdownHook overload; dispose runs once, when the lifecycle
		// closes.
		theLifecycle.addShutdownHook((Lifecycle.ShutdownHook) this::dispose);
	}

	@Override
	public void dispose() {
		// Only the async set is disposed; when threads are off it is also the sync set.
		asyncListenerSet.dispose();
	}

	@Override
	public Txn beginTransaction(boolean theWritable, IsolationLevel theIsolationLevel) throws IOException {
		final long nextTs = generator.nextTimestamp();

		if (theWritable) {
			// Only writable transactions reach the store. A read-only one exists only in
			// activeTxns, so getTransaction cannot be used to look it up.
			txnStore.recordNewTxn(nextTs);
		}
		final Txn newTxn = new TxnImpl(nextTs, theIsolationLevel, Txn.State.ACTIVE, !theWritable);

		// The entry is added after the store write; this ordering is the gap registerStateListener
		// allows for.
		activeTxns.put(nextTs, newTxn);

		return newTxn;
	}

	@Override
	public Txn upgradeToWritable(Txn theTxn) throws IOException {
		// Checked only with assertions enabled.
		assert theTxn.currentState() == Txn.State.ACTIVE : "Programmer error: cannot upgrade a committed transaction!";

		// 1) change to writable state and record the transaction in the transaction store.
		txnStore.recordNewTxn(theTxn.beginTimestamp(), true);
		// 2) modify the oracle's internal state to match that of the upgraded txn state
		Txn oldT = activeTxns.get(theTxn.beginTimestamp());
		((TxnImpl) oldT).upgradeToWritable();
		// 3) notify listeners
		asyncListenerSet.onUpgrade(theTxn.beginTimestamp());
		// Async listeners are notified before sync ones in every notification path.
		syncListenerSet.onUpgrade(theTxn.beginTimestamp());

		// Returns the oracle's own instance. It is the caller's object only when that object came
		// from beginTransaction.
		return oldT;
	}

	@Override
	public long commit(Txn theTxn) throws IOException {
		// Read-only commits draw no timestamp and return -1.
		long ts = -1;
		if (!theTxn.isReadOnly()) {
			ts = generator.nextTimestamp();

			txnStore.commit(theTxn.beginTimestamp(), ts);
		}

		// Removed before listeners run, so a listener calling minimumActiveTransaction no longer
		// sees this transaction.
		activeTxns.remove(theTxn.beginTimestamp());
		asyncListenerSet.onCommit(theTxn.beginTimestamp());
		syncListenerSet.onCommit(theTxn.beginTimestamp());
		return ts;
	}


	@Override
	public void rollback(Txn theTxn) throws IOException {
		if (!theTxn.isReadOnly()) {
			txnStore.rollback(theTxn.beginTimestamp());
		}
		activeTxns.remove(theTxn.beginTimestamp());
		asyncListenerSet.onAbort(theTxn.beginTimestamp());
		syncListenerSet.onAbort(theTxn.beginTimestamp());
	}

	@Override
	public Txn minimumActiveTransaction() throws IOException {
		// With no active transactions, a placeholder with a negative begin timestamp is returned.
		Map.Entry<Long, Txn> aLongTxnEntry = activeTxns.firstEntry();
		// Keys are begin timestamps in ascending order, so the first entry is the oldest active
		// transaction.
		if (aLongTxnEntry != null) {
			return aLongTxnEntry.getValue();
		}
		else {
			return MIN_TXN;
		}
	}

	@Override
	public boolean isActive(Txn theTxn) {
		assert theTxn != null : "Cannot check activity for null transactions!";

		return activeTxns.containsKey(theTxn.beginTimestamp());
	}

	@Override
	public Txn getTransaction(long txnId) throws IOException {
		return txnStore.getTransaction(txnId);
	}

	@Override
	public void registerStateListener(final TransactionStateListener theStateListener, boolean isSynchronous) throws IOException {
		// A null listener is ignored.
		if (theStateListener == null) {
			return;
		}
		Txn latestTxnInfo = theStateListener.getAssociatedTransaction();
		if (latestTxnInfo.isActive() && !activeTxns.containsKey(latestTxnInfo.beginTimestamp())) {
			/* we may be here if the state listener was just created on a new transaction, due to the race
				* between making the transaction active and this function being called.  Therefore we'll check
				* the persistent store to check the status of this transaction. */
			// If the txn is writable we can query for the latest state, otherwise treat it as committed.
			if (latestTxnInfo.isReadOnly()) {
				// A read-only transaction has no store entry, so it is treated as committed just
				// after it began.
				latestTxnInfo = new TxnImpl(latestTxnInfo.beginTimestamp(), latestTxnInfo.beginTimestamp() + 1, latestTxnInfo.isolationLevel(), Txn.State.COMMITTED, true);
			} else {
				latestTxnInfo = getTransaction(latestTxnInfo.beginTimestamp());
			}
		}

		if (!latestTxnInfo.isActive()) {
			if (latestTxnInfo.isCommitted()) {
				theStateListener.onCommit();
			} else if (latestTxnInfo.isRolledback()) {
				theStateListener.onRollback();
			}

			Txn mat = minimumActiveTransaction();
			long matTs = mat.beginTimestamp();

			// A negative minimum means nothing is active, so every finished transaction counts as
			// older than the minimum.
			if (matTs < 0 || latestTxnInfo.beginTimestamp() < matTs) {
				theStateListener.minimumActiveTransactionExceeded();
			}
		} else if (!isSynchronous) {
			// We can refine this later by holding a synchronized lock on the set of active transactions, but for now lets keep things reasonably easy to synchronize around.
			asyncListenerSet.attachListener(theStateListener);
		} else {
			syncListenerSet.attachListener(theStateListener);
		}
	}

	@Override
	public void unregisterStateListener(TransactionStateListener theListener) {
		asyncListenerSet.detachListener(theListener);
		syncListenerSet.detachListener(theListener);
	}
}
