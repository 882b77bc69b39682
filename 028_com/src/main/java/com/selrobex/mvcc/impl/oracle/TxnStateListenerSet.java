/*
 * Tracks, per transaction begin timestamp, the listeners waiting on that transaction, and hands
 * them commit, upgrade, rollback and minimum-active-transaction (MAT) callbacks as the oracle
 * reports them. Listeners sit in a concurrent map keyed by begin timestamp. Commit, abort and the
 * MAT sweep each take a whole queue out with remove before dispatching it, so only one of them
 * delivers a given queue. Callbacks run on a pool of eight daemon threads that also runs the sweep
 * every minute. When built without threads, callbacks run on the caller's thread instead. dispose
 * stops the pool and sweeps once more.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.util.concurrent.locks.SimpleMultiLock;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

class TxnStateListenerSet {
    /**
     * A queue for a timestamp is created on first attach and leaves the map when commit, abort or
     * the sweep removes it; detach can leave an empty queue behind.
     */
    private final Map<Long, Collection<TransactionStateListener>> listenerMap;
    private final ExecutorService mExecutorService;
    private final TransactionOracle mTxnOracle;
    private final AtomicBoolean disposed;

    /**
     * With startThreads false, every submit runs its task synchronously in the caller through
     * OnThreadExecutorService, so callbacks finish before onCommit, onUpgrade or onAbort returns,
     * and no periodic sweep is scheduled.
     */
    TxnStateListenerSet(TransactionOracle theTxnOracle, boolean startThreads) {
        listenerMap = new ConcurrentHashMap<>();
        disposed = new AtomicBoolean(false);

        mTxnOracle = theTxnOracle;
        if (startThreads) {
            ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("TransactionOracle-%d")
                .setUncaughtExceptionHandler((t, e) -> SimpleMultiLock.LOGGER.error("Unexpected error in Oracle background thread: ", e)).build();
            ScheduledExecutorService ses = Executors.newScheduledThreadPool(8, threadFactory);
            // The first sweep runs one minute after construction, and each later one runs a minute
            // after the previous one ends.
            ses.scheduleWithFixedDelay(this::checkMat, 1, 1, TimeUnit.MINUTES);
            mExecutorService = ses;
        } else {
            mExecutorService = new OnThreadExecutorService();
        }
    }

    void attachListener(TransactionStateListener listener) {
        assert !disposed.get();

        // The lookup, the creation of a missing queue and the add run atomically in compute, so no
        // listener is added to a queue that commit, abort or the sweep has already removed.
        listenerMap.compute(listener.getAssociatedTransaction().beginTimestamp(), (ts, listeners) -> {
            Collection<TransactionStateListener> target = listeners != null ? listeners : new ConcurrentLinkedQueue<>();
            target.add(listener);
            return target;
        });
    }

    void onCommit(long theCommittedTxnId) {
        assert !disposed.get();

        // Removing rather than reading hands the queue to this call alone, so a concurrent sweep
        // of the same timestamp finds nothing, and these listeners get onCommit rather than only
        // the MAT callback.
        Collection<TransactionStateListener> listeners = listenerMap.remove(theCommittedTxnId);
        if (listeners == null || listeners.size() <= 0) {
            return;
        }

        Callable<Void> r = () -> {
            Txn mat;
            try {
                // The MAT is read once, after the commit. For example, committing transaction 10
                // while the oldest active one begins at 12 gives 10 < 12, so each listener also
                // gets minimumActiveTransactionExceeded; if transaction 8 were still active it
                // would not get it here.
                mat = mTxnOracle.minimumActiveTransaction();
            } catch (IOException | RuntimeException e) {
                SimpleMultiLock.LOGGER.warn("Unable to read minimum active transaction after commit:", e);
                // A null MAT skips only the MAT callback; onCommit is still delivered.
                mat = null;
            }
            for (TransactionStateListener listener : listeners) {
                // Each listener has its own try, so one that fails does not skip the rest.
                try {
                    listener.onCommit();

                    if (mat != null && theCommittedTxnId < mat.beginTimestamp()) {
                        listener.minimumActiveTransactionExceeded();
                    }
                } catch (IOException | RuntimeException ioe) {
                    SimpleMultiLock.LOGGER.warn("Error encountered performing post-commit hook:", ioe);
                }
            }
            return null;
        };

        mExecutorService.submit(r);
    }

    void onUpgrade(long theTxnId) {
        assert !disposed.get();

        // The queue is only read, not removed, because an upgraded transaction is still active and
        // its listeners must stay for the later commit or rollback.
        Collection<TransactionStateListener> listeners = listenerMap.get(theTxnId);

        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        Callable<Void> r = () -> {
            for (TransactionStateListener listener : listeners) {
                try {
                    listener.onUpgradeToWritable();
                } catch (IOException | RuntimeException ioe) {
                    SimpleMultiLock.LOGGER.warn("Error encountered performing post-upgrade hook: ", ioe);
                }
            }
            return null;
        };

        mExecutorService.submit(r);
    }

    void onAbort(long rolledbackTxnId) {
        assert !disposed.get();

        // As in onCommit, the atomic remove gives this call sole ownership of the queue, and the
        // MAT comparison works the same way.
        Collection<TransactionStateListener> listeners = listenerMap.remove(rolledbackTxnId);
        if (listeners == null || listeners.size() <= 0) {
            return;
        }

        mExecutorService.submit((Callable<Void>) () -> {
            Txn mat;
            try {
                mat = mTxnOracle.minimumActiveTransaction();
            } catch (IOException | RuntimeException e) {
                SimpleMultiLock.LOGGER.warn("Unable to read minimum active transaction after rollback:", e);
                mat = null;
            }
            for (TransactionStateListener listener : listeners) {
                try {
                    listener.onRollback();

                    if (mat != null && rolledbackTxnId < mat.beginTimestamp()) {
                        listener.minimumActiveTransactionExceeded();
                    }
                } catch (IOException | RuntimeException ioe) {
                    SimpleMultiLock.LOGGER.warn("Error encountered performing post-rollback hook:", ioe);
                }
            }
            return null;
        });
    }

    void detachListener(TransactionStateListener theListener) {
        // getOrDefault with an empty list turns detaching from a timestamp with no queue into a
        // no-op.
        listenerMap.
            getOrDefault(theListener.getAssociatedTransaction().beginTimestamp(), Collections.emptyList()).
            remove(theListener);
    }

    /**
     * Sweeps for queues whose begin timestamp is below the current MAT. For example, with the MAT
     * at 20 and queues at 15 and 25, only 15 is cleaned. SimpleOracle reports begin timestamp -1
     * when nothing is active, so then no queue qualifies.
     */
    private void checkMat() {
        try {
            // Notify listeners of transactions that are now below the minimum active transaction
            Txn newMat = mTxnOracle.minimumActiveTransaction();

            // Removing entries during forEach is allowed on ConcurrentHashMap, whose iteration is
            // weakly consistent.
            listenerMap.forEach((theLong, theTransactionStateListeners) -> {
                if (theLong < newMat.beginTimestamp()) {
                    submitMatCleaning(theLong);
                }
            });
        } catch (IOException theE) {
            SimpleMultiLock.LOGGER.warn("Unable to perform MAT adjustment cleaning", theE);
        }
    }

    private void submitMatCleaning(Long toBeCleaned) {
        // The remove is repeated here because commit or abort may have taken the queue since
        // forEach saw it; a null result means that path delivers it instead.
        Collection<TransactionStateListener> listeners = listenerMap.remove(toBeCleaned);
        if (listeners != null && listeners.size() > 0) {
            mExecutorService.submit(() -> {
                for (TransactionStateListener listener : listeners) {
                    try {
                        listener.minimumActiveTransactionExceeded();
                    } catch (IOException ioe) {
                        SimpleMultiLock.LOGGER.warn("Error encountered during MAT cleanup hook: ", ioe);
                    }
                }
                return null;
            });
        }
    }

    public void dispose() {
        // compareAndSet lets only the first dispose call stop the executor and run the final
        // sweep.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        mExecutorService.shutdownNow();

        checkMat();
    }

    /**
     * Runs each task inline in execute. AbstractExecutorService's submit wraps the task in a
     * FutureTask and calls execute, so the task has finished before submit returns, and any
     * exception it throws is kept in the returned future. shutdown only sets the flag that
     * isShutdown and isTerminated report.
     */
    private static class OnThreadExecutorService extends AbstractExecutorService implements ExecutorService{

        private final AtomicBoolean shutdown;

        private OnThreadExecutorService(){
            shutdown = new AtomicBoolean(false);
        }

        @Override
        public void shutdown() {
            shutdown.set(true);
        }

        @Nonnull
        @Override
        public List<Runnable> shutdownNow() {
            // Nothing is ever queued, so there are never pending tasks to return.
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return shutdown.get();
        }

        @Override
        public boolean isTerminated() {
            return isShutdown();
        }

        @Override
        public boolean awaitTermination(long timeout, @Nonnull TimeUnit unit) {
            // With no queued work there is nothing to wait for.
            return true;
        }

        @Override
        public void execute(@Nonnull Runnable command) {
            command.run();
        }
    }
}
