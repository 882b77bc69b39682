package com.selrobex.common.cancellation;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.util.ThreadDump;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;

import java.time.Duration;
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
 * Provides a mechanism by which you may register new (cancellable) processes and later cancel them as a group.
 * <p>
 * There are a personality differences between <strong>clients</strong> and <strong>administrators</strong>. Clients want reliability. They want efficiency. Administrators want
 * to take actions at the database level and want more control. Servicing the needs of the admin is a much more challenging than other domains, such as disposal which only
 * needs to worry about cleanly closing all resources, or even those clients making concurrent data model access requests.
 * </p>
 *
 * <p>
 * This class supports the following access patterns: <ul> <li> Shared read access, normal case for registering processes (client) </li> <li> Shared write access, used for
 * cancelling all processes (disposal) </li> <li> Exclusive write access (administrator operations, such as dropping a data model); does not inhibit client access, but will
 * wait for all currently running processes to complete or to be cancelled. </li> <li> Special exclusive write access, used durring disposal, locks out all other processes.<li> </ul>
 *
 *
 */
@Singleton
public final class CancellationManager implements Disposable {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CancellationManager.class);

	/**
	 * Tracks if the system has been disposed
	 */
	private final AtomicInteger mDisposeCounter = new AtomicInteger(0);

	/**
	 * Number of milliseconds to wait for cancellations to complete.
	 */
	private final int mCancelTimeoutMs;

	/**
	 * Number of millis to wait for a database operation to complete; not a "total timeout", but the timeout while waiting between cancellations
	 */
	private final int mDatabaseLockTimeoutMs;

	/**
	 * Number of millis to wait for all pending cancellation points to complete during dispose operation.
	 */
	private final int mShutdownTimeoutInMillis;

	/**
	 * The individual cancellation points, by database. A ConcurrentHashMap is used for this so that one can iterate over the data without needing to lock it.
	 */
	private final ConcurrentHashMap<String, List<CancellationPoint>> mCancellationPoints = new ConcurrentHashMap<>();

	/**
	 * A lock for each database, used to coordinate which process is in control for a particular database.
	 */
	private final ConcurrentMap<String, ReentrantLock> mDatabaseSemaphores = new ConcurrentHashMap<>();

	/**
	 * A global lock. Database operations use shared permit. The global exclusive operation (used during disposal) uses all system permits.
	 */
	private final Semaphore mGlobalSemaphore = new Semaphore(Integer.MAX_VALUE);

	/**
	 * If the system has been disposed, this is the stack trace of the location where that disposal occurred.
	 */
	private final AtomicReference<Throwable> mDisposedStackTrace = new AtomicReference<>();

	/**
	 * The default cancellation thrower raises a {@link CancellationException}
	 */
	private static final Function<String, ? extends RuntimeException> DEFAULT_THROWER = cause -> {
		// The thrower throws from inside apply instead of returning, so a caller that writes throw
		// thrower.apply(cause) still ends with this CancellationException.
		throw new CancellationException(cause);

	};

	/**
	 * Create a new CancellationManager with the system default timeout thresholds.
	 *
	 * <p>
	 * The system timeouts are as follows:
	 * </p>
	 * <ul>
	 * <li>Cancel Timeout: 30 seconds</li>
	 * <li>Shutdown Timeout: 0 seconds</li>
	 * </ul>
	 *
	 */
	public CancellationManager() {
		// A shutdown timeout of 0 gives the blocking wait in dispose no end time, so it loops
		// until every cancellation point closes.
		this(SystemUtil.getPropertyAsInt("cancellation.timeout.millis", 30000),
		SystemUtil.getPropertyAsInt("cancellation.db.timeout.millis", 1000),
		SystemUtil.getPropertyAsInt("cancellation.shutdown.timeout.millis", 0));
	}

	/**
	 * Create a new instance with the given timeout values.
	 * <p>
	 * Timeouts represent millisecond values
	 * </p>
	 *
	 * @param theCancelTimeout
	 * @param theDatabaseTimeoutMs
	 * @param theShutdownTimeoutInMillis
	 */
	public CancellationManager(final int theCancelTimeout, final int theDatabaseTimeoutMs, final int theShutdownTimeoutInMillis) {
		mCancelTimeoutMs = theCancelTimeout;
		mDatabaseLockTimeoutMs = theDatabaseTimeoutMs;
		mShutdownTimeoutInMillis = theShutdownTimeoutInMillis;

		LOGGER.debug("Cancel timeout: {}\nShutdown timeout: {}",
					 mCancelTimeoutMs,
					 mShutdownTimeoutInMillis);
	}

	/**
	 * Null fails with NullPointerException and an empty name with IllegalArgumentException, before
	 * any lock or map entry is touched.
	 */
	private static void checkDatabase(final String theDatabaseName) {
		Preconditions.checkNotNull(theDatabaseName);
		Preconditions.checkArgument(!theDatabaseName.equals(""), "Database name should not be empty");
	}

	/**
	 * Registers a single process for cancellation using the default {@link CancellationException} upon cancellation.
	 *
	 * @param theProcessDescription the process
	 * @param theDatabaseName       the database on which the process operates
	 *
	 * @return an object used to keep track of this process, closing the returned object indicates the process is completed.
	 *
	 * @see #registerCancellationPoint(String, String, Function)
	 */
	public CancellationPoint registerCancellationPoint(final String theProcessDescription, final String theDatabaseName) {
		return registerCancellationPoint(theProcessDescription, theDatabaseName, DEFAULT_THROWER);
	}

	private CancellationPoint makeCancellationPoint(final String theProcessDescription,
													final String theDatabaseName,
													final Function<String, ? extends RuntimeException> theCancellationThrower) {
		// The list is a CopyOnWriteArrayList so the cancel and wait loops iterate a snapshot while
		// points add or remove themselves concurrently, without ConcurrentModificationException.
		CancellationPoint aPoint = new DefaultCancellationPoint(theProcessDescription, this, theDatabaseName, theCancellationThrower);
		mCancellationPoints.compute(theDatabaseName, (k, v) -> {
			List<CancellationPoint> aCancellationPoints = v != null ? v : new CopyOnWriteArrayList<>();
			aCancellationPoints.add(aPoint);
			return aCancellationPoints;
		});

		LOGGER.debug("Registered a cancellation point for {} on {}", theProcessDescription, theDatabaseName);

		return aPoint;
	}

	/**
	 * Registers a single process on the given database with this cancellation manager with the given thrower.
	 *
	 * @param theProcessDescription  a description of the process to cancel
	 * @param theDatabaseName        the database on which the operation will occur
	 * @param theCancellationThrower the exception thrower to be called if this process is cancelled
	 *
	 * @return the cancellation point for this operation; {@link com.selrobex.common.cancellation.CancellationPoint#close()} should be called when this operation
	 *         completes.
	 */
	public CancellationPoint registerCancellationPoint(final String theProcessDescription,
													   final String theDatabaseName,
													   final Function<String, ? extends RuntimeException> theCancellationThrower) {
		checkDatabase(theDatabaseName);

		final ReentrantLock aDbLock = getDatabaseLock(theDatabaseName);

		// Does not block: while dispose holds every permit this fails at once with
		// IllegalStateException.
		acquireSharedGlobalLock();

		try {
			// Checked only after the permit is held. Once dispose has returned its permits,
			// registration fails here rather than on the semaphore; after predisposed it fails
			// here too.
			assertNotDisposed();
			// Waits at most the database timeout (1000 ms by default) while an exclusive operation
			// holds this lock, then fails. The lock is reentrant, so a worker running inside
			// executeExclusiveDatabaseOperation can still register on its own database from the
			// same thread.
			if (aDbLock.tryLock(mDatabaseLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				try {
					return makeCancellationPoint(theProcessDescription,
												 theDatabaseName,
												 theCancellationThrower);
				}
				finally {
					// The database lock covers only adding the point to the list, not the life of
					// the point.
					releaseDatabaseLock(aDbLock);
				}
			}
			else {
				LOGGER.warn("Unable to acquire lock for database '{}'", theDatabaseName);
				LOGGER.warn("tryLock failed with timeout {} ms on {} (locked={} fair={} heldByCurrentThread={})",
							mDatabaseLockTimeoutMs,
							aDbLock,
							aDbLock.isLocked(),
							aDbLock.isFair(),
							aDbLock.isHeldByCurrentThread());
				throw new IllegalStateException("Unable to acquire lock for database '" + theDatabaseName + "'");
			}
		}
		catch (InterruptedException theE) {
			LOGGER.warn("Unable to acquire lock for database {}", theDatabaseName, theE);
			throw new RuntimeException(theE);
		}
		finally {
			releaseSharedGlobalLock();
		}
	}

	private void releaseDatabaseLock(final ReentrantLock theDbLock) {
		theDbLock.unlock();
	}

	private void releaseSharedGlobalLock() {
		// Must pair with a successful acquireSharedGlobalLock; each shared holder takes exactly
		// one permit.
		mGlobalSemaphore.release(1);
	}

	private void releaseExclusiveGlobalLock() {
		// Returns all permits, so after dispose shared acquires succeed again and rejection comes
		// from assertNotDisposed.
		mGlobalSemaphore.release(Integer.MAX_VALUE);
	}

	/**
	 * Attempts to acquire the shared lock for the global operations, failing if this object has been disposed.
	 */
	private void acquireSharedGlobalLock() {
		// Succeeds at once unless dispose currently holds the permits; it never waits.
		if (!mGlobalSemaphore.tryAcquire(1)) {
			throw new IllegalStateException("The cancellation manager is being shutdown");
		}
	}

	/**
	 * Acquires all permits of the global lock, blocking until no other operation holds a permit.
	 */
	private void acquireExclusiveGlobalLock() throws InterruptedException {
		// Blocks with no timeout until every shared holder has released.
		mGlobalSemaphore.acquire(Integer.MAX_VALUE);
	}

	private ReentrantLock getDatabaseLock(final String theDatabaseName) {
		// One lock per database name, created on first use and shared by all callers.
		return mDatabaseSemaphores.computeIfAbsent(theDatabaseName, theSemaphore -> new ReentrantLock());
	}

	/**
	 * Records the fact that we believe this database exists.
	 *
	 * @param theDatabaseName
	 */
	public void registerDatabase(final String theDatabaseName) {
		getDatabaseLock(theDatabaseName);
	}

	/**
	 * When a database ceases to exist, call this to clean up its lock.
	 *
	 * @param theDatabaseName
	 */
	public void unregisterDatabase(final String theDatabaseName) {
		ReentrantLock lock = mDatabaseSemaphores.get(theDatabaseName);
		if (lock != null) {
			// Taking the lock first makes removal wait for any registration or exclusive operation
			// currently holding it.
			lock.lock();
			try {
				mDatabaseSemaphores.remove(theDatabaseName);
			}
			finally {
				lock.unlock();
			}
		}
	}

	private void assertNotDisposed() {
		if (mDisposeCounter.get() > 0) {
			// The cause may still be null when disposal has started but has not yet recorded its
			// stack.
			throw new IllegalStateException("System has been disposed", mDisposedStackTrace.get());
		}
	}

	/**
	 * Signals the need to do an exclusive operation on the given database.
	 * <p>
	 * When executed, all currently registered cancellation points are cancelled via {@link CancellationPoint#cancel()} and then we wait for them to be
	 * finished (or cancelled, being the same to us). The wait time takes {@link #mCancelTimeoutMs} into account.
	 * </p>
	 * <p>
	 * Upon returning from this method, all other operations on the given database are guaranteed to be finished.
	 * </p>
	 * <p>
	 * At this point, the <code>theWorker</code> callback code is executed. After it completes, the database lock is released. If
	 * <code>theForceClose</code> is not <code>null</code>, then use that to force stop any remaining cancellation processes as a last resort when the cancellation
	 * callbacks themselves fail.
	 * </p>
	 *
	 * @param theDatabaseName       the database name
	 * @param theProcessDescription what's going on, for exception messages
	 * @param theWorker             the work to be done
	 */
	public <T> T executeExclusiveDatabaseOperation(final String theDatabaseName,
												   final String theProcessDescription,
												   final Callable<T> theWorker) {
		return executeExclusiveDatabaseOperation(theDatabaseName, theProcessDescription, null, theWorker);
	}

	/**
	 * @param theDatabaseName       the database name
	 * @param theProcessDescription a short message describing the kind of action being performed
	 * @param theForceClose         If possible, this runnable will be run as a last ditch effort to terminate the datbases currently running operations.
	 * @param theWorker             The work to perform, a cancellation point for the process is provided.
	 */
	public <T> T executeExclusiveDatabaseOperation(final String theDatabaseName,
												   final String theProcessDescription,
												   final Runnable theForceClose,
												   final CheckedFunction<CancellationPoint, T> theWorker) {
		return executeExclusiveDatabaseOperation(theDatabaseName, theProcessDescription, theForceClose,
												 () -> {
													 // The worker's own point is created only after the
													 // existing points were cancelled and the database's
													 // list removed, so it is not among those cancelled.
													 // Closing it when the worker returns or throws
													 // unregisters it.
													 try(CancellationPoint c = makeCancellationPoint(theProcessDescription, theDatabaseName, DEFAULT_THROWER)) {
														 return theWorker.apply(c);
													 }
												 });
	}

	/**
	 * @param theDatabaseName       the database name
	 * @param theProcessDescription a short message describing the kind of action being performed
	 * @param theForceClose         If possible, this runnable will be run as a last ditch effort to terminate the datbases currently running operations.
	 * @param theWorker             The work to perform.
	 */
	public <T> T executeExclusiveDatabaseOperation(final String theDatabaseName,
												   final String theProcessDescription,
												   final Runnable theForceClose,
												   final Callable<T> theWorker) {

		checkDatabase(theDatabaseName);

		// The shared permit is held for the whole operation, so dispose's exclusive acquire waits
		// until it ends.
		acquireSharedGlobalLock();
		try {
			final ReentrantLock aDbLock = getDatabaseLock(theDatabaseName);

			// Allows twice the database timeout, at least 1000 ms: the default 1000 ms gives 2000
			// ms, while 200 ms gives 1000 ms. The long multiply keeps large settings from
			// overflowing int.
			if (aDbLock.tryLock(Math.max(mDatabaseLockTimeoutMs * 2L, 1000), TimeUnit.MILLISECONDS)) {
				try {
					// Checked only once the lock is held, so a disposal started while waiting for
					// the lock still stops the operation.
					assertNotDisposed();

					final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

					if (aCancellationPoints != null) {
						LOGGER.info("Cancelling all operations on {}", theDatabaseName);

						for (CancellationPoint thePoint : aCancellationPoints) {
							// Cancelling only sets each point's cause; the points stay registered
							// until their own processes close them.
							thePoint.cancel();
						}

						try {
							// if we have a backup killer plan, then use the database-level timeout
							// so our time budgets are split between cancelling appropriately and actually
							// killing the threads. if there is no other way out, then use the full
							// timeout.
							int waitMs = theForceClose != null ? mDatabaseLockTimeoutMs : mCancelTimeoutMs;
							// Throws IllegalStateException when a point is still open after the
							// budget is spent.
							waitAll(aCancellationPoints, theProcessDescription, waitMs);
						}
						catch (IllegalStateException e) {
							// With no force-close hook the timeout propagates and the worker never
							// runs; the database lock is released in the finally below.
							if (theForceClose == null) {
								throw e;
							}
							// timed out, try brute force...
							theForceClose.run();
							// then try another quick check for safety...
							waitAll(aCancellationPoints, theProcessDescription, mCancelTimeoutMs);
						}

						// ok, we're good, just cleanup and continuing
						mCancellationPoints.remove(theDatabaseName);

						// With the list removed, any of those points closed later finds no list,
						// so its unregister does nothing.
						LOGGER.info("Operations cancelled on {}", theDatabaseName);
					}

					try {
						LOGGER.info("Proceeding with {} on {}", theProcessDescription, theDatabaseName);

						// Runs under both the shared permit and the database lock; registrations
						// on this database from other threads time out until it returns.
						return theWorker.call();
					}
					catch (Exception theE) {
						// Unchecked exceptions pass through unchanged; checked ones are wrapped in
						// RuntimeException.
						Throwables.throwIfInstanceOf(theE, RuntimeException.class);
						throw new RuntimeException(theE);
					}
				}
				finally {
					aDbLock.unlock();
				}
			}
			else {
				LOGGER.warn("Unable to acquire lock for database '{}'", theDatabaseName);
				throw new IllegalStateException("Unable to acquire lock for database '" + theDatabaseName + "'");
			}
		}
		catch (InterruptedException theE) {
			LOGGER.warn("Unable to acquire lock for database {}", theDatabaseName, theE);
			throw new RuntimeException(theE);
		}
		finally {
			releaseSharedGlobalLock();
		}
	}

	/**
	 * Called from DefaultCancellationPoint.close. A missing list, as after an exclusive operation
	 * removed it, makes this a no-op.
	 */
	void unregisterCancellationPoint(final CancellationPoint theCancellationPoint, final String theDatabaseName) {
		checkDatabase(theDatabaseName);

		List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

		if (aCancellationPoints != null) {
			aCancellationPoints.remove(theCancellationPoint);
			LOGGER.debug("Unregistered a cancellation point for {} on {}", theCancellationPoint.getProcessDescription(), theDatabaseName);

			// Empty lists are dropped so the map does not keep an entry for every database ever
			// used.
			mCancellationPoints.computeIfPresent(theDatabaseName, (k, v) -> v.isEmpty() ? null : v);
		}
	}

	/**
	 * Signals all {@link CancellationPoint} instances to cancel their processes.
	 * <p>
	 * This operation does not wait for the processes to acknowledge the cancel operation.
	 * </p>
	 *
	 */
	public void cancel() {
		// No lock is held here. A database removed between keySet and get yields null and is
		// skipped.
		for (String theDatabaseName : mCancellationPoints.keySet()) {
			final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

			if (aCancellationPoints == null) {
				continue;
			}
			for (final CancellationPoint thePoint : aCancellationPoints) {
				try {
					// Each failure is logged and the loop goes on, so one faulty point cannot keep
					// the rest from being cancelled.
					thePoint.cancel();
				}
				catch (Throwable theException) {
					LOGGER.info(theException.getMessage(), theException);
				}
			}
		}
	}

	public void predisposed() {
		// Only the first call has effect. It sets the counter to 1, so registrations and exclusive
		// operations start failing, and cancels every point without waiting. dispose still runs
		// afterwards, since it only stops on a prior value above 1.
		if (mDisposeCounter.compareAndSet(0, 1)) {
			mDisposedStackTrace.set(new RuntimeException("System has been disposed"));
			cancel();
		}
	}

	/**
	 * Signals all {@link CancellationPoint} instances on the given database to cancel their processes, without waiting for them to finish.
	 *
	 * @param theDatabaseName the database to cancel
	 */
	public void cancel(final String theDatabaseName) {
		checkDatabase(theDatabaseName);
		LOGGER.debug("Canceling operations on {}, if any", theDatabaseName);

		final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
		if (aCancellationPoints == null) {
			return;
		}

		for (final CancellationPoint thePoint : aCancellationPoints) {
			try {
				thePoint.cancel();
			}
			catch (Throwable theException) {
				LOGGER.info(theException.getMessage(), theException);
			}
		}
	}

	@Override
	public void dispose() {
		// predisposed leaves the counter at 1 and dispose adds 2, so a prior value of 0 or 1
		// proceeds and 2 or more means an earlier dispose.
		if (mDisposeCounter.getAndAdd(2) > 1) {
			// already disposed
			return;
		}

		cancel();
		// One non-blocking pass: each point gets up to the cancel timeout, and any left open are
		// only logged.
		waitAll(false);

		try {
			// Waits up to 10 s for shared holders to finish, then dumps threads and blocks with no
			// limit.
			if (!mGlobalSemaphore.tryAcquire(Integer.MAX_VALUE, 10, TimeUnit.SECONDS)) {
				LOGGER.error("Unable to acquire exclusive lock for disposal of CancellationManager");
				LOGGER.error("Thread-Dump: {}", ThreadDump.defaultDump(true));
				// lets just force it down
				acquireExclusiveGlobalLock();
			}
		}
		catch (InterruptedException theE) {
			// Restores the interrupt flag before failing. The counter stays raised, so the manager
			// remains marked disposed.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(theE);
		}

		try {
			// When predisposed already recorded a stack, the second cancel and the blocking wait
			// are skipped. The finally still clears state and releases the permits.
			if (mDisposedStackTrace.get() != null) {
				return;
			}

			// cancel again, now holding the exclusive lock
			cancel();

			// Blocking pass: repeats until every point closes or, if set, the shutdown timeout
			// passes.
			waitAll(true);
			mDisposedStackTrace.set(new RuntimeException());
		}
		finally {
			// Runs whether or not the wait completed, dropping all points and database locks
			// before the permits are returned.
			mCancellationPoints.clear();
			mDatabaseSemaphores.clear();
			releaseExclusiveGlobalLock();
		}
	}

	/**
	 * With block false this makes one pass. With block true it repeats until no point times out,
	 * bounded by mShutdownTimeoutInMillis only when that is above 0. One pass may take the cancel
	 * timeout per open point: three stuck points at 30000 ms make a 90 s pass.
	 */
	private void waitAll(final boolean block) {
		final boolean checkEndTime;
		final Stopwatch timer;

		if (mShutdownTimeoutInMillis > 0) {
			checkEndTime = true;
			timer = Stopwatch.createStarted();
		}
		else {
			checkEndTime = false;
			timer = null;
		}

		boolean dumpThreads = true;

		do {
			// We track those that haven't finished by themselves
			final List<CancellationPoint> blocking = new ArrayList<>();
			for (String theDatabaseName : mCancellationPoints.keySet()) {
				final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);

				if (aCancellationPoints == null) {
					continue;
				}

				for (final CancellationPoint thePoint : aCancellationPoints) {
					try {
						// A closed point returns at once because its future is already complete.
						thePoint.wait(mCancelTimeoutMs, TimeUnit.MILLISECONDS);
					}
					catch (TimeoutException e) {
						blocking.add(thePoint);
					}
					catch (Throwable theException) {
						LOGGER.info(theException.getMessage(), theException);
					}
				}
			}

			if (blocking.isEmpty()) {
				return;
			}

			LOGGER.warn("Waiting for remaining '{}' cancellation points: {}", blocking.size(), blocking.stream().map(CancellationPoint::getProcessDescription).collect(
					Collectors.toSet()));

			// The thread dump is taken at most once per call.
			if (block && dumpThreads) {
				LOGGER.warn("Thread-Dump: {}", ThreadDump.defaultDump(true));
				dumpThreads = false;
			}

		}
		while (block && (!checkEndTime || timer.elapsed(TimeUnit.MILLISECONDS) < mShutdownTimeoutInMillis));

		// Reached after a non-blocking pass, or when the shutdown timeout ran out with points
		// still open.
		LOGGER.error("Shutting down despite having remaining cancellation points");
	}

	/**
	 * Waits for each of the given cancellation points to be closed, within a total time budget of <code>waitTimeMs</code>.
	 *
	 * @param aCancellationPoints
	 * @param theProcessDescription
	 * @param waitTimeMs
	 */
	private void waitAll(final List<CancellationPoint> aCancellationPoints, final String theProcessDescription, final int waitTimeMs) {
		// waitTimeMs is one budget for the whole list, not per point. With 1000 ms, if the first
		// point takes 700 ms the next gets 300 ms, and once it is spent no further wait is
		// started.
		Preconditions.checkNotNull(aCancellationPoints);

		Stopwatch timer = Stopwatch.createStarted();
		for (final CancellationPoint thePoint : aCancellationPoints) {
			try {
				long remain = Duration.ofMillis(waitTimeMs).minus(timer.elapsed()).toMillis();
				if (remain > 0) {
					thePoint.wait(remain, TimeUnit.MILLISECONDS);
				}
			}
			catch (TimeoutException theE) {
				// Reported as IllegalStateException so executeExclusiveDatabaseOperation can tell
				// a timeout apart and try its force-close hook.
				throw new IllegalStateException("Can't execute process '" + theProcessDescription +
												"' due to current active process " + thePoint);
			}
			catch (Throwable theException) {
				// Interruption and execution failures are wrapped; unchecked exceptions pass
				// through.
				Throwables.throwIfInstanceOf(theException, RuntimeException.class);
				throw new RuntimeException(theException);
			}

			// Also fails when the budget ran out between points, even if the last wait itself
			// succeeded.
			if (timer.elapsed(TimeUnit.MILLISECONDS) > waitTimeMs) {
				throw new IllegalStateException(
						"Can't execute process '" + theProcessDescription + "' due to too many active processes");
			}
		}
	}

	/**
	 * For use by clients, waits for all currently available processes to complete.
	 *
	 * @param waitTimeMs
	 */
	public void wait(final String dbname, final String theProcessDescription, final int waitTimeMs) {
		// An unknown database has no list, so this returns immediately.
		List<CancellationPoint> cps = mCancellationPoints.getOrDefault(dbname, ImmutableList.of());
		waitAll(cps, theProcessDescription, waitTimeMs);
	}

	@VisibleForTesting
	public int countCancellationPoint(final String db) {
		// Returns 0 for a database with no registered points.
		return mCancellationPoints.getOrDefault(db, ImmutableList.of()).size();
	}

	public interface CheckedFunction<T, R> {
		R apply(T input) throws Exception;
	}
}
