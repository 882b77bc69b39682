/*
 * Static factories for the lock kinds: fileSystem gives a Lucene native file lock on a directory
 * and file name, forKernel a lock on a fixed lock file in a home directory, and forZooKeeper a
 * directory lock tied to a server id.
 */
package com.selrobex.drasator.locks;

import java.io.File;
import java.nio.file.Path;

public final class InterProcessLocks {

    /**
     * File system lock
     */
    public static FileSystemLock fileSystem(Path theDirToLock, String theLockFilename) {
        return new LuceneFileSystemLock(theDirToLock, theLockFilename);
    }

    /**
     * Kernel lock
     */
    public static KernelLock forKernel(File theHomeDir) {
        return new KernelLock(theHomeDir);
    }

    /**
     * Zookeeper lock
     */
    public static InterProcessLock forZooKeeper(File theDir, String theLockName, long theServerId) {
        return new ZkLock(theDir, theLockName, theServerId);
    }
}
