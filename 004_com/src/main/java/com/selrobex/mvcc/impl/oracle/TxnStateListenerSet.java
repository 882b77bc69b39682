/*
 * Holds listeners for individual transactions, keyed by each transaction's begin timestamp, and
 * notifies them of commit, rollback, upgrade and minimum-active-transaction events through an
 * executor. attachListener files a listener under its timestamp. onCommit and onAbort take the
 * whole entry out of the map and hand its listeners to a task, which calls the matching hook and
 * then minimumActiveTransactionExceeded when the finished id is below the oracle's minimum active
 * transaction. With startThreads, a scheduled pool also runs checkMat every minute to flush
 * entries older than that minimum; otherwise each task runs on the calling thread. dispose shuts
 * the executor down.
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

/**
 * <p>Utility class to hold and manage callbacks for declared interest on specific transactions.</p>
 *
 */
class TxnStateListenerSet {
    /**
     * Begin timestamp to the listeners registered for it; each value is a concurrent queue, so a
     * task can iterate it while other threads add or remove listeners.
     */
    private final Map<Long, Collection<TransactionStateListener>> listenerMap;
    /**
     * Either the scheduled pool of eight daemon threads or the on-thread executor, chosen once by
     * startThreads.
     */
    private final ExecutorService mExecutorService;
    private final TransactionOracle mTxnOracle;
    private final AtomicBoolean disposed;

    TxnStateListenerSet(TransactionOracle theTxnOracle, boolean startThreads) {
        listenerMap = new ConcurrentHashMap<>();
        disposed = new AtomicBoolean(false);
        mTxnOracle = theTxnOracle;
        if (startThreads) {
            ThreadFactory threadFactory = new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat("TransactionOracle-%d")
                    .setUncaughtExceptionHandler((t, e) -> SimpleMultiLock.LOGGER.error("Unexpected error in Oracle background thread: ", e)).build();
            ScheduledExecutorService ses = Executors.newScheduledThreadPool(8, threadFactory);
            // Fixed delay: each sweep starts one minute after the previous one ends, and the first
            // runs one minute after construction.
            ses.scheduleWithFixedDelay(this::checkMat,
                    1, 1, TimeUnit.MINUTES);
            mExecutorService = ses;
        }
        else {
            // submit here runs the task before returning, so listeners are notified inside
            // onCommit, onAbort or onUpgrade itself.
            mExecutorService = new OnThreadExecutorService();
        }
    }

    void attachListener(TransactionStateListener listener) {
        assert !disposed.get();
        // The lookup, the creation of a missing queue and the add run atomically in compute, so
        // no listener is added to a queue the map no longer holds.
        listenerMap.compute(listener.getAssociatedTransaction().beginTimestamp(), (ts, listeners) -> {
            Collection<TransactionStateListener> target = listeners != null ? listeners : new ConcurrentLinkedQueue<>();
            target.add(listener);
            return target;
        });
    }

    void onCommit(long theCommittedTxnId) {
        assert !disposed.get();
        // Removing the entry gives its queue to a single caller; a listener attached later under
        // the same timestamp starts a new queue.
        Collection<TransactionStateListener> listeners = listenerMap.remove(theCommittedTxnId);
        if (listeners != null) {
            if (listeners.size() > 0) {
                listenerMap.remove(theCommittedTxnId);
                Callable<Void> r = () -> {
                    Txn mat;
                    try {
                        // Read once per task, so every listener in the batch is compared against
                        // the same minimum; on failure mat is null and listeners still get
                        // onCommit but no exceeded call.
                        mat = mTxnOracle.minimumActiveTransaction();
                    }
                    catch (IOException | RuntimeException e) {
                        SimpleMultiLock.LOGGER.warn("Unable to read minimum active transaction after commit:", e);
                        mat = null;
                    }
                    for (TransactionStateListener listener : listeners) {
                        try {
                            listener.onCommit();
                            // Example: committed id 40 and minimum begin timestamp 55 gives 40 <
                            // 55, so the listener also hears minimumActiveTransactionExceeded;
                            // with a minimum of 40 it does not.
                            if (mat != null && theCommittedTxnId < mat.beginTimestamp()) {
                                listener.minimumActiveTransactionExceeded();
                            }
                        }
                        catch (IOException | RuntimeException ioe) {
                            // The error is logged and the loop continues, so one failing listener
                            // does not keep the rest from being called.
                            SimpleMultiLock.LOGGER.warn("Error encountered performing post-commit hook:", ioe);
                        }
                    }
                    return null;
                };
                mExecutorService.submit(r);
            }
        }
    }

