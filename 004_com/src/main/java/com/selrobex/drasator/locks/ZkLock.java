/*
 * Wraps a directory file lock for one server and turns a failure to obtain it into an unchecked
 * exception whose message names the server id; unlock releases the directory lock.
 */
package com.selrobex.drasator.locks;

import java.io.File;

final class ZkLock implements InterProcessLock {

    private final FileSystemLock mDirLock;
    private final long mServerId;

    ZkLock(File theHomeDir, String theLockName, long theServerId) {
        mDirLock = InterProcessLocks.fileSystem(theHomeDir.toPath(), theLockName);
        mServerId = theServerId;
    }

    @Override
    public void tryLock() throws DrasatorLockObtainException {
        try {
            mDirLock.tryLock();
        } catch (DrasatorLockObtainException e) {
            throw new RuntimeException("There is a zookeeper instance already running for server id: " + mServerId);
        }
    }

    @Override
    public void unlock() {
        mDirLock.unlock();
    }
}
