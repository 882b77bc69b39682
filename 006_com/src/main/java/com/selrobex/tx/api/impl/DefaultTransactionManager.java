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
import com.google.common.base.Preconditions;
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

/**
 * 
 * A simple implementation of a TransactionManager.
 * 
 */
public final class DefaultTransactionManager
	implements TransactionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransactionManager.class);
	/**
	 * A cache of transactions that are currently active for this TM
	 */
	private final Cache<UUID, DefaultTransaction> mTxCache;

	/**
	 * The transaction log
	 */
	private final TxLog mTxLog;

	/**
	 * The tx status factory
	 */
	private final TransactionStatusFactory mStatusFactory;

	/**
	 * Is this TM closed
	 */
	private boolean mClosed = false;

	/**
	 * The thread pool responsible for monitoring TX timeouts
	 */
	private final ScheduledExecutorService mTimeoutScheduler = new ScheduledThreadPoolExecutor(1,
	                                                                                          new ThreadFactoryBuilder().setDaemon(true)
	                                                                                                                    .setNameFormat("TxTimeouts")
	                                                                                                                    .build());

	/**
	 * The amount of time after its creation for a transaction to be considered expired
	 */
	private Optional<Pair<Long, TimeUnit>> mTimeout = Optional.absent();

	/**
	 * Create a new transaction manager
	 * 
	 * @param theLog
	 *            the transaction log
	 */
	public DefaultTransactionManager(final TxLog theLog) {
		this(theLog, DefaultTransactionStatus.FACTORY);
	}

	/**
	 * Create a new transaction manager with the specified details
	 * 
	 * @param theLog
	 *            the transaction log
	 * @param theStatusFactory
	 *            the factory to create tx status objects
	 */
	public DefaultTransactionManager(final TxLog theLog, final TransactionStatusFactory theStatusFactory) {
		mTxLog = theLog;
		mStatusFactory = theStatusFactory;

		// No size or time eviction. Entries leave only through the transaction's close callback, a
		// timeout task or close().
		mTxCache = CacheBuilder.newBuilder()
		                       .concurrencyLevel(Runtime.getRuntime().availableProcessors())
		                       .build();
	}

	/**
	 * Set the amount of time that must pass where a transaction must be used before the
	 * system considers it finished and cleans up all resources and performs and necessary
	 * roll-backs.
	 * 
	 * @param theTimeout
	 *            the timeout, use 0 to disable timeouts
	 * @param theTimeUnit
	 *            the units for the timeout
	 */
	public void setTransactionTimeout(final long theTimeout, final TimeUnit theTimeUnit) {
		// Zero disables timeouts. The setting applies only to transactions created after this
		// call, since scheduling happens in create.
		Preconditions.checkArgument(theTimeout >= 0, "Negative timeout values are not legal");
		Preconditions.checkNotNull(theTimeUnit, "TimeUnit cannot be null");

		if (theTimeout == 0) {
			mTimeout = Optional.absent();
		}
		else {
			mTimeout = Optional.of(Pair.create(theTimeout, theTimeUnit));
		}
	}

	@Override
	public void close() {
		// Calling close() a second time does nothing.
		if (mClosed) {
			return;
		}

		mClosed = true;

		// Active transactions are rolled back and Inactive ones closed. Entries in other states
		// are still dropped by invalidateAll below.
		for (final DefaultTransaction aTx : mTxCache.asMap().values()) {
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

		mTxCache.invalidateAll();
		mTxCache.cleanUp();

		try {
			mTxLog.close();
		}
		catch (IOException e) {
			LOGGER.error("There was an error while closing the transaction log", e);
		}

		// Pending timeout tasks are discarded. Every cached transaction has already been handled
		// above.
		mTimeoutScheduler.shutdownNow();
	}

	@Override
	public DefaultTransaction getTransaction() {
		Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

		return create(UUID.randomUUID());
	}

	@Override
	public DefaultTransaction create(final UUID theUUID) {
		// Lets the transaction remove itself from the cache when it closes.
		DefaultTransaction aTx = new DefaultTransaction(new Predicate<Transaction>() {
			@Override
			public boolean apply(final Transaction theTx) {
				closeTransaction(theTx);

				return true;
			}
		}, mTxLog, mStatusFactory.create(theUUID));

		// Cached before the timeout is scheduled, so the task can find it by id.
		mTxCache.put(aTx.getId(), aTx);

		if (mTimeout.isPresent()) {
			Pair<Long, TimeUnit> aTimeUnitPair = mTimeout.get();

			// Fires a fixed time after creation, whether or not the transaction is in use. For
			// example, a timeout of 30 SECONDS runs the task 30 s after create.
			mTimeoutScheduler.schedule(new TimeoutTx(aTx.getId()),
			                           aTimeUnitPair.first,
			                           aTimeUnitPair.second);
		}

		return aTx;
	}

	@Override
	public DefaultTransaction getTransaction(final UUID theId) throws UnknownTransactionException {
		Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

		// Ids of closed or timed-out transactions are no longer cached and give
		// UnknownTransactionException.
		DefaultTransaction aTx = mTxCache.getIfPresent(theId);

		if (aTx == null) {
			throw new UnknownTransactionException(theId + " is an unknown tx id");
		}

		return aTx;
	}

	/**
	 * Remove the transaction from the cache.  This is called by the transaction after it is
	 * closed.  This should only be called by the transaction.  Dude.  You don't want to be messing
	 * around in here.
	 *
	 * @param theDefaultTransaction the tx
	 */
	protected void closeTransaction(final Transaction theDefaultTransaction) {
	  mTxCache.invalidate(theDefaultTransaction.getId());
	  // Forces pending cache maintenance so the entry is released now.
	  mTxCache.cleanUp();
	}

	/**
	 * The timeout monitor
	 */
	private final class TimeoutTx
		implements Runnable {

		private final UUID mId;

		private TimeoutTx(final UUID theId) {
			super();
			mId = theId;
		}

		@Override
		public void run() {
			// Null if the transaction has already closed. Only Active or Inactive transactions are
			// changed by close(), but the entry is always removed in the finally block, so
			// getTransaction no longer finds it.
			DefaultTransaction aTx = mTxCache.getIfPresent(mId);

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
				mTxCache.invalidate(mId);
				mTxCache.cleanUp();
			}
		}
	}
}
