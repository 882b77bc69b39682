/*
 * Groups transaction state listeners by the begin timestamp of their transaction and fires their
 * commit, rollback or upgrade hooks when those events are reported. Commit and rollback remove the
 * whole group and run its hooks as one task, after first calling minimumActiveTransaction on the
 * oracle. Upgrade runs the hooks but keeps the group attached. Tasks go to a four-thread daemon
 * pool, or run on the caller's thread when startThreads is false. After dispose, attaching and
 * every event method throw IllegalStateException, while detaching still works.
 */
package com.selrobex.mvcc.impl.oracle;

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
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing a set of transaction state listeners, keyed by the begin timestamp of their transaction.
 *
 */
final class TxnStateListenerSet {   
    public static final Logger LOGGER = LoggerFactory.getLogger(TxnStateListenerSet.class);
	/**
	 * Each value is a ConcurrentLinkedQueue, so listeners can be added while a hook task is
	 * iterating the same group.
	 */
	private final Map<Long, Collection<TransactionStateListener>> listenerMap = new ConcurrentHashMap<>();

	private final ExecutorService mExecutorService;

	private final TransactionOracle mTxnOracle;

	private final AtomicBoolean disposed = new AtomicBoolean(false);
	
	TxnStateListenerSet(TransactionOracle theTxnOracle, boolean startThreads) {
		mTxnOracle = theTxnOracle;
		ExecutorService aService;
		if (startThreads) {
			ThreadFactory aExecutorFactory = new ThreadFactoryBuilder()
				.setDaemon(true)
				.setNameFormat("TransactionOracle-%d")
				.setUncaughtExceptionHandler(
						(t, e) -> LOGGER.error("Unexpected error in Oracle background thread: ", e)).build();
			aService = Executors.newScheduledThreadPool(4, aExecutorFactory);
		}
		else {
			aService = new OnThreadExecutorService();
		}

		mExecutorService = aService;
	}

	private void assertNotDisposed() {
		if (disposed.get()) {
			throw new IllegalStateException("System has been disposed");
		}
	}

	void attachListener(TransactionStateListener theListener) {
		assertNotDisposed();
		Collection<TransactionStateListener> listeners = listenerMap.get(theListener.getAssociatedTransaction().beginTimestamp());
		if (listeners == null) {
			listeners = new ConcurrentLinkedQueue<>();
			// Two threads may both find no group; putIfAbsent lets only one queue into the map and
			// the loser adopts it, so no listener lands in a queue outside the map.
			Collection<TransactionStateListener> old = listenerMap.putIfAbsent(theListener.getAssociatedTransaction().beginTimestamp(), listeners);
			if (old != null) {
				listeners = old;
			}
		}
		listeners.add(theListener);
	}

	void onCommit(long theCommittedTxnId) {
		assertNotDisposed();

		// The group is removed before the task is submitted. A second commit report for the same
		// timestamp therefore finds nothing, and a listener attached afterwards starts a fresh
		// group that this commit never notifies.
		final Collection<TransactionStateListener> listeners = listenerMap.remove(theCommittedTxnId);
		if (listeners == null || listeners.size() <= 0) {
			return;
		}
		
		final Callable<Void> r = () -> {
			try {
				mTxnOracle.minimumActiveTransaction();
			}
			catch (RuntimeException e) {
				// If minimumActiveTransaction throws, the error is logged and none of the group's
				// commit hooks run.
				LOGGER.error("Unexpected error before post-commit hooks:", e);
				return null;
			}
			// Exceptions are caught and logged per listener, so the remaining listeners still run.
			for (final TransactionStateListener listener: listeners) {
				try {
					listener.onCommit();
				}
				catch (IOException ioe) {
					LOGGER.warn("Error encountered performing post-commit hook:", ioe);
				}
				catch (RuntimeException e) {
					LOGGER.error("Unexpected error performing post-commit hook:", e);
				}
			}
			return null;
		};
		mExecutorService.submit(r);
	}

	void onUpgrade(long theTxnId) {
	    assertNotDisposed();

	    // Uses get rather than remove so the same group still hears the later commit or rollback.
	    // The task iterates the live queue, which may or may not see listeners added or detached
	    // in the meantime.
	    final Collection<TransactionStateListener> listeners = listenerMap.get(theTxnId);
	    if (listeners == null || listeners.isEmpty()) {
	        return;
	    }

	    final Callable<Void> r = () -> {
	        for (final TransactionStateListener listener: listeners) {
	            try {
	                listener.onUpgradeToWritable();
	            }
	            catch (IOException ioe) {
	                LOGGER.warn("Error encountered performing post-upgrade hook: ", ioe);
	            }
	            catch (RuntimeException e) {
	                LOGGER.error("Unexpected error performing post-upgrade hook: ", e);
	            }
	        }
	        return null;
	    };
	    mExecutorService.submit(r);
	}

	void onAbort(long rolledbackTxnId) {
		assertNotDisposed();
		final Collection<TransactionStateListener> listeners = listenerMap.remove(rolledbackTxnId);
		if (listeners == null || listeners.size() <= 0) {
			return;
		}

		mExecutorService.submit(() -> {
			try {
				mTxnOracle.minimumActiveTransaction();
			}
			catch (RuntimeException e) {
				LOGGER.error("Unexpected error before post-rollback hooks:", e);
				return null;
			}
			for (final TransactionStateListener listener: listeners) {
				try {
					listener.onRollback();
				}
				catch (IOException ioe) {
					LOGGER.warn("Error encountered performing post-rollback hook:", ioe);
				}
				catch (RuntimeException e) {
					LOGGER.error("Unexpected error performing post-rollback hook:", e);
				}
			}
			return null;
		});
	}

	void detachListener(TransactionStateListener theListener) {
		// An unknown timestamp falls back to an empty list, whose remove just returns false; an
		// emptied group stays in the map until a commit or rollback removes it.
		listenerMap.getOrDefault(theListener.getAssociatedTransaction().beginTimestamp(), Collections.emptyList()).remove(theListener);
	}

	public void dispose() {
		// Only the first caller wins the flag and shuts the executor down; with the pool,
		// shutdownNow interrupts running hook tasks and drops queued ones.
		boolean wasDisposed = disposed.compareAndSet(false, true);
		if (!wasDisposed) {
		    // already disposed
            return;
        }
		mExecutorService.shutdownNow();
	}

	// Runs submitted tasks directly on the calling thread
	private static class OnThreadExecutorService extends AbstractExecutorService implements ExecutorService {

		private final AtomicBoolean shutdown = new AtomicBoolean(false);

		@Override
		public void shutdown() {
			shutdown.set(true);
		}

		@Override
		@Nonnull
		public List<Runnable> shutdownNow() {
		    // tasks run immediately, so nothing is ever queued
			return Collections.emptyList();
		}

		@Override
		public boolean isShutdown() {
			return shutdown.get();
		}

		/**
		 * Reports terminated as soon as shutdown is flagged, since no task ever runs on a thread
		 * of its own.
		 */
		@Override
		public boolean isTerminated() {
			return isShutdown();
		}

		@Override
		public boolean awaitTermination(long timeout, @Nonnull TimeUnit unit) {
			return true;
		}

		@Override
		public void execute(@Nonnull Runnable command) {
			// Runs the task before submit returns; because submit wraps the task in a FutureTask,
			// its exceptions are held in the returned future rather than thrown to the caller.
			command.run();
		}
	}
}
