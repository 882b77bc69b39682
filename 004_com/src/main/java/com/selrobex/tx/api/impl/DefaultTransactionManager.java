/*
 * Tracks every transaction it hands out in an in-memory cache keyed by transaction id, so any
 * thread can look one up by id. create builds a DefaultTransaction from the shared log and a
 * status made by the factory, caches it and, when a timeout is set, schedules a TimeoutTx on a
 * single daemon thread. A transaction leaves the cache through the closeTransaction callback it is
 * given, or when its timeout task runs. close closes every cached transaction, then the log, then
 * stops the scheduler.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.common.base.Pair;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultTransactionManager implements TransactionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(com.selrobex.tx.api.impl.DefaultTransactionManager.class);

    /**
     * No size or expiry limit is configured, so entries stay until they are invalidated; the
     * concurrency level is sized to the processor count.
     */
    private final Cache<UUID, DefaultTransaction> mTxCache = CacheBuilder.newBuilder()
            .concurrencyLevel(Runtime.getRuntime().availableProcessors())
            .build();

    private final TxLog mTxLog;

    private final TransactionStatusFactory mStatusFactory;

    /**
     * Once set by close, both getTransaction methods fail with IllegalStateException, and a second
     * call to close returns at once.
     */
    private boolean mClosed = false;

    /**
     * One daemon thread runs all timeout tasks, so it never keeps the JVM alive, and a slow close
     * on it delays the timeouts queued after it.
     */
    private final ScheduledExecutorService mTimeoutScheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("TxTimeouts-%d").build());

    /**
     * Empty means no timeout; it is read only when a transaction is created, so a change affects
     * later transactions only.
     */
    private Optional<Pair<Long, TimeUnit>> mTimeout = Optional.empty();

    public DefaultTransactionManager(TxLog theLog) {
        this(theLog, DefaultTransactionStatus.FACTORY);
    }

    public DefaultTransactionManager(TxLog theLog, TransactionStatusFactory theStatusFactory) {
        mTxLog = theLog;
        mStatusFactory = theStatusFactory;
    }

    @Override
    public void setTransactionTimeout(long theTimeout, TimeUnit theTimeUnit) {
        Preconditions.checkArgument(theTimeout >= 0, "Negative timeout values are not legal");
        Preconditions.checkNotNull(theTimeUnit, "TimeUnit cannot be null");

        // Zero disables timeouts; for example (30, SECONDS) makes every later create schedule that
        // transaction's close 30 seconds out.
        if (theTimeout == 0) {
            mTimeout = Optional.empty();
            return;
        }

        mTimeout = Optional.of(Pair.create(theTimeout, theTimeUnit));
    }

    @Override
    public void close() {
        if (mClosed) {
            return;
        }

        mClosed = true;

        // Guava's map view is weakly consistent, so removals made by close callbacks during this
        // loop do not break the iteration; each failure is logged and the loop goes on to the next
        // transaction.
        for (DefaultTransaction aTx : mTxCache.asMap().values()) {
            try {
                aTx.close();
            } catch (IllegalTransactionStateException e) {
                LOGGER.error("There was an unexpected state exception that occurred during transaction rollback", e);
            } catch (FatalException e) {
                LOGGER.warn("There was an error rolling back a pending transaction when the manager is closed.  This transaction may require recovery on start-up", e);
            }
        }

        // Clears whatever the callbacks did not remove, and cleanUp runs the cache's pending
        // maintenance at once.
        mTxCache.invalidateAll();
        mTxCache.cleanUp();

        try {
            mTxLog.close();
        } catch (IOException e) {
            LOGGER.error("There was an error while closing the transaction log", e);
        }

        // Cancels timeout tasks still pending; their transactions were closed in the loop above.
        mTimeoutScheduler.shutdownNow();
    }

    @Override
    public DefaultTransaction getTransaction() {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        return create(UUID.randomUUID());
    }

    @Override
    public DefaultTransaction create(UUID theUUID) {
        DefaultTransaction aTx = new DefaultTransaction(this::closeTransaction, mTxLog, mStatusFactory.create(theUUID));

        // Keyed by the transaction's own id; an existing entry with the same id is replaced.
        mTxCache.put(aTx.getId(), aTx);

        if (mTimeout.isPresent()) {
            Pair<Long, TimeUnit> aTimeUnitPair = mTimeout.get();

            mTimeoutScheduler.schedule(new TimeoutTx(aTx.getId()), aTimeUnitPair.first, aTimeUnitPair.second);
        }

        return aTx;
    }

    @Override
    public DefaultTransaction getTransaction(UUID theId) throws UnknownTransactionException {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        DefaultTransaction aTx = mTxCache.getIfPresent(theId);

        if (aTx == null) {
            throw new UnknownTransactionException(theId+" is an unknown tx id");
        }

        return aTx;
    }

    private final class TimeoutTx implements Runnable {
        private final UUID mId;

        private TimeoutTx(UUID theId) {
            mId = theId;
        }

        @Override
        public void run() {
            // A transaction already closed through its callback is no longer cached, so the lookup
            // returns null and nothing is closed twice.
            DefaultTransaction aTx = mTxCache.getIfPresent(mId);

            try {
                if (aTx != null) {
                    aTx.close();
                }
            } catch (FatalException e) {
                LOGGER.error("Failed to close a transaction that timed out", e);
            } catch (IllegalTransactionStateException e) {
                LOGGER.error("Unexpected state error trying to rollback a transaction which has timed out", e);
            }
            finally {
                // Runs even when close throws, so a timed-out transaction is always dropped from
                // the cache.
                mTxCache.invalidate(mId);
                mTxCache.cleanUp();
            }
        }
    }

    /**
     * Given to each transaction as its callback; once its entry is removed, getTransaction(UUID)
     * for that id throws UnknownTransactionException.
     */
    protected void closeTransaction(Transaction theDefaultTransaction) {
        mTxCache.invalidate(theDefaultTransaction.getId());
        mTxCache.cleanUp();
    }
}
