/*
 * Adapts a NonReentrantCuratorReadWriteLock to the DistributedReadWriteLock interface by wrapping
 * its read and write locks as CuratorLock objects labelled baseLabel plus ".READ" or ".WRITE".
 * Both wrappers are built once in the constructor, and readLock and writeLock return those same
 * instances.
 */
package com.selrobex.common.curator.framework.locks;

import com.selrobex.drasator.pack.replication.impl.zookeeper.CuratorLock;
import com.selrobex.drasator.pack.replication.util.DistributedLock;
import com.selrobex.drasator.pack.replication.util.DistributedReadWriteLock;

import java.io.IOException;

public class CuratorReadWriteLock implements DistributedReadWriteLock {
    private final NonReentrantCuratorReadWriteLock rwLock;
    private final CuratorLock readLock;
    private final CuratorLock writeLock;

    public CuratorReadWriteLock(final String baseLabel, final NonReentrantCuratorReadWriteLock theRwLock) {
        rwLock = theRwLock;
        // isHeld is overridden to report the wrapped lock's own isAcquired state; the write
        // wrapper below does the same.
        readLock = new CuratorLock(baseLabel + ".READ", rwLock.readLock()) {
            @Override
            public boolean isHeld() throws IOException {
                return rwLock.readLock().isAcquired();
            }
        };
        writeLock = new CuratorLock(baseLabel + ".WRITE", rwLock.writeLock()) {
            @Override
            public boolean isHeld() throws IOException {
                return rwLock.writeLock().isAcquired();
            }
        };
    }

    @Override
    public DistributedLock readLock() {
        return readLock;
    }

    @Override
    public DistributedLock writeLock() {
        return writeLock;
    }
}
