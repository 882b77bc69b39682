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
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * <p>Default implementation for managing transaction instances (and their ids)
 * </p>
 *
 */
public final class DefaultTransactionManager implements TransactionManager {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransactionManager.class);

	/**
	 * The pending transactions
	 */
	private final Cache<UUID, DefaultTransaction> mTxCache = CacheBuilder.newBuilder().concurrencyLevel(Runtime.getRuntime().availableProcessors()).build();

	/**
	 * The transaction log
	 */
	private final TxLog mTxLog;

	/**
	 * The factory used to create transaction status objects
	 */
	private final TransactionStatusFactory mStatusFactory;

	/**
	 * True when the manager has been closed
	 */
	private volatile boolean mClosed = false;

	/**
	 * Create a new DefaultTransactionManager
	 *
	 * @param theLog the log to use
	 */
	public DefaultTransactionManager(final TxLog theLog) {
		this(theLog, DefaultTransactionStatus.FACTORY);
	}

	/**
	 * Create a new DefaultTransactionManager
	 *
	 * @param theLog the log to use
	 * @param theStatusFactory the factory used to create the status impl
	 */
	public DefaultTransactionManager(final TxLog theLog, final TransactionStatusFactory theStatusFactory) {
		mTxLog = theLog;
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
		// Zero clears the setting, so later transactions get no timeout task. Transactions created
		// earlier keep any task already scheduled for them, since scheduling happens only in
		// create.
		if (theTimeout == 0) {
			mTimeout = Optional.absent();
		}
		else {
			mTimeout = Optional.of(Pair.create(theTimeout, theTimeUnit));
		}
	}

	/**
	 * Close the manager.  Each open transaction will be rolled back and the {@link TxLog}
	 * closed.
	 */
	@Override
	public void close() {
		if (mClosed) {
			return;
		}

		// The flag is set before any rollback, so a second call to close returns at the check
		// above and does nothing.
		mClosed = true;

		// Each transaction was given a predicate that removes it from this cache. Failures are
		// only logged, so one bad transaction does not stop the others from being rolled back or
		// the log from being closed.
		for (DefaultTransaction aTx : mTxCache.asMap().values()) {
			try {
				aTx.close();
			}
			catch (IllegalTransactionStateException e) {
				LOGGER.error("There was an unexpected state exception that occurred during transaction rollback", e);
			}
			catch (FatalException e) {
				LOGGER.warn("There was an error rolling back a pending transaction when the manager is closed.  This transaction may require recovery on start-up", e);
			}
		}

		// This drops whatever the loop left behind, such as transactions whose close threw.
		// cleanUp runs the cache's pending maintenance now rather than on a later access.
		mTxCache.invalidateAll();
        mTxCache.cleanUp();

		try {
			mTxLog.close();
		}
		catch (IOException e) {
			LOGGER.error("There was an error while closing the transaction log", e);
		}

		// shutdownNow discards the timeout tasks that have not run yet.
		mTimeoutScheduler.shutdownNow();
	}

	/**
	 * Get a transaction from the manager which can be used to manage the state
	 * of a single transaction
	 *
	 * @return the new transaction instance used to manage the state of a single transaction
	 */
	@Override
	public DefaultTransaction getTransaction() {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		return create(UUID.randomUUID());
	}

	/**
	 * Create a transaction with the passed id
	 *
	 * @param theUUID the id of the transaction
	 *
	 * @return the transaction
	 */
	@Override
	public DefaultTransaction create(final UUID theUUID) {

		// This predicate is how the transaction reports back to the manager: it drops the cache
		// entry and always returns true.
		final DefaultTransaction aTx = new DefaultTransaction(new Predicate<Transaction>() {
			public boolean apply(final Transaction theTx) {
                closeTransaction(theTx);
				return true;
			}
		}, mTxLog, mStatusFactory.create(theUUID));

		// The key is the id the status factory assigned, which is theUUID for the default factory.
		// An existing entry with an equal id is replaced.
		mTxCache.put(aTx.getId(), aTx);
		
		if (mTimeout.isPresent()) {
			Pair<Long, TimeUnit> aTimeUnitPair = mTimeout.get();
			// The task keeps only the id, not the transaction. For example, with a timeout of 30
			// SECONDS, a transaction closed after 10 seconds is already gone from the cache when
			// the task runs at 30.
			mTimeoutScheduler.schedule(new TimeoutTx(aTx.getId()), aTimeUnitPair.first, aTimeUnitPair.second);
		}

		return aTx;
	}

	/**
	 * Task that is waiting for the tx to timeout and then will attempt to abort
	 * it.
	 */
	private final class TimeoutTx implements Runnable {

		private final UUID mId;

		private TimeoutTx(final UUID theId) {
			mId = theId;
		}

		@Override
		public void run() {
			// This is null once the transaction was closed and removed, or after the manager
			// invalidated the cache.
			final DefaultTransaction aTx = mTxCache.getIfPresent(mId);

			try {
				if (aTx != null) {
					aTx.close();
				}
			}
			catch (FatalException e) {
				LOGGER.error("Failed to close a transaction that timed out", e);
			}
			catch (IllegalTransactionStateException e) {
				LOGGER.error("Unexpected state error trying to rollback a transaction which has timed out", e);
			}
			finally {
				// This runs even when close threw, so a timed-out id is no longer found by
				// getTransaction(UUID).
				mTxCache.invalidate(mId);
                mTxCache.cleanUp();
			}
		}
	}

	/**
	 * Get a transaction for the given id
	 *
	 * @param theId the id of the transaction
	 *
	 * @return the transaction
	 */
	@Override
	public DefaultTransaction getTransaction(final UUID theId) throws UnknownTransactionException {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		final DefaultTransaction aTx = mTxCache.getIfPresent(theId);

		if (aTx == null) {
			// getIfPresent gives null both for ids never created and for transactions already
			// closed or timed out.
			throw new UnknownTransactionException(theId + " is an unknown tx id");
		}

		return aTx;
	}

    /**
     * Called from the predicate handed to each transaction. Collection.remove removes a single
     * matching value, and a transaction not in the cache leaves the cache unchanged.
     */
    protected void closeTransaction(Transaction theDefaultTransaction) {
        // the cache is keyed by id, so remove the entry by its value
        mTxCache.asMap().values().remove(theDefaultTransaction);
        mTxCache.cleanUp();
    }
}
