/*
 * Adapts a NonReentrantCuratorReadWriteLock to the DistributedReadWriteTxLock interface by
 * wrapping its read and write sides in two CuratorTxLock objects. Both wrappers are built once in
 * the constructor and handed out by the accessors. Each is labelled with the base label plus a
 * ".READ" or ".WRITE" suffix, and answers isAcquired by asking the matching side of the shared
 * lock.
 */
package com.selrobex.common.curator.framework.locks;

import com.selrobex.drasator.pack.replication.impl.zookeeper.CuratorTxLock;
import com.selrobex.drasator.pack.replication.util.DistributedReadWriteTxLock;

import java.io.IOException;
import java.util.UUID;

public class CuratorReadWriteTxLock implements DistributedReadWriteTxLock {

    private final NonReentrantCuratorReadWriteLock mRWLock;
    private final CuratorTxLock mReadLock;
    private final CuratorTxLock mWriteLock;

    public CuratorReadWriteTxLock(String theBaseLabel, NonReentrantCuratorReadWriteLock theRwLock) {
        mRWLock = theRwLock;
        mReadLock = new CuratorTxLock(theBaseLabel + ".READ", mRWLock.readLock()) {
            // Looks up readLock() on the shared lock at each call, so the answer is always
            // whatever that side reports for the transaction.
            @Override
            public boolean isAcquired(UUID theTxId) throws IOException {
                return mRWLock.readLock().isAcquired(theTxId);
            }
        };
        mWriteLock = new CuratorTxLock(theBaseLabel + ".WRITE", mRWLock.writeLock()) {
            @Override
            public boolean isAcquired(UUID theTxId) throws IOException {
                return mRWLock.writeLock().isAcquired(theTxId);
            }
        };
    }

    @Override
    public CuratorTxLock readLock() {
        return mReadLock;
    }

    @Override
    public CuratorTxLock writeLock() {
        return mWriteLock;
    }


}
