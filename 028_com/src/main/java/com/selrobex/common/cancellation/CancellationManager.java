package com.selrobex.common.cancellation;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.SystemUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to register and manage cancellation points of critical database-related operations.
 *
 *
 */
@Singleton
public final class CancellationManager implements Disposable {
    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CancellationManager.class);

    /**
     * The default timeout of waiting for cancellation, in millis
     */
    private static final int CANCELLATION_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * The atomic disposed marker.
     */
    private volatile boolean mAtomicDisposed = false;

    /**
     * The timeout of waiting for cancellation, in millis
     */
    private static final int mTimeoutInMillis = SystemUtil.getPropertyAsInt("cancellation.timeout.millis", CANCELLATION_TIMEOUT_MILLIS);

    /**
     * The registered cancellation points for each database.
     */
    private final Map<String, List<CancellationPoint>> mCancellationPoints = new ConcurrentHashMap<>();

    /**
     * Semaphores of each database to control the execution of critical operations.
     */
    private final ConcurrentMap<String, Semaphore> mDatabaseSemaphores = new ConcurrentHashMap<>();

    /**
     * The global semaphore to determine the disposed state of the cancellation manager.
     */
    private final Semaphore mGlobalSemaphore = new Semaphore(Integer.MAX_VALUE);

    /**
     * The stacktrace of a former invocation of the {@link #dispose()}
     * method.
     */
    private final AtomicReference<Throwable> mDisposedStackTrace =  new AtomicReference<>();

    /**
     * Thread local for showing whether the current thread has locked
     * the corresponding database.
     */
    private final InheritableThreadLocal<Boolean> mLocked = new InheritableThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // The flag is per thread, not per database. A child thread created while it is true
            // inherits true and skips taking the database lock.
            return Boolean.FALSE;
        }
    };

    /**
     * Default {@link RuntimeException} thrower
     */
    private static final Function<String, ? extends RuntimeException> DEFAULT_THROWER =  theCause -> {
        // Always throws, so callers that use this thrower never get a value back.
        throw new CancellationException(theCause);
    };

    /**
     * Check the basic preconditions of a database for a registration
     */
    private void checkDatabase(String theDatabaseName) {
        // A null name fails with NullPointerException and an empty one with
        // IllegalArgumentException, before any lock is touched.
        Preconditions.checkNotNull(theDatabaseName);
        Preconditions.checkArgument(!theDatabaseName.equals(""), "Database name should not be empty");
    }

    /**
     * Register a {@link CancellationPoint} for a database with a default message for {@link CancellationException}
     *
     * @param theProcessDescription description about the critical operation, desc.
     * @param theDatabaseName the name of database for registration
     * @return a new {@link CancellationPoint}.
     * @throws NullPointerException     if {@code theDatabaseName} is {@code null}.
     * @throws IllegalStateException    if the system is disposed or the method is called while executing operations.
     * @throws IllegalArgumentException if the given database name has an empty string value.
     * @see #registerCancellationPoint(String, String, Function)
     */
    public CancellationPoint registerCancellationPoint(String theProcessDescription, String theDatabaseName) {
        return registerCancellationPoint(theProcessDescription, theDatabaseName, DEFAULT_THROWER);
    }

    /**
     * Register a {@link CancellationPoint} in the process of executing cancellable operation for a database. The operation
     * could be canceled and aborted while it's to be executed when an exclusive process <tt>P</tt> is executed on the same
     * database. In order to prevent <tt>P</tt> to be executed without interruption, the executions of the critical operation,
     * the actions like registration or unregistration are controlled by a single {@link ConcurrentMap} and its associated
     * {@link Semaphore}s (using the same key which identifies a database).
     * <p>
     * Internally, a {@link Semaphore} is acquired in the shared mode.
     *
     * @param theCancellationMessage              the description of the critical operation.
     * @param theDatabaseName                     the name of database for registration.
     * @param theCriticalOperationExecutionThrower the associated {@link RuntimeException} thrower.
     * @return a new {@link CancellationPoint}.
     * @throws NullPointerException     if {@code theDatabaseName} is {@code null}.
     * @throws IllegalStateException    if the system is disposed or the method is called while executing operations.
     * @throws IllegalArgumentException if the given database name has an empty string value.
     */
    public CancellationPoint registerCancellationPoint(String theCancellationMessage, String theDatabaseName,
            final Function<String, ? extends RuntimeException> theCriticalOperationExecutionThrower) {
        checkDatabase(theDatabaseName);
        Semaphore aDbLock = getDatabaseLock(theDatabaseName);
        boolean isSemaphoreAcquired = false;
        boolean isActuallyLocked = false;
        try {
            // This will ensure global semaphore being acquired. Dispose will be waiting for that.
            if (!acquireSharedGlobalLock()) {
                // tryAcquire does not wait; it fails only while dispose holds every global permit.
                throw new IllegalStateException("Can't register cancellation point due to active critical operation");
            }

            // Set only after success, so the finally releases exactly what was taken.
            isSemaphoreAcquired = true;
            // Checked after the permit is held. Dispose sets the flag before it asks for all
            // permits, so a caller either sees the flag here or holds a permit that dispose must
            // wait for.
            if (mAtomicDisposed) {
                throw new IllegalStateException("System has been disposed", mDisposedStackTrace.get());
            }
            // The actual dbLock will be acquired only if there is no recursive lock acquisition.
            if (mLocked.get() == false) {
                // Fails at once, without waiting, while an exclusive operation holds all of this
                // database's permits.
                if (!acquireSharedDatabaseLock(aDbLock)) {
                    throw new IllegalStateException("Can't register cancellation point due to active critical operation");
                }
                mLocked.set(true);
                isActuallyLocked = true;
            }

            // A CopyOnWriteArrayList lets the exclusive path iterate a snapshot while points are
            // added or removed elsewhere.
            final CancellationPoint aPoint = new DefaultCancellationPoint(theCancellationMessage, this, theDatabaseName,
                    theCriticalOperationExecutionThrower);
            mCancellationPoints.compute(theDatabaseName, (k, v) -> {
                List<CancellationPoint> aCancellationPoints = v != null ? v : new CopyOnWriteArrayList<>();
                aCancellationPoints.add(aPoint);
                return aCancellationPoints;
            });
            LOGGER.debug("Registered a cancellation point for {} on {}", theCancellationMessage, theDatabaseName);
            return aPoint;
        }
        finally {
            try {
                // The database permit is held only during registration itself. Once it is
                // released, an exclusive operation may proceed and will cancel this point.
                if (isActuallyLocked) {
                    releaseSharedDatabaseLock(aDbLock);
                    mLocked.set(false);
                }
            }
            finally {
                // The nested finally returns the global permit even if releasing the database
                // permit throws, reversing the order of acquisition.
                if (isSemaphoreAcquired) {
                    releaseSharedGlobalLock();
                }
            }
        }
    }

    /**
     * Release the semaphore in shared mode.
     */
    private void releaseSharedDatabaseLock(Semaphore theDbLock) {
        theDbLock.release(1);
    }

    /**
     * Release the semaphore in exclusive mode
     */
    private void releaseExclusiveDatabaseLock(Semaphore theDbLock) {
        theDbLock.release(Integer.MAX_VALUE);
    }

    /**
     * Release {@link #mGlobalSemaphore} of cancellation manager in shared mode,
     * which is used during registration or critical operation.
     */
    private void releaseSharedGlobalLock() {
        mGlobalSemaphore.release(1);
    }

    /**
     * Release {@link #mGlobalSemaphore} of cancellation manager in exclusive mode,
     * which is used during the {@link #dispose()}.
     */
    private void releaseExclusiveGlobalLock() {
        // Returns every permit dispose took, letting shared callers in again; they then fail on
        // the disposed flag.
        mGlobalSemaphore.release(Integer.MAX_VALUE);
    }

    /**
     * Acquire the semaphore in shared mode
     */
    private boolean acquireSharedDatabaseLock(Semaphore theDbLock) {
        return theDbLock.tryAcquire(1);
    }

    /**
     * Acquire the semaphore in exclusive mode
     */
    private void acquireExclusiveDatabaseLock(Semaphore theDbLock) throws InterruptedException {
        // Blocks until every shared holder has released its one permit, since all
        // Integer.MAX_VALUE permits must be free.
        theDbLock.acquire(Integer.MAX_VALUE);
    }


    private boolean acquireSharedGlobalLock() {
        // Never waits; with Integer.MAX_VALUE permits it fails only while dispose holds them all.
        return mGlobalSemaphore.tryAcquire(1);
    }

    private void acquireExclusiveGlobalLock() throws InterruptedException {
        mGlobalSemaphore.acquire(Integer.MAX_VALUE);
    }

    /**
     * Return the semaphore of the given database, creating it if it does not exist yet.
     */
    private Semaphore getDatabaseLock(String theDatabaseName) {
        // Each database starts with Integer.MAX_VALUE permits: shared users take one and exclusive
        // users take all.
        return mDatabaseSemaphores.computeIfAbsent(theDatabaseName, theSemaphore -> new Semaphore(Integer.MAX_VALUE));
    }

    /**
     * Register the given database name
     */
    public void registerDatabase(String theDatabaseName) {
        getDatabaseLock(theDatabaseName);
    }

    /**
     * Unregister the given database name
     */
    public void unRegisterDatabase(String theDatabaseName) {
        // A later registration or exclusive operation on this name creates a fresh semaphore.
        mDatabaseSemaphores.remove(theDatabaseName);
    }

    /**
     * Execute a shared critical operation.
     *
     * Note that a shared operation may be executed more than one time before a <tt>P</tt> operation. The operation is
     * also termed to be <tt>cooperative</tt>, for instance read operations which do not modify any system-level contexts
     * like schema, repository, etc. By definition, any implementation uses this method to execute <tt>cooperative</tt>
     * operations must NOT call the <tt>register/ unregister cancellation point</tt> methods. Moreover, any status exceptions
     * should NOT be thrown from the code block. It is because there is no definition about the status of the system such as
     * schema, repository, etc which are changed concurrently while the operation is executed.<p>
     *
     * Internally, the global {@link Semaphore} is acquired in the shared mode.
     *
     * @param theWorker       the {@link Callable} contains the code to be executed.
     * @param <T>             the type of the returned results.
     * @return the results of code block, if the code block throws any checked {@link Exception}, the {@link RuntimeException}
     *         will be thrown with root cause {@link Exception}.
     * @throws IllegalStateException    if the cancellation manager has been disposed, or it's in {@link #dispose()} currently,
     *                                  which could likely happen.
     */
    public <T> T executeSharedOperation(final Callable<T> theWorker) {
        boolean isSemaphoreAcquired = false;
        try {
            // This will ensure global semaphore being acquired. Dispose will be waiting for that.
            if (!acquireSharedGlobalLock()) {
                throw new IllegalStateException("Can't execute critical operation due to system's disposal");
            }
            isSemaphoreAcquired = true;
            // Same ordering as in registration: the flag is read only after the permit is held.
            if (mAtomicDisposed) {
                throw new IllegalStateException("System has been disposed", mDisposedStackTrace.get());
            }
            try {
                return theWorker.call();
            }
            catch (final Exception theE) {
                // Runtime exceptions pass through unchanged; checked ones are wrapped with the
                // original as cause.
                if (theE instanceof RuntimeException) {
                    throw (RuntimeException)theE;
                }
                else {
                    throw new RuntimeException(theE);
                }
            }
        }
        finally {
            if (isSemaphoreAcquired) {
                releaseSharedGlobalLock();
            }
        }
    }

    /**
     * Execute the critical operation. The operation is usually a full-stop-the-world operation, like schema update.
     * Internally, the database {@link Semaphore} is acquired in the exclusive mode.
     *
     * @param theDatabaseName           the name of the database.
     * @param theProcessDescription     the description of the critical operation.
     * @param theCriticalOperation      the {@link Callable} contains the code to be executed in the critical region.
     * @param <T>                      the type of the returned results.
     * @return                         the results of code block, if the code block throws any checked {@link Exception},
     *                                 the {@link RuntimeException} will be thrown with root cause {@link Exception}.
     * @throws IllegalStateException    if the cancellation manager has been disposed, or it's in {@link #dispose()} currently,
     *                                  or there are existing critical operations which do not finish in time,
     *                                  or semaphores are interrupted while waiting to be acquired.
     * @throws IllegalArgumentException if the given database name has an empty string value.
     */
    public <T> T executeExclusiveDatabaseOperation(final String theDatabaseName,
                                                   final String theProcessDescription,
                                                   final Callable<T> theCriticalOperation) {
        checkDatabase(theDatabaseName);
        final Semaphore aDbLock = getDatabaseLock(theDatabaseName);
        boolean isActuallyLocked = false;
        boolean isSemaphoreAcquired = false;
        try {
            // This will ensure global semaphore being acquired. Dispose will be waiting for that.
            if (!acquireSharedGlobalLock()) {
                throw new IllegalStateException("Can't execute critical operation due to system's disposal");
            }
            isSemaphoreAcquired = true;
            // skip the acquisition if the current thread already holds the database lock
            if (mLocked.get() == false) {
                // Interruptible and unbounded. It waits for every in-progress registration to
                // return its permit, and while all permits are held, new registrations fail fast.
                acquireExclusiveDatabaseLock(aDbLock);
                mLocked.set(true);
                isActuallyLocked = true;
            }
            // check if the system has been disposed while acquiring dbLocks.
            if (mAtomicDisposed) {
                throw new IllegalStateException("System has been disposed", mDisposedStackTrace.get());
            }

            final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
            // No registered points on this database, so there is nothing to cancel or wait for.
            if (aCancellationPoints == null) {
                try {
                    return theCriticalOperation.call();
                }
                catch (final Exception theE) {
                    if (theE instanceof RuntimeException) {
                        throw (RuntimeException)theE;
                    }
                    else {
                        throw new RuntimeException(theE);
                    }
                }
            }
            // cancel all existing cancellation points
            for (final CancellationPoint thePoint : aCancellationPoints) {
                // All points are cancelled before any is awaited, so they wind down together.
                // Waits still run one by one: three points can take three timeouts, 90 seconds at
                // the default.
                thePoint.cancel();
            }
            try {
                // wait for all registered cancellation points being handled
                for (final CancellationPoint thePoint : aCancellationPoints) {
                    try {
                        // Each wait is bounded by the cancellation.timeout.millis system property,
                        // read once at class load with a default of 30,000 ms.
                        thePoint.wait(mTimeoutInMillis, TimeUnit.MILLISECONDS);
                    }
                    catch (final TimeoutException theE) {
                        // it's time out, throw an exception
                        throw new IllegalStateException("Can't execute process '" + theProcessDescription + "' due to current active process " + thePoint.toString());
                    }
                    catch (final Throwable theException) {
                        if (theException instanceof RuntimeException) {
                            throw (RuntimeException)theException;
                        }
                        else {
                            throw new RuntimeException(theException);
                        }
                    }
                }
            }
            finally {
                // the cancellation points have already been handled, so they will be
                // removed before execution the P operation.
                aCancellationPoints.clear();
                // Runs on timeout or failure too, so points that did not finish are dropped from
                // the registry anyway.
                mCancellationPoints.remove(theDatabaseName);
            }

            // execute the P operation
            try {
                return theCriticalOperation.call();
            }
            catch (final Exception theE) {
                if (theE instanceof RuntimeException) {
                    throw (RuntimeException)theE;
                }
                throw new RuntimeException(theE);
            }
        }
        catch (final InterruptedException theE) {
            // Restores the interrupt flag before converting to an unchecked exception, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(theE);
        }
        finally {
            try {
                if (isActuallyLocked) {
                    // Gives back all Integer.MAX_VALUE permits, matching the exclusive acquire.
                    releaseExclusiveDatabaseLock(aDbLock);
                    mLocked.set(false);
                }
            }
            finally {
                if (isSemaphoreAcquired) {
                    releaseSharedGlobalLock();
                }
            }
        }
    }

    /**
     * Unregister the given {@link CancellationPoint}.
     *
     * @param theCancellationPoint         the registered {@link CancellationPoint}.
     * @param theDatabaseName              the associated database name.
     * @throws IllegalArgumentException    if the given database name has an empty string value.
     */
    void unregisterCancellationPoint(final CancellationPoint theCancellationPoint, final String theDatabaseName) {
        checkDatabase(theDatabaseName);
        final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
        if (aCancellationPoints != null) {
            aCancellationPoints.remove(theCancellationPoint);
            LOGGER.debug("Unregistered a cancellation point for {} on {}", theCancellationPoint.getProcessDescription(), theDatabaseName);
            // The entry is dropped once its list is empty, so countCancellationPoint and cancel
            // stop seeing the database.
            mCancellationPoints.computeIfPresent(theDatabaseName, (k, v) -> v.isEmpty() ? null : v);
        }
    }

    /**
     * Cancel all active {@link CancellationPoint} on each database.
     */
    public void cancel() {
        for (String theDatabaseName : mCancellationPoints.keySet()) {
            // The key set is weakly consistent; an entry can disappear between listing and get,
            // hence the null check.
            final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
            if (aCancellationPoints == null) {
                continue;
            }
            for (final CancellationPoint thePoint : aCancellationPoints) {
                try {
                    // A failure from one point is logged and the loop goes on, so the others are
                    // still cancelled.
                    thePoint.cancel();
                }
                catch (final Throwable theException) {
                    LOGGER.info(theException.getMessage(), theException);
                }
            }
        }
    }

    /**
     * Cancel all active {@link CancellationPoint} on a given database.
     *
     * @throws IllegalArgumentException if the given database name has an empty string value.
     */
    public void cancel(String theDatabaseName) {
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
            catch (final Throwable theException) {
                LOGGER.info(theException.getMessage(), theException);
            }
        }
    }

    @Override
    public void dispose() {
        // This check is not atomic with the set below, so two callers can both pass. Only the
        // first to obtain all permits records the trace; a later one returns at the trace check.
        if (mAtomicDisposed) {
            return;
        }
        // Set before the exclusive acquire, so shared callers that obtain a permit from now on
        // refuse to run.
        mAtomicDisposed = true;
        // Issue cancel() first to stop all operations
        this.cancel();

        // Cancelling and waiting first lets running operations finish and return their permits;
        // otherwise the exclusive acquire waits on them for as long as they run.
        this.waitAll();
        try {
            // then wait until all database or regular operations all finished, from now, no more
            // critical operation could proceed.
            acquireExclusiveGlobalLock();
            if (mDisposedStackTrace.get() != null) {
                return;
            }

            // The second pass catches points registered between the first pass and the exclusive
            // acquire.
            this.cancel();

            this.waitAll();

            // Recorded as the cause of every later "System has been disposed" error and as the
            // marker that disposal completed.
            mDisposedStackTrace.set(new RuntimeException());
        }
        catch (final InterruptedException theE) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(theE);
        }
        finally {
            // Runs after an interrupt or an early return too. The permits released here let
            // blocked callers proceed, and the flag makes them fail.
            mCancellationPoints.clear();
            mDatabaseSemaphores.clear();
            releaseExclusiveGlobalLock();
        }
    }

    private void waitAll() {
        for (String theDatabaseName : mCancellationPoints.keySet()) {
            final List<CancellationPoint> aCancellationPoints = mCancellationPoints.get(theDatabaseName);
            if (aCancellationPoints == null) {
                continue;
            }
            for (final CancellationPoint thePoint : aCancellationPoints) {
                try {
                    // Timeouts and other failures are logged and swallowed, so disposal continues;
                    // each point can still take the full timeout.
                    thePoint.wait(mTimeoutInMillis, TimeUnit.MILLISECONDS);
                }
                catch (final Throwable theException) {
                    LOGGER.info(theException.getMessage(), theException);
                }
            }
        }
    }

    @VisibleForTesting
    public int countCancellationPoint(String db) {
        // Returns 0 for a database with no registered points or an unknown name.
        return mCancellationPoints.getOrDefault(db, ImmutableList.of()).size();
    }
}
