/*
 * Static factories that each construct one lock implementation from their arguments and return it,
 * keeping no state of their own between calls.
 */
package com.selrobex.drasator.locks;

import java.io.File;
import java.nio.file.Path;

public final class InterProcessLocks {
    public static InterProcessLock forZooKeeper(File theDir, String theLockName, long theServerId) {
        return new ZkLock(theDir, theLockName, theServerId);
    }

    public static InterProcessLock forKernel(File theHomeDir) {
        return new KernelLock(theHomeDir);
    }

    public static FileSystemLock fileSystem(Path theDirToLock, String theLockFilename) {
        return new LuceneFileSystemLock(theDirToLock, theLockFilename);
    }
}
