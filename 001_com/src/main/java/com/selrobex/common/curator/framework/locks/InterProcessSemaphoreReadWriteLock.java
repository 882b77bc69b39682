/*
 * Builds a cross-process read/write lock from two Curator semaphores under one base path. Readers
 * share a semaphore at R with an effectively unbounded permit count, and a writer takes the single
 * permit at W. Neither semaphore knows about the other, so getLease makes each side wait until the
 * other side has no participant nodes. It then takes a lease and checks again, giving the lease
 * back if the other side got in first. Each lock reports isHeld (held by any process) separately
 * from isAcquiredInThisProcess (held by this instance).
 */
package com.selrobex.common.curator.framework.locks;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Atomics;

import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * <p>
 * A read/write mutex that works across JVMs. n Readers can acquire the lock at the same
 * time as long as there are no writers. The write lock can only be acquired if no readers or writers
 * have acquired the lock.
 * </p>
 */
public class InterProcessSemaphoreReadWriteLock implements StateAwareReadWriteLock {
    /**
     * readLock() and writeLock() return these same instances on every call, so all callers of this
     * object share their lease state.
     */
    private final StateAwareInterProcessLock mReadLock;
    private final StateAwareInterProcessLock mWriteLock;

    /**
     * Child name joined onto the R and W paths in the constructor.
     */
    private static final String LEASE_PARENT = "leases";
    private static final String LEASE_BASE_NAME = "lease-";

