package com.selrobex.tx.api.impl;

import com.selrobex.common.base.Pair;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * <p>A simple transaction manager which only maintains the currently active
 * transaction per thread and does not maintain a list of transactions beyond
 * this.
 * </p>
 *
 */
public final class PerThreadTransactionManager implements TransactionManager {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PerThreadTransactionManager.class);

	/**
	 * The pending transaction, at most there will be one per active thread
	 */
	private final ThreadLocal<DefaultTransaction> mLocalTx = new ThreadLocal<DefaultTransaction>();

	/**
	 * Transactions closed on a thread other than the one they are bound to; that thread drops the
	 * binding on its next use
	 */
	private final Set<DefaultTransaction> mClosedElsewhere = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<DefaultTransaction, Boolean>()));

	/**
	 * The transaction log
	 */
	private final TxLog mLog;

	/**
	 * The factory used to create transaction status objects
	 */
	private final TransactionStatusFactory mStatusFactory;

	/**
	 * True when the manager has been closed.
	 */
	private volatile boolean mClosed = false;

	/**
	 * Create a new PerThreadTransactionManager
	 *
	 * @param theLog the log to use
	 */
	public PerThreadTransactionManager(final TxLog theLog) {
		this(theLog, DefaultTransactionStatus.FACTORY);
	}

	/**
	 * Create a new PerThreadTransactionManager
	 *
	 * @param theLog the log to use
	 * @param theStatusFactory the factory used to create the status impl
	 */
	public PerThreadTransactionManager(final TxLog theLog, final TransactionStatusFactory theStatusFactory) {
		mLog = theLog;
		mStatusFactory = theStatusFactory;
	}

	/**
	 * The scheduler for handling timed out transactions.
	 */
	private final ScheduledExecutorService mTimeoutScheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("TxTimeouts").build());

	/**
	 * The default timeout value
	 */
	private Optional<Pair<Long, TimeUnit>> mTimeout = Optional.absent();

	/**
	 * Set the default timeout value for transactions. Once a transaction has
	 * exceeded this time out, the transaction will be aborted. A value of zero
	 * disables the timeout.
	 *
	 * @param theTimeout the timeout value, must be non-negative
	 * @param theTimeUnit the time unit
	 */
	@Override
	public void setTransactionTimeout(final long theTimeout, final TimeUnit theTimeUnit) {
		checkArgument(theTimeout >= 0, "Negative timeout values are not legal");
		checkNotNull(theTimeUnit, "TimeUnit cannot be null");
		if (theTimeout == 0) {
			mTimeout = Optional.absent();
		}
		else {
			mTimeout = Optional.of(Pair.create(theTimeout, theTimeUnit));
		}
	}

	/**
	 * Close the manager.  The open transaction of the calling thread, if any, will be
	 * rolled back and the {@link TxLog} closed.
	 */
	@Override
	public void close() {
		if (mClosed) {
			return;
		}

		mClosed = true;

		// Only the calling thread's ThreadLocal can be reached here. Transactions bound to other
		// threads are not rolled back, although their pending timeout tasks are discarded below.
		if (mLocalTx.get() != null) {

			try {
				mLocalTx.get().close();
			}
			catch (IllegalTransactionStateException e) {
				LOGGER.error("There was an unexpected state exception that occurred during transaction rollback", e);
			}
			catch (FatalException e) {
				LOGGER.warn("There was an error rolling back a pending transaction when the manager is closed.  This transaction may require recovery on start-up", e);
			}
		}

		try {
			mLog.close();
		}
		catch (IOException e) {
			LOGGER.error("There was an error while closing the transaction log", e);
		}

		mTimeoutScheduler.shutdownNow();
	}

	/**
	 * Create a transaction for this thread with the given id
	 *
	 * @param theUUID the id of the transaction
	 *
	 * @return the transaction
	 */
	@Override
	public DefaultTransaction create(final UUID theUUID) {
		checkState(!mClosed, "Cannot use a closed transaction manager");
		
		DefaultTransaction aTx = boundTx();
		// A thread holds at most one transaction. Call suspend first to start another on the same
		// thread.
		checkState(aTx == null, "Cannot create a new transaction, one for this thread already exists");
		
		// The callback runs on whichever thread closes the transaction. It clears the binding only
		// when that thread's current transaction is theTx. A close from the timeout thread or from
		// another thread records the transaction, so the owning thread drops it on its next use.
		aTx = new DefaultTransaction(new Predicate<Transaction>() {
			public boolean apply(final Transaction theTx) {
				if (mLocalTx.get() == theTx) {
					mLocalTx.remove();
				}
				else {
					mClosedElsewhere.add((DefaultTransaction) theTx);
				}

				return true;
			}
		}, mLog, mStatusFactory.create(theUUID));
		
		mLocalTx.set(aTx);
		
		if (mTimeout.isPresent()) {
			Pair<Long, TimeUnit> aTimeUnitPair = mTimeout.get();
			// The task holds the transaction itself rather than its id, so it closes it even after
			// the transaction was suspended.
			mTimeoutScheduler.schedule(new TimeoutTx(aTx), aTimeUnitPair.first, aTimeUnitPair.second);
		}
		
		return aTx;
	}

	/**
	 * Task that is waiting for the tx to timeout and then will attempt to abort
	 * it.
	 */
	private final class TimeoutTx implements Runnable {

		private final DefaultTransaction mTx;

		private TimeoutTx(final DefaultTransaction theTx) {
			mTx = theTx;
		}

		@Override
		public void run() {
			try {
				// This runs on the scheduler thread whether the transaction is bound, suspended or
				// already closed. Errors are only logged; nothing reaches a caller.
				mTx.close();
			}
			catch (FatalException e) {
				LOGGER.error("Failed to close a transaction that timed out", e);
			}
			catch (IllegalTransactionStateException e) {
				LOGGER.error("Unexpected state error trying to rollback a transaction which has timed out", e);
			}
		}
	}

	/**
	 * Get a transaction for this thread
	 *
	 * @return either a new transaction or the current one
	 */
	@Override
	public Transaction getTransaction() {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		DefaultTransaction aTx = boundTx();

		if (aTx == null) {
			// The transaction is created lazily with a random UUID. create's own checks pass
			// because the slot is known to be empty here.
			aTx = create(UUID.randomUUID());
		}

		return aTx;
	}

	/**
	 * Get a transaction for the given id
	 *
	 * @param theId the id of the transaction
	 *
	 * @return the transaction
	 */
	@Override
	public Transaction getTransaction(final UUID theId) throws UnknownTransactionException {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		// Only the calling thread's current transaction can be found. An id that is suspended or
		// bound to another thread counts as unknown.
		if (mLocalTx.get() != null && mLocalTx.get().getId().equals(theId)) {
			return mLocalTx.get();
		}
		else {
			throw new UnknownTransactionException(theId + " is an unknown tx id");
		}
	}

	/**
	 * Set the current transaction for the thread
	 *
	 * @param theTx the transaction
	 *
	 * @return theTx
	 */
	public Transaction resume(final Transaction theTx) {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		// Resuming the transaction already bound to this thread is allowed and simply binds it
		// again. The type check comes second, so a non-default transaction passed while another is
		// bound fails with IllegalStateException.
		if (mLocalTx.get() != null && mLocalTx.get() != theTx) {
			throw new IllegalStateException("Cannot resume transaction for thread, already associated with a transaction.");
		}
		else if (!(theTx instanceof DefaultTransaction)) {
			throw new IllegalArgumentException("Cannot manage non-default transactions");
		}

		mLocalTx.set((DefaultTransaction) theTx);

		return theTx;
	}

	/**
	 * If there is an active transaction, remove it from the thread and return it
	 *
	 * @return either null or the active transaction for this thread
	 */
	public Transaction suspend() {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		// This returns null when nothing is bound. A returned transaction can be passed to resume
		// later, on this thread or another.
		Transaction aTx = mLocalTx.get();

		if (aTx != null) {
			mLocalTx.remove();
		}

		return aTx;
	}

	private DefaultTransaction boundTx() {
		DefaultTransaction aTx = mLocalTx.get();
		if (aTx != null && mClosedElsewhere.remove(aTx)) {
			mLocalTx.remove();
			return null;
		}
		return aTx;
	}
}
