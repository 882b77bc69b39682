package com.selrobex.common.curator.framework.locks;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Lock ownership is keyed by transaction ID, not by thread. Release must receive the same ID that
 * acquired the lock, and one transaction may hold at most one lock per instance. Queries can be
 * local or cluster-wide: isAcquired asks about one transaction, while isAcquiredByAny reports
 * whether any holder exists at all.
 */
public interface InterProcessTxLock {

    /**
     * Acquire the mutex. This method blocks until it's the request's turn, the thread is interrupted, or an exception is
     * thrown. Unlike {@link #acquire(UUID, long, TimeUnit)}, this method will block indefinitely.
     *
     * @throws Exception Any ZooKeeper errors or interruptions
     */
    void acquire(UUID theTxId) throws Exception;

    /**
     * Acquires the mutex. This method blocks until it's the request's turn or the timeout has expired.
     * Unlike {@link #acquire(UUID)}, this method will only block for the given amount of time. If the lock is
     * acquired before the timeout expires, this method will return immediately.
     *
     * @return {@code true} if the lock was acquired; {@code false} otherwise
     * @throws Exception Any ZooKeeper errors or interruption
     */
    boolean acquire(UUID theTxId, long theTime, TimeUnit theTimeUnit) throws Exception;

    /**
     * Releases a lock for the given transaction.
     * @param theTxId The transaction which has the lock
     * @throws Exception Any Zookeeper error, or if this transaction doesn't have a lock to release
     */
    void release(UUID theTxId) throws Exception;

    /**
     * Returns {@code true} if any transaction has this lock.
     *
     * @return {@code true} if the lock is acquired
     * @throws IOException Any Zookeeper error
     */
    boolean isAcquiredByAny() throws IOException;

    /**
     * Returns {@code true} if the provided transaction has this lock.
     *
     * @param theTxId The transaction ID to check
     * @return {@code true} if the transaction has this lock
     * @throws IOException Any Zookeeper error
     */
    boolean isAcquired(UUID theTxId) throws IOException;

    /**
     * Releases all of the active transaction locks on the mutex. A convenience method for cleaning up if it's unclear
     * what's been acquired.
     *
     * @throws Exception Any Zookeeper error
     */
    void releaseAll() throws Exception;
}
