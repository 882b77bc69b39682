/*
 * Binds at most one DefaultTransaction to each thread through a ThreadLocal, creating one on
 * demand in getTransaction and refusing a second in create; suspend and resume move a transaction
 * off one thread and onto another. A transaction may be closed on a thread other than its owner,
 * such as the timeout thread, so its close callback either clears the current thread's binding or
 * records the transaction in mClosedElsewhere, and boundTx drops that stale binding on the owner's
 * next call. close closes only the calling thread's transaction, then the log and the scheduler.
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
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction manager that associates a single transaction with a thread.
 */
public final class PerThreadTransactionManager implements TransactionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(com.selrobex.tx.api.impl.PerThreadTransactionManager.class);

    private final ThreadLocal<DefaultTransaction> mLocalTx = new ThreadLocal<>();

    /**
     * Transactions closed on a thread that did not hold them, waiting for their owning thread to
     * unbind them. Weak keys let an entry vanish once nothing else references the transaction, and
     * the synchronized wrapper is needed because the callback and boundTx run on different
     * threads.
     */
    private final Set<DefaultTransaction> mClosedElsewhere = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<DefaultTransaction, Boolean>()));

    private final TxLog mLog;

    private final TransactionStatusFactory mStatusFactory;

    /**
     * Once set by close, create, both getTransaction methods, resume and suspend fail with
     * IllegalStateException.
     */
    private boolean mClosed = false;

    private final ScheduledExecutorService mTimeoutScheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("TxTimeouts-%d").build());

    /**
     * Read only in create, so a change applies to transactions created afterwards.
     */
    private Optional<Pair<Long, TimeUnit>> mTimeout = Optional.empty();

    /**
     * Create a new transaction manager using the given log
     *
     * @param theLog the log to use
     */
    public PerThreadTransactionManager(TxLog theLog) {
        this(theLog, DefaultTransactionStatus.FACTORY);
    }

    public PerThreadTransactionManager(TxLog theLog, TransactionStatusFactory theStatusFactory) {
        mLog = theLog;
        mStatusFactory = theStatusFactory;
    }

    /**
     * Get the log
     *
     * @return the log
     */
    public TxLog getLog() {
        return mLog;
    }

    @Override
    public void setTransactionTimeout(long theTimeout, TimeUnit theTimeUnit) {
        Preconditions.checkArgument(theTimeout >= 0, "Negative timeout values are not legal");
        Preconditions.checkNotNull(theTimeUnit, "TimeUnit cannot be null");

        // Zero turns timeouts off; for example (0, SECONDS) clears an earlier (5, SECONDS).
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

        // Only the calling thread's binding is visible here; transactions bound to other threads
        // are not closed by this method.
        if (mLocalTx.get() != null) {
            try {
                mLocalTx.get().close();
            } catch (IllegalTransactionStateException e) {
                LOGGER.error("There was an unexpected state exception that occurred during transaction rollback", e);
            } catch (FatalException e) {
                LOGGER.warn("There was an error rolling back a pending transaction when the manager is closed.  This transaction may require recovery on start-up", e);
            }
        }

        try {
            mLog.close();
        } catch (IOException e) {
            LOGGER.error("There was an error while closing the transaction log", e);
        }

        mTimeoutScheduler.shutdownNow();
    }

    @Override
    public DefaultTransaction create(UUID theUUID) {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");
        // Going through boundTx means a transaction already closed on another thread counts as
        // absent, so a new one can be created.
        DefaultTransaction aTx = boundTx();
        Preconditions.checkState(aTx == null, "Cannot create a new transaction, one for this thread (%s) already exists", aTx != null ? aTx.getId() : "");
        // This callback runs on whichever thread closes the transaction, so it clears only that
        // thread's binding. Otherwise it records the transaction so that the thread holding it drops
        // the binding on its next use.
        aTx = new DefaultTransaction(theTx -> {
            if (mLocalTx.get() == theTx) {
                mLocalTx.remove();
            }
            else {
                mClosedElsewhere.add(theTx);
            }
        }, mLog, mStatusFactory.create(theUUID));

        // The binding is set before the timeout is scheduled; the task holds the transaction
        // object itself rather than its id.
        mLocalTx.set(aTx);

        if (mTimeout.isPresent()) {
            Pair<Long, TimeUnit> aTimeUnitPair = mTimeout.get();

            mTimeoutScheduler.schedule(new TimeoutTx(aTx), aTimeUnitPair.first, aTimeUnitPair.second);
        }

        return aTx;
    }

    @Override
    public Transaction getTransaction() {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        DefaultTransaction aTx = boundTx();

        // With no live binding, a fresh transaction with a random UUID is created and bound to
        // this thread.
        if (aTx == null) {
            aTx = create(UUID.randomUUID());
        }

        return aTx;
    }

    @Override
    public Transaction getTransaction(UUID theId) throws UnknownTransactionException {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        // Only the calling thread's transaction can be found; the id of a transaction bound to
        // another thread throws UnknownTransactionException.
        if (mLocalTx.get() != null && mLocalTx.get().getId().equals(theId)) {
            return mLocalTx.get();
        }

        throw new UnknownTransactionException(theId + " is an unknown tx id");
    }

    public Transaction resume(Transaction theTx) {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");
        // Resuming the transaction that is already bound is allowed and changes nothing.
        if (mLocalTx.get() != null && mLocalTx.get() != theTx) {
            throw new IllegalStateException("Cannot resume transaction for thread, already associated with a transaction.");
        }
        if (!(theTx instanceof DefaultTransaction)) {
            throw new IllegalArgumentException("Cannot manage non-default transactions");
        }
        // Any other thread's binding is left in place; to move a transaction, suspend it on the
        // old thread, then resume it here.
        mLocalTx.set((DefaultTransaction) theTx);

        return theTx;
    }

    public Transaction suspend() {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        // Returns null when nothing is bound; the returned transaction is not closed and can be
        // resumed on any thread.
        DefaultTransaction aTx = mLocalTx.get();

        if (aTx != null) {
            mLocalTx.remove();
        }

        return aTx;
    }

    /**
     * Example: thread A creates T, then the timeout thread closes T, and the callback there finds
     * no binding equal to T, so it adds T to mClosedElsewhere. A's next create or getTransaction
     * reaches here, removes T from the set, clears A's binding and returns null.
     */
    private DefaultTransaction boundTx() {
        DefaultTransaction aTx = mLocalTx.get();
        if (aTx != null && mClosedElsewhere.remove(aTx)) {
            mLocalTx.remove();
            return null;
        }
        return aTx;
    }

    private static final class TimeoutTx implements Runnable {
        private final DefaultTransaction mTx;

        private TimeoutTx(DefaultTransaction theTx) {
            mTx = theTx;
        }

        @Override
        public void run() {
            try {
                // Runs on the scheduler thread, which this class never binds, so the close
                // callback records the transaction in mClosedElsewhere.
                mTx.close();
            } catch (FatalException e) {
                LOGGER.error("Failed to close a transaction that timed out", e);
            } catch (IllegalTransactionStateException e) {
                LOGGER.error("Unexpected state error trying to rollback a transaction which has timed out", e);
            }
        }
    }
}
