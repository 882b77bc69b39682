/*
 * Exposes paired read and write locks, each an inter-process transaction lock.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.common.curator.framework.locks.InterProcessTxLock;

public interface DistributedReadWriteTxLock {
    InterProcessTxLock readLock();
    InterProcessTxLock writeLock();
}