    public InterProcessSemaphoreReadWriteLock(CuratorFramework theCuratorFramework, String thePath) throws Exception {
        final String aReadLockPath = thePath + "/R";
        final String aWriteLockPath = thePath + "/W";
        final String aLockPath = thePath + "/RW";
        mReadLock = new ReadLock(theCuratorFramework, aReadLockPath);
        mWriteLock = new WriteLock(theCuratorFramework, aWriteLockPath);

        // Protected ephemeral-sequential nodes go away with the client's session, and the returned
        // names are discarded. creatingParentsIfNeeded makes any missing ancestors, so the R and W
        // nodes exist under thePath once the constructor returns; any failure is thrown from here.
        final ACLBackgroundPathAndBytesable<String> aCreator = theCuratorFramework.create().creatingParentsIfNeeded().withProtection().withMode(CreateMode.EPHEMERAL_SEQUENTIAL);
        aCreator.forPath(aLockPath);
        aCreator.forPath(ZKPaths.makePath(aReadLockPath, LEASE_PARENT));
        aCreator.forPath(ZKPaths.makePath(aWriteLockPath, LEASE_PARENT));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StateAwareInterProcessLock readLock() {
        return mReadLock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StateAwareInterProcessLock writeLock() {
        return mWriteLock;
    }

    private class ReadLock extends AbstractLock {

        private ReadLock(CuratorFramework theCuratorFramework, String thePath) {
                // With Integer.MAX_VALUE permits, readers effectively never block one another;
                // only the write side holds them back.
                super(new InterProcessSemaphoreV2(theCuratorFramework, thePath, Integer.MAX_VALUE));
        }

        @Override
        public boolean acquire(long theTime, TimeUnit theTimeUnit) throws Exception {
            final Lease aAcquiredLease = getLease(mSemaphore, mWriteLock, theTime, theTimeUnit);
            if (aAcquiredLease == null) {
                return false;
            }

            // Each successful acquire pushes its own lease, so one instance can hold several read
            // leases and must call release once per acquire.
            synchronized (this) {
                mLease.push(aAcquiredLease);
            }

            return true;
        }

        @Override
        public void release() throws Exception {
            // The emptiness check and the pop run under one monitor, so two releasing threads
            // cannot both pass the check for the last lease. The most recently pushed lease is the
            // one closed.
            synchronized (this) {
                Preconditions.checkState(!mLease.isEmpty(), "Process as not acquired lock, cannot release");
                mLease.pop().close();
            }
        }

        @Override
        public boolean isAcquiredInThisProcess() {
            synchronized (this) {
                return !mLease.isEmpty();
            }
        }

        @Override
        public boolean isHeld() throws Exception {
            // True when any process, this one included, has a read lease.
            return permits() > 0;
        }

        private int permits() throws Exception {
            try {
                return mSemaphore.getParticipantNodes().size();
            } catch (KeeperException.NoNodeException e) {
                return 0;
            }
        }
    }

    /**
     * Polls theCondition until it is not held, then acquires from theSemaphore with the time that
     * is left. If the other side holds its lock after the acquire, the lease is closed and the
     * wait starts again. Returns null once the budget runs out. Example: with 500 ms and the other
     * side held for 200 ms, about 300 ms is left for the acquire.
     */
    private static Lease getLease(InterProcessSemaphoreV2 theSemaphore,
                                  StateAwareInterProcessLock theCondition,
                                  long theTime,
                                  TimeUnit theTimeUnit) throws Exception {
        // The budget is in milliseconds; acquire() passes Long.MAX_VALUE milliseconds, which
        // toMillis leaves unchanged.
        long aTimeLeft = theTimeUnit.toMillis(theTime);

        long aLastTime = System.currentTimeMillis();
        long aNow ;
        aNow = System.currentTimeMillis();
        aTimeLeft -= (aNow - aLastTime);
        aLastTime = aNow;
        while (true) {
            while (theCondition.isHeld()) {
                // Parks for about a nanosecond between checks, so this loop queries the other
                // side's participants over and over while that side is held.
                LockSupport.parkNanos(1);
                aNow = System.currentTimeMillis();
                aTimeLeft -= (aNow - aLastTime);
                aLastTime = aNow;
                if (aTimeLeft <= 0) {
                    return null;
                }
                aNow = System.currentTimeMillis();
                aTimeLeft -= (aNow - aLastTime);
                aLastTime = aNow;
            }

            // A null result here means the semaphore itself timed out.
            final Lease aLease = theSemaphore.acquire(aTimeLeft, TimeUnit.MILLISECONDS);
            // The other side may have taken its lease between the check and the acquire. If so,
            // give this lease back and wait again.
            if (aLease == null || !theCondition.isHeld()) {
                return aLease;
            }
            // Hands the lease back so the other side is not blocked, then charges the elapsed
            // time, including the acquire, against the budget.
            aLease.close();
            aNow = System.currentTimeMillis();
            aTimeLeft -= (aNow - aLastTime);
            aLastTime = aNow;
            if (aTimeLeft <= 0) {
                return null;
            }
        }
    }

    private class WriteLock extends AbstractLock {
        /**
         * Hides the inherited Stack, so a write lock instance stores at most one lease.
         */
        private final AtomicReference<Lease> mLease = Atomics.newReference();

        private WriteLock(CuratorFramework theCuratorFramework, String thePath) {
                // A single permit allows only one writer across all processes.
                super(new InterProcessSemaphoreV2(theCuratorFramework, thePath, 1));
        }

        @Override
        public boolean acquire(long theTime, TimeUnit theTimeUnit) throws Exception {
            final Lease aLease = getLease(mSemaphore, mReadLock, theTime, theTimeUnit);
            
            if (aLease == null) {
                return false;
            }
            
            // If this instance already stores a lease, the new lease is closed and false is
            // returned rather than being kept.
            if (!mLease.compareAndSet(null, aLease)){
                aLease.close();
                return false;
            }
            
            return true;
        }

        @Override
        public void release() throws Exception {
            Preconditions.checkState(isAcquiredInThisProcess(), "Process has not acquired lock, cannot release");
            // getAndSet clears the field atomically. The null check covers another thread having
            // released between the state check and this line.
            final Lease aLease = mLease.getAndSet(null);
            
            if (aLease != null)  {
                aLease.close();
            }
        }

        @Override
        public boolean isAcquiredInThisProcess() {
            return mLease.get() != null;
        }

        @Override
        public boolean isHeld() throws Exception {
            try {
                return mSemaphore.getParticipantNodes().size() > 0;
            } catch (KeeperException.NoNodeException e) {
                return false;
            }
        }
    }

    /**
     * Holds the semaphore, the lease stack used by ReadLock, and the last data set on the lock.
     */
    private static abstract class AbstractLock implements InterProcessLock, InterProcessLockWithData, StateAwareInterProcessLock {
        protected final InterProcessSemaphoreV2 mSemaphore;
        protected final Stack<Lease> mLease = new Stack<Lease>();

        /**
         * Local copy of the last setData value; it stays null until setData is called.
         */
        private volatile byte[] mData;

        protected AbstractLock(InterProcessSemaphoreV2 theSemaphore) {
            mSemaphore = theSemaphore;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final byte[] getData() {
            // Returns the locally kept value, not data read back from any lease node.
            return mData;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void setData(byte[] theData) {
            mData = theData;
            // The value is also passed to the semaphore for the lease nodes it creates.
            mSemaphore.setNodeData(mData);
        }

        /**
         * Being final, this makes both locks block through their own timed acquire and so through
         * getLease.
         */
        public final void acquire() throws Exception {
            // waits with the largest possible timeout
            acquire(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }

    }
}