    void onUpgrade(long theTxnId) {
        assert !disposed.get();
        // get, not remove: the transaction is still running, so its listeners must stay for the
        // later commit or rollback.
        Collection<TransactionStateListener> listeners = listenerMap.get(theTxnId);
        if (listeners != null && !listeners.isEmpty()) {
            Callable<Void> r = () -> {
                for (TransactionStateListener listener : listeners) {
                    try {
                        listener.onUpgradeToWritable();
                    }
                    catch (IOException ioe) {
                        SimpleMultiLock.LOGGER.warn("Error encountered performing post-upgrade hook: ", ioe);
                    }
                }
                return null;
            };
            mExecutorService.submit(r);
        }
    }

    void onAbort(long rolledbackTxnId) {
        assert !disposed.get();
        Collection<TransactionStateListener> listeners = listenerMap.remove(rolledbackTxnId);
        if (listeners != null) {
            if (listeners.size() > 0) {
                mExecutorService.submit(() -> {

                    Txn mat = mTxnOracle.minimumActiveTransaction();
                    for (TransactionStateListener listener : listeners) {
                        try {
                            listener.onRollback();
                            // Same test as on commit: the rolled-back id lying below the current
                            // minimum's begin timestamp also triggers the exceeded hook.
                            if (rolledbackTxnId < mat.beginTimestamp()) {
                                listener.minimumActiveTransactionExceeded();
                            }
                        }
                        catch (IOException ioe) {
                            SimpleMultiLock.LOGGER.warn("Error encountered performing post-rollback hook:", ioe);
                        }
                    }
                    return null;
                });
            }
        }
    }

    void detachListener(TransactionStateListener theListener) {
        // A missing timestamp falls through to an empty list, so the remove does nothing; removing
        // the last listener leaves an empty queue under that key.
        listenerMap.getOrDefault(theListener.getAssociatedTransaction().beginTimestamp(), Collections.emptyList())
                .remove(theListener);
    }

    /**
     * Entries whose timestamp is below the new minimum's begin timestamp go to submitMatCleaning;
     * ConcurrentHashMap.forEach allows those removals during the traversal.
     */
    private void checkMat() {
        try {
            Txn newMat = mTxnOracle.minimumActiveTransaction();
            listenerMap.forEach((theLong, theTransactionStateListeners) -> {
                if (theLong < newMat.beginTimestamp()) {
                    submitMatCleaning(theLong);
                }
            });
        }
        catch (IOException theE) {
            SimpleMultiLock.LOGGER.warn("Unable to perform MAT adjustment cleaning", theE);
        }

    }

    private void submitMatCleaning(Long toBeCleaned) {
        // Removing again means only one of a sweep, a commit or an abort gets this queue, so the
        // listeners are cleaned once.
        Collection<TransactionStateListener> listeners = listenerMap.remove(toBeCleaned);
        if (listeners != null) {
            if (listeners.size() > 0) {
                mExecutorService.submit(() -> {
                    for (TransactionStateListener listener : listeners) {
                        try {
                            listener.minimumActiveTransactionExceeded();
                        }
                        catch (IOException ioe) {
                            SimpleMultiLock.LOGGER.warn("Error encountered during MAT cleanup hook: ", ioe);
                        }
                    }
                    return null;
                });
            }
        }
    }

    public void dispose() {
        // Only the first call shuts the executor down; later calls return at once.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        mExecutorService.shutdownNow();
    }

    /**
     * Runs each command synchronously in execute; shutdown only records a flag and never blocks
     * anything.
     */
    private static class OnThreadExecutorService
            extends AbstractExecutorService implements ExecutorService {

        private final AtomicBoolean shutdown = new AtomicBoolean(false);
        @Override
        public void shutdown() {
            shutdown.set(true);
        }

        @Override
        @Nonnull
        public List<Runnable> shutdownNow() {
            // Nothing is ever queued here, so there are never pending tasks to return.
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
            // No task outlives its execute call, so termination is always already reached.
            return true;
        }

        @Override
        public void execute(@Nonnull Runnable command) {
            command.run();
        }
    }

}
