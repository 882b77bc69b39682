package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Atomics;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the ongoing transactions/write operations of a node so that they can be cancelled or awaited,
 * e.g. when the node leaves the cluster or is terminated.
 */
public final class MultiNodeTxManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiNodeTxManager.class);

    /**
     * A transaction whose last recorded state equals this one is rolled back when it is removed.
     */
    private final static EnhancedTxState AWAIT = EnhancedTxState.of(EnhancedTxState.OtherStates.CallAwait);

    /**
     * Internal data structure to track auxiliary state about a transaction
     */
    private static final class TxState {

        /**
         * Stays null until update is called for this transaction.
         */
        private EnhancedTxState mState = null;
        private final DatabaseConnection mDatabaseConnection;

        TxState(final DatabaseConnection theDatabaseConnection) {
            mDatabaseConnection = theDatabaseConnection;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("TxId", mDatabaseConnection.getTxId()).toString();
        }
    }

    private final Kernel mKernel;

    /**
     * Map containing the ongoing transactions
     */
    private final Map<UUID, TxState> mOpenTxs = Maps.newConcurrentMap();

    /**
     * Block that is responsible for cancelling a transaction
     */
    private final Consumer<TxState> mCanceller;

    /**
     * Lock guarding modifications of the tx map
     */
    private final Lock mLock = new ReentrantLock();

    public MultiNodeTxManager(final Kernel theKernel) {

        mKernel = theKernel;

        // Rollback runs as a super user whatever subject the calling thread has, and the thread's
        // previous subject is bound again afterwards.
        mCanceller = theTxState -> {

            final Subject aSubject = ThreadContext.getSubject();
            ThreadContext.bind(ShiroUtils.createSuperUser(mKernel.getSecurityManager()));

            try {
                final UUID aTxId = theTxState.mDatabaseConnection.getTxId();
                theTxState.mDatabaseConnection.rollback();
                LOGGER.trace("successfully rolled back {}", aTxId);
            } finally {
                // The connection is closed even when rollback throws.
                theTxState.mDatabaseConnection.close();
                if (aSubject == null)
                    ThreadContext.unbindSubject();
                else
                    ThreadContext.bind(aSubject);
            }
        };
    }

    /**
     * Add a connection for a transaction
     * @param theTxId the UUID of the {@link DatabaseConnection}
     * @param theDatabaseConnection the connection to record
     */
    public void put(final UUID theTxId, final DatabaseConnection theDatabaseConnection) {

        LOGGER.trace("{} adding connection for tx {}", mKernel.getId(), theTxId);

        // The map is concurrent, but the lock keeps put, remove, update and cancelAll from
        // interleaving; await reads the size without it.
        mLock.lock();
        try {
            mOpenTxs.put(theTxId, new TxState(theDatabaseConnection));
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Remove a connection
     * @param theTxId the UUID of the {@link DatabaseConnection}
     */
    public void remove(final String theTxId) {

        LOGGER.trace("{} removing tx {}", mKernel.getId(), theTxId);

        // A malformed id fails here with IllegalArgumentException, before the lock is taken.
        final UUID aTxId = UUID.fromString(theTxId);
        mLock.lock();
        try {
            // Only a transaction in the await state is rolled back; in any other state it is just
            // dropped. cancel takes mLock again, which works because the lock is reentrant.
            if (mOpenTxs.containsKey(aTxId) && AWAIT.equals(mOpenTxs.get(aTxId).mState))
                cancel(aTxId);
        } finally {
            // The entry is removed even when the rollback throws.
            mOpenTxs.remove(aTxId);
            mLock.unlock();
        }
    }

    /**
     * Remove a connection quietly, means that it won't cause any call to {@link DatabaseConnection#rollback()}
     * @param theTxId the UUID of the {@link DatabaseConnection}
     */
    public void removeQuietly(final UUID theTxId) {
        mLock.lock();
        try {
            // A null id is ignored and nothing is rolled back.
            if (theTxId != null)
                mOpenTxs.remove(theTxId);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Cancel all ongoing transaction. This can happen when the node is about to join/leave a cluster and we don't
     * want to leave write transactions which are in an unknown state
     */
    public void cancelAll() {

        LOGGER.trace("{} cancelling all tx", mKernel.getId());

        mLock.lock();
        try {
            final AtomicReference<Throwable> aThrowable = Atomics.newReference();
            // Every transaction is attempted even if an earlier one fails; the first failure is
            // kept and later ones are added to it as suppressed.
            mOpenTxs.values().forEach(theTxState -> {
                try {
                    mCanceller.accept(theTxState);
                } catch (Throwable t) {
                    if (aThrowable.get() == null)
                        aThrowable.set(t);
                    else
                        aThrowable.get().addSuppressed(t);
                }
            });
            // The map is emptied before any collected failure is rethrown, so failed transactions
            // are no longer tracked.
            mOpenTxs.clear();
            if (aThrowable.get() != null)
                Throwables.propagate(aThrowable.get());

        } finally {
            mLock.unlock();
        }
    }

    /**
     * Update the state of a connection
     * @param theTxId the UUID of the {@link DatabaseConnection}
     * @param theState the {@link EnhancedTxState} to set
     */
    public void update(final String theTxId, final EnhancedTxState theState) {
        LOGGER.trace("{} attempting update tx [{}={}]", mKernel.getId(), theTxId, theState);
        final UUID aTxId = UUID.fromString(theTxId);
        mLock.lock();
        try {
            // Updates for ids that were never put are ignored; no entry is created.
            if (mOpenTxs.containsKey(aTxId)) {
                LOGGER.trace("{} updating tx [{}={}]", mKernel.getId(), theTxId, theState);
                mOpenTxs.get(aTxId).mState = theState;
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("ongoing", mOpenTxs).toString();
    }

    /**
     * Wait all ongoing transactions to finish. Will wait up to 5 minutes then it will throw an exception.
     */
    public void await() {
        final Stopwatch aStopwatch = Stopwatch.createStarted();
        // Polls every 500 ms for up to 5 minutes, about 600 checks. Nothing is cancelled here;
        // entries must be removed elsewhere. Sleeping is uninterruptible, so an interrupt only
        // takes effect after the wait.
        while(aStopwatch.elapsed(TimeUnit.MILLISECONDS) < TimeUnit.MINUTES.toMillis(5) && mOpenTxs.size() > 0)
            Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
        // Checked again after the loop, so a map that emptied during the last sleep still passes.
        if (mOpenTxs.size() > 0)
            throw new DrasatorException("not all transactions were cancelled!");
    }

    /**
     * Cancel one transaction
     * @param theTxId the UUID of the {@link DatabaseConnection}
     */
    private void cancel(final UUID theTxId) {

        LOGGER.trace("{} cancelling tx {}", mKernel.getId(), theTxId);

        mLock.lock();
        try {
            final TxState aTxState = mOpenTxs.get(theTxId);
            // An id with no entry is a no-op.
            if (aTxState != null)
                mCanceller.accept(aTxState);

        } finally {
            mLock.unlock();
        }
    }

    private static DatabaseConnection unwrap(DatabaseConnection theConnection) {

        DatabaseConnection c = theConnection;
        final String aKernelConn = "KernelDbConnection";
        final Function<DatabaseConnection, Boolean> aIsKernelConn = conn -> conn.getClass().getSimpleName().equals(aKernelConn);

        while(c instanceof DelegatingDatabaseConnection) {
            if (aIsKernelConn.apply(c))
                break;
            c = ((DelegatingDatabaseConnection)c).delegate();
        }

        if (aIsKernelConn.apply(c)) {
            final DelegatingDatabaseConnection aConn = (DelegatingDatabaseConnection) c;
            return aConn.delegate();
        }

        return c;
    }
}
