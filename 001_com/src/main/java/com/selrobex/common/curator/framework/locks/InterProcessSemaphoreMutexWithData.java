package com.selrobex.common.curator.framework.locks;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.zookeeper.KeeperException;

/**
 * <p>
 * Mutex backed by a single-permit {@link InterProcessSemaphoreV2} that exposes the data associated
 * with the underlying lease held by the lock.
 * </p>
 */
public class InterProcessSemaphoreMutexWithData implements InterProcessLockWithData, StateAwareInterProcessLock {
    /**
     * One permit, so across every process using this path at most one lease exists at a time.
     */
    private final InterProcessSemaphoreV2 mSemaphore;
    /**
     * Volatile so other threads see the current lease. Null means this instance does not hold the
     * mutex.
     */
    private volatile Lease mLease;

    /**
     * @param theClient     the client
     * @param thePath       path for the lock
     */
    public InterProcessSemaphoreMutexWithData(CuratorFramework theClient, String thePath)
    {
        mSemaphore = new InterProcessSemaphoreV2(theClient, thePath, 1);
    }

    /**
     * Acquire the mutex - blocking until it's available. Each call to acquire must be balanced by a call
     * to {@link #release()}
     *
     * @throws Exception ZK errors, interruptions, etc.
     */
    public void acquire() throws Exception
    {
        mLease = mSemaphore.acquire();
    }

    /**
     * Acquire the mutex - blocks until it's available or the given time expires. Each call to acquire
     * that returns true must be balanced by a call to {@link #release()}
     *
     * @param time time to wait
     * @param unit time unit
     * @return true if the mutex was acquired, false if not
     * @throws Exception ZK errors, interruptions, etc.
     */
    @Override
    public boolean acquire(long time, TimeUnit unit) throws Exception
    {
        final Lease aAcquiredLease = mSemaphore.acquire(time, unit);
        // A null lease means the wait timed out. mLease is left as it was.
        if (null == aAcquiredLease) {
            return false;
        } else {
            mLease = aAcquiredLease;
            return true;
        }
    }

    /**
     * Release the mutex.
     *
     * @throws Exception if the mutex is not acquired or closing the lease fails
     */
    @Override
    public void release() throws Exception
    {
        Preconditions.checkState(mLease != null, "Not acquired");
        try {
            mLease.close();
        } finally {
           // Cleared in finally, so even if close throws, the mutex reports not acquired and a
           // second release fails the precondition.
           mLease = null;
        }
    }

    /**
     * Return true if the mutex is acquired in this JVM
     *
     * @return true/false
     */
    @Override
    public boolean isAcquiredInThisProcess()
    {
        return mLease != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getData() throws Exception {
        // Read the volatile once, so the null check and getData use the same lease even if release
        // runs meanwhile.
        final Lease aLease = mLease;
        // Not held here gives an empty array, never null.
        return aLease == null
               ? ArrayUtils.EMPTY_BYTE_ARRAY
               : aLease.getData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(byte[] theData) {
        // Stored on the semaphore, not on mLease. getData reads from the current lease instead.
        mSemaphore.setNodeData(theData);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHeld() throws Exception {
        try {
            // Counts participants in every process, not just this one. A missing lock node means
            // nobody holds it.
            return mSemaphore.getParticipantNodes().size() > 0;
        } catch (KeeperException.NoNodeException e) {
            return false;
        }
    }
}
