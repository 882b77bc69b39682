/*
 * Provides a ZooKeeper mutex, built on Curator's LockInternals, in which each transaction UUID
 * rather than each thread owns at most one lock node. Acquiring goes through internalLock, which
 * gets a node path from CuratorLockUtils.attemptLock and records it in mTxLockPaths keyed by
 * transaction. Release looks the path up there, releases it and removes the entry. isAcquired
 * consults only that in-memory map, so it covers locks taken through this instance.
 * isAcquiredByAny and getParticipantNodes instead read the participant nodes from ZooKeeper under
 * basePath.
 */
package com.selrobex.common.curator.framework.locks;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.CuratorLockUtils;
import org.apache.curator.framework.recipes.locks.LockInternals;
import org.apache.curator.framework.recipes.locks.LockInternalsDriver;
import org.apache.curator.framework.recipes.locks.StandardLockInternalsDriver;
import org.apache.curator.utils.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A non-reentrant variation of an Apache Curator InterProcessMutex.
 * That is, the same thread/transaction can not acquire the same lock
 * more than once.
 */
public class NonReentrantMutex implements InterProcessTxLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(NonReentrantMutex.class);

    /**
     * Built from the client, driver, path, lock name and lease count; every attempt and release of
     * a node goes through it.
     */
    private final LockInternals internals;

    private final String basePath;

    private final CuratorFramework client;

    private final String lockName;

    /**
     * Used again by getParticipantNodes, which must read nodes with the same driver that created
     * them.
     */
    private LockInternalsDriver driver;

    // Locks the resource. Each transaction can hold only one lock.
    private final ConcurrentMap<UUID, String> mTxLockPaths = Maps.newConcurrentMap();

    /**
     * Node-name prefix that the public constructors pass as lockName; getParticipantNodes filters
     * on the same name.
     */
    private static final String LOCK_NAME = "lock-";

    /**
     * @param client the client
     * @param path the path to lock
     */
    public NonReentrantMutex(CuratorFramework client, String path) {
        this(client, path, new StandardLockInternalsDriver());
    }

    /**
     * @param client the client
     * @param path   the path to lock
     * @param driver lock driver
     */
    public NonReentrantMutex(CuratorFramework client, String path, LockInternalsDriver driver) {
        // A lease count of 1 makes this a mutex, since only one node can hold the lock at a time.
        this(client, path, LOCK_NAME, 1, driver);
    }

    NonReentrantMutex(CuratorFramework client, String path, String lockName, int maxLeases, LockInternalsDriver driver) {
        // validatePath rejects a malformed ZooKeeper path with an exception before any lock state
        // is built.
        basePath = PathUtils.validatePath(path);
        internals = CuratorLockUtils.newLockInternals(client, driver, path, lockName, maxLeases);
        this.client = client;
        this.lockName = lockName;
        this.driver = driver;
    }

    @Override
    public void acquire(UUID theTxId) throws Exception {
        // Long.MAX_VALUE days stands in for an unbounded wait, and a false result from the timed
        // form is reported as an IOException naming basePath.
        if (!acquire(theTxId, Long.MAX_VALUE, TimeUnit.DAYS)) {
            throw new IOException("Lost connection while trying to acquire lock: " + basePath);
        }
    }

    @Override
    public boolean acquire(UUID theTxId, long theTime, TimeUnit theTimeUnit) throws Exception {
        return internalLock(theTxId, theTime, theTimeUnit);
    }

    @Override
    public boolean isAcquiredByAny() throws IOException {
        // Counts the nodes in ZooKeeper, so unlike isAcquired it also sees locks held by other
        // processes.
        return getParticipantNodes().size() > 0;
    }

    @Override
    public boolean isAcquired(UUID theTxId) {
        return mTxLockPaths.containsKey(theTxId);
    }

    @Override
    public void releaseAll() throws Exception {
        // Iterating a concurrent map's key set tolerates the removals that release makes inside
        // this loop.
        for (UUID aKey : mTxLockPaths.keySet()) {
            release(aKey);
        }
    }

    /**
     * Perform one release of the mutex.
     */
    @Override
    public void release(UUID theTxId) throws Exception {
        String aLockPath = mTxLockPaths.get(theTxId);
        if (aLockPath == null) {
            // An unknown transaction, including one already released, is rejected here before
            // ZooKeeper is touched.
            throw new IllegalMonitorStateException("There is no lock for tx: " + theTxId.toString());
        }
        try {
            CuratorLockUtils.releaseLock(aLockPath, internals);
        } finally {
            mTxLockPaths.remove(theTxId);
        }
    }

    public Collection<String> getParticipantNodes() throws IOException {
        try {
            return LockInternals.getParticipantNodes(client, basePath, lockName, driver);
        } catch (Exception theE) {
            // Unwraps to the root cause: an IOException root is rethrown as it is, and any other
            // cause is wrapped in a new IOException.
            Throwable t = Throwables.getRootCause(theE);
            Throwables.propagateIfInstanceOf(t, IOException.class);
            throw new IOException(t);
        }
    }

    /**
     * Subclasses can override this to provide additional (and presumably identifying) data into the lock node
     *
     * @return Node data
     */
    protected byte[] getLockNodeBytes() {
        return null;
    }

    private boolean internalLock(UUID theTxId, long time, TimeUnit unit) throws Exception {
        String aLockPath = CuratorLockUtils.attemptLock(internals, getLockNodeBytes(), time, unit);
        LOGGER.debug("tx {} got lock {}", theTxId, aLockPath);
        // A null path from attemptLock means the wait ended without the lock, reported as false.
        if (aLockPath == null) {
            LOGGER.warn("tx {} failed to get the lock, it was null", theTxId);
            return false;
        }
        // putIfAbsent makes check-and-record atomic. If the tx already holds a path, the node just
        // obtained is released, the earlier path is kept and the call still returns true.
        String aExistingLockPath = mTxLockPaths.putIfAbsent(theTxId, aLockPath);
        if (aExistingLockPath != null) {
            LOGGER.warn("tx {} already has lock {}, releasing {}", theTxId, aExistingLockPath, aLockPath);
            CuratorLockUtils.releaseLock(aLockPath, internals);
            return true;
        }
        return true;
    }
}
