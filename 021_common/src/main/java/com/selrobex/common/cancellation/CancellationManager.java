package com.selrobex.common.cancellation;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.SystemUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CancellationManager allows to control which type of task can be run on which schema, and which can be
 * cancelled because of others running on the same schema.
 * Typically used between queries and transactions, or to cancel a query because of an other (write) transaction.
 *
 *
 */
@Singleton
public final class CancellationManager
	implements Disposable {

	/**
     * Logger
     */
	private static final Logger LOGGER = LoggerFactory.getLogger(CancellationManager.class);

	/**
	 * 0 means live and predisposed() sets it to 1. Each dispose() adds 2. So predisposed followed
	 * by dispose reads 1 and proceeds, while a second dispose reads 2 or more and returns. Any
	 * value above 0 blocks new work.
	 */
	private final AtomicInteger mDisposeCounter = new AtomicInteger(0);

	private final int mCancelTimeoutMs;

	private final int mDatabaseLockTimeoutMs;

	private final int mShutdownTimeoutInMillis;

	/**
	 * All the cancellation points/databases
	 */
	private final ConcurrentHashMap<String, List<CancellationPoint>> mCancellationPoints = new ConcurrentHashMap<>();

	/**
	 * A thread-safe map of databases to thread-safe locks.
	 */
	private final ConcurrentMap<String, ReentrantLock> mDatabaseSemaphores = new ConcurrentHashMap<>();

	/**
	 * Used to prevent completion of the {@link #dispose()} method while there are outstanding requests to
	 * acquire locks.
	 */
	private final Semaphore mGlobalSemaphore = new Semaphore(Integer.MAX_VALUE);

	/**
	 * Once disposed, this holds a stack trace from the location where disposed was set
	 */
	private final AtomicReference<Throwable> mDisposedStackTrace = new AtomicReference<Throwable>();

	/**
	 * The function throws instead of returning, so its apply() never completes normally.
	 */
	private static final Function<String, ? extends RuntimeException> DEFAULT_THROWER =
		(cause) -> { throw new CancellationException(cause); };

	public CancellationManager() {
		// Defaults are a 30000 ms wait per cancelled point and a 1000 ms database lock wait. The
		// shutdown timeout of 0 means waitAll has no overall deadline.
		this(
		    SystemUtil.getPropertyAsInt("cancellation.timeout.millis", 30000),
		    SystemUtil.getPropertyAsInt("cancellation.db.timeout.millis", 1000),
		    SystemUtil.getPropertyAsInt("cancellation.shutdown.timeout.millis", 0)
		);
	}

	public CancellationManager(final int cancelTimeoutMs, final int databaseLockTimeoutMs, final int disposeTimeoutMs) {
	    mCancelTimeoutMs = cancelTimeoutMs;
		mDatabaseLockTimeoutMs = databaseLockTimeoutMs;
		mShutdownTimeoutInMillis = disposeTimeoutMs;
		LOGGER.debug("Cancel timeout: {}" + "\n" +
		             "Shutdown timeout: {}",
		             mCancelTimeoutMs, mShutdownTimeoutInMillis);
	}

	private void checkDatabase(final String theDatabaseName) {
		Preconditions.checkNotNull(theDatabaseName);

		// Empty names are rejected as well as null ones.
		Preconditions.checkArgument(!theDatabaseName.equals(""), "Database name should not be empty");
	}

	/**
	 * Obtain a cancellation point for the specified process type.
	 *
	 * @param theCancellationMessage process description.
	 * @param theDatabaseName The database name.
	 * @return a new cancellation point
	 */
	public CancellationPoint registerCancellationPoint(final String theCancellationMessage, final String theDatabaseName) {
		return registerCancellationPoint(theCancellationMessage, theDatabaseName, DEFAULT_THROWER);
	}

	/**
	 * Obtain a cancellation point for the specified process type.
	 *
	 * @param theCancellationMessage process description.
	 * @param theDatabaseName The database name.
	 * @param theCancellationThrower creates the exception thrown when the point is found cancelled
	 * @return a new cancellation point
	 */
	public CancellationPoint registerCancellationPoint(
			final String theCancellationMessage,
			final String theDatabaseName,
			final Function<String, ? extends RuntimeException> theCancellationThrower) {
		checkDatabase(theDatabaseName);

		final ReentrantLock aDbLock = getDatabaseLock(theDatabaseName);

		acquireSharedGlobalLock();
		try {
			assertNotDisposed();

			// Registration waits only a bounded time. It fails while an exclusive operation holds
			// the lock, and that operation may itself be waiting up to mCancelTimeoutMs per point.
			if (!aDbLock.tryLock(mDatabaseLockTimeoutMs, TimeUnit.MILLISECONDS)){
				throw new IllegalStateException("Unable to acquire lock for database '" + theDatabaseName + "'");
			}

			try {
				// CopyOnWriteArrayList lets cancel() and waitAll() iterate while points unregister
				// concurrently.
				final CancellationPoint aPoint = new DefaultCancellationPoint(theCancellationMessage, this, theDatabaseName, theCancellationThrower);
				mCancellationPoints.compute(theDatabaseName, (k, theList) -> {
					final List<CancellationPoint> aCancellationPoints = theList != null ? theList : new CopyOnWriteArrayList<>();
					aCancellationPoints.add(aPoint);
					return aCancellationPoints;
				});
				LOGGER.debug("Registered a cancellation point for {} on {}", theCancellationMessage, theDatabaseName);

				return aPoint;
			} finally {
				releaseDatabaseLock(aDbLock);
			}
		} catch (InterruptedException theE) {
			LOGGER.warn("Unable to acquire lock for database {}", theDatabaseName, theE);
			throw new RuntimeException(theE);
		} finally {
			releaseSharedGlobalLock();
		}
	}

	private void releaseDatabaseLock(final ReentrantLock theDbLock) {
		theDbLock.unlock();
	}

	private void releaseSharedGlobalLock() {
		mGlobalSemaphore.release(1);
	}

	private void releaseExclusiveGlobalLock() {
		mGlobalSemaphore.release(Integer.MAX_VALUE);
	}

	private void acquireSharedGlobalLock() {
		if (!mGlobalSemaphore.tryAcquire(1)) {
			throw new IllegalStateException("The cancellation manager is being shutdown");
		}
	}

	private void acquireExclusiveGlobalLock() throws InterruptedException {
		mGlobalSemaphore.acquire(Integer.MAX_VALUE);
	}

	private ReentrantLock getDatabaseLock(final String theDatabaseName) {
		return mDatabaseSemaphores.computeIfAbsent(theDatabaseName, (theSemaphore) ->  new ReentrantLock());
	}

	public void registerDatabase(final String theDatabaseName) {
		getDatabaseLock(theDatabaseName);
	}

	public void unregisterDatabase(final String theDatabaseName) {
		mDatabaseSemaphores.remove(theDatabaseName);
	}

	private void assertNotDisposed() {
		if (mDisposeCounter.get() > 0) {
			throw new IllegalStateException("System has been disposed", mDisposedStackTrace.get());
		}
	}

	/**
	 * Cancel all the cancellation points registered on the database, wait for them to complete and then run the
	 * worker while holding the database lock.
	 *
	 * @param theDatabaseName the database to modify
	 * @param theProcessDescription description of the operation
	 * @param theWorker the operation to run
	 * @return the result of the worker
	 */
	public <T> T executeExclusiveDatabaseOperation(final String theDatabaseName, final String theProcessDescription, final Callable<T> theWorker) {
		checkDatabase(theDatabaseName);

		acquireSharedGlobalLock();
		try {
			ReentrantLock aDbLock = getDatabaseLock(theDatabaseName);
			// Unlike registration, this waits without a timeout for other holders of the database
			// lock.
			aDbLock.lock();
			try {
				assertNotDisposed();

				final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
				if (aCancellationPoints != null) {
					LOGGER.info("Cancelling all operations on {}", theDatabaseName);

					// Every point is cancelled first and only then waited on, so all of them can
					// wind down in parallel. The total wait can still reach mCancelTimeoutMs per
					// point.
					for (CancellationPoint thePoint : aCancellationPoints) {
						thePoint.cancel();
					}

					// In a second time ensure everything is completed.
					for (CancellationPoint thePoint : aCancellationPoints) {
						try {
							// This is CancellationPoint.wait(long, TimeUnit), not Object.wait.
							thePoint.wait(mCancelTimeoutMs, TimeUnit.MILLISECONDS);
						} catch (TimeoutException theE) {
							// A timeout aborts the worker. Points already cancelled stay
							// cancelled, and the ones not yet waited on stay registered.
							throw new IllegalStateException("Can't execute process '" + theProcessDescription + "' due to current active process " + thePoint);
						} catch (Throwable theException) {
							Throwables.throwIfInstanceOf(theException, RuntimeException.class);
							throw new RuntimeException(theException);
						}
						aCancellationPoints.remove(thePoint);
					}

					// Registration for this database is blocked while the lock is held. Points
					// that unregister later find no list and do nothing.
					mCancellationPoints.remove(theDatabaseName);
					LOGGER.info("Operations cancelled on {}", theDatabaseName);
				}

				try {
					LOGGER.info("Proceeding with " + theProcessDescription + " on " + theDatabaseName);
					return theWorker.call();
				} catch (Exception theE) {
					// RuntimeExceptions are wrapped too, since the catch covers every Exception.
					throw new RuntimeException(theE);
				}
			} finally {
				releaseDatabaseLock(aDbLock);
			}
		} finally {
			releaseSharedGlobalLock();
		}
	}

	/**
	 * A cancellation point, when closed, releases the database it refers to and no longer needs
	 * to be cancelled
	 */
	void unregisterCancellationPoint(final CancellationPoint theCancellationPoint, final String theDatabaseName) {
		checkDatabase(theDatabaseName);

		final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
		if (aCancellationPoints != null) {
			aCancellationPoints.remove(theCancellationPoint);
			LOGGER.debug("Unregistered a cancellation point for {} on {}", theCancellationPoint.getProcessDescription(), theDatabaseName);
			// The empty list is dropped so the map keeps no entries for idle databases.
			if (aCancellationPoints.size() == 0) {
				mCancellationPoints.computeIfPresent(theDatabaseName, (k, theList) -> theList.isEmpty() ? null : theList);
			}
		}
	}

	/**
	 * Cancel everything. Called to support disposing instances. All active cancellation points will commit suicide
	 * when their next check on their cancel status occurs.
	 */
	public void cancel() {
		for(String theDatabaseName : mCancellationPoints.keySet()) {
			List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
			// The key set is weakly consistent, and an entry may be removed between the key read
			// and get().
			if(aCancellationPoints == null) {
				continue;
			}

			for (CancellationPoint thePoint : aCancellationPoints) {
				try {
					thePoint.cancel();
				} catch (Throwable theException) {
					// A failing point is only logged, so the remaining points are still cancelled.
					LOGGER.info(theException.getMessage(), theException);
				}
			}
		}
	}

	public void predisposed() {
		// Only the first call records the trace and cancels. Later calls, and calls after
		// dispose() has started, do nothing.
		if (mDisposeCounter.compareAndSet(0, 1)) {
			mDisposedStackTrace.set(new RuntimeException("System has been disposed"));

			cancel();
		}
	}

	public void cancel(final String theDatabaseName) {
		checkDatabase(theDatabaseName);

		LOGGER.debug("Canceling operations on {}, if any", theDatabaseName);

		List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

		if(aCancellationPoints == null) {
			return;
		}

		for (CancellationPoint thePoint : aCancellationPoints) {
			try {
				thePoint.cancel();
			} catch (Throwable theException) {
				LOGGER.info(theException.getMessage(), theException);
			}
		}
	}


	@Override
	public void dispose() {
		if (mDisposeCounter.getAndAdd(2) > 1) {
			return;
		}

		cancel();

		// The first pass gives each point one bounded wait, before the exclusive lock is
		// requested.
		waitAll(false);

		boolean aAcquired = false;
		try {
			// This blocks until every in-flight registration or exclusive operation has released
			// its permit.
			acquireExclusiveGlobalLock();
			aAcquired = true;

			// predisposed() already set the trace, so the second cancel and the blocking wait are
			// skipped. The finally block still clears the maps.
			if (mDisposedStackTrace.get() != null) {
				return;
			}

			cancel();

			waitAll(true);

			mDisposedStackTrace.set(new RuntimeException());
		} catch (InterruptedException theE) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(theE);
		} finally {
			mCancellationPoints.clear();
			mDatabaseSemaphores.clear();
			// Releasing the permits reopens the semaphore, but the dispose counter still makes
			// assertNotDisposed() fail.
			if (aAcquired) {
				releaseExclusiveGlobalLock();
			}
		}
	}

	private void waitAll(boolean block) {
		// A timeout of 0 or less means no deadline, so a blocking wait loops until no point times
		// out. With block false the loop body runs once.
		final boolean checkEndTime = mShutdownTimeoutInMillis > 0;
		final long endTime = checkEndTime ? System.currentTimeMillis() + mShutdownTimeoutInMillis : 0;
		do {
			List<CancellationPoint> blocking = new ArrayList<>();
			for (String theDatabaseName : mCancellationPoints.keySet()) {
				List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
				if (aCancellationPoints == null) {
					continue;
				}

				for (CancellationPoint thePoint : aCancellationPoints) {
					try {
						// Each point gets up to mCancelTimeoutMs per round. Only timeouts count as
						// still blocking; any other failure is logged and the point is skipped.
						thePoint.wait(mCancelTimeoutMs, TimeUnit.MILLISECONDS);
					} catch (TimeoutException ex) {
						blocking.add(thePoint);
					} catch (Throwable theException) {
						LOGGER.info(theException.getMessage(), theException);
					}
				}
			}
			if (blocking.isEmpty()) {
				return;
			}
			LOGGER.warn("Waiting for remaining '{}' cancellation points: {}", blocking.size(),
			            blocking.stream().map(CancellationPoint::getProcessDescription).collect(Collectors.toSet()));
		} while (block && (!checkEndTime || endTime > System.currentTimeMillis()));
		// This is reached only when points remain after a single pass or after the deadline has
		// passed.
		LOGGER.error("Shutting down despite having remaining cancellation points");
	}

    @VisibleForTesting
    public int countCancellationPoint(String db) {
        return mCancellationPoints.getOrDefault(db, ImmutableList.of()).size();
    }
}
