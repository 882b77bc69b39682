/*
 * Gives access to a read lock and a write lock as DistributedLock objects.
 */
package com.selrobex.drasator.pack.replication.util;

public interface DistributedReadWriteLock {
    public DistributedLock readLock();

    public DistributedLock writeLock();
}
