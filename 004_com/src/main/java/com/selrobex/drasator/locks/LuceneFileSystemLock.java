package com.selrobex.drasator.locks;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.NativeFSLockFactory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system lock. Uses Lucene's NativeFSLockFactory to lock Drasator's home and database
 * directories from being used more than once at the same time by separate Drasator instances.
 * <p>
 * The lock file {@link #mLockFile} is created in the directory {@link #mPath}. The file name for {@link #mLockFile} is
 * {@link #mLockName}. The convention is that they are the same thing, although they don't have to be. Note that the
 * lock is not removed when the lock file is removed and that creating a new {@link Lock} in the marked directory
 * will create a new file with the given name. In order to really unlock the database, {@link Lock#close()} must be
 * called.
 * </p>
 */
final class LuceneFileSystemLock implements FileSystemLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(LuceneFileSystemLock.class);

    /**
     * Null until tryLock succeeds. When non-null, this instance holds the lock.
     */
    private Lock mSystemLock;
    private final Path mPath;
    private final File mLockFile;
    private final String mLockName;

    LuceneFileSystemLock(Path theLockDirPath, String theLockName) {
        mPath = theLockDirPath;
        mLockFile = new File(theLockDirPath.toFile(), theLockName);
        mLockName = theLockName;
    }

    @Override public String lockName() {
        return mLockName;
    }

    @Override public Path lockPath() {
        return mLockFile.toPath();
    }

    @Override
    public void tryLock() throws DrasatorLockObtainException {
        try {
            // A tryLock while this instance holds the lock fails this check. It is reported as
            // DrasatorLockObtainException, the same as a lock held by another process.
            Preconditions.checkState(mSystemLock == null, "Lock has already been acquired");
            mSystemLock = NativeFSLockFactory.INSTANCE.obtainLock(new SimpleFSDirectory(mPath), mLockName);
        } catch (LockObtainFailedException | IllegalStateException e) {
            throw new DrasatorLockObtainException(e.getMessage(), e);
        } catch (IOException e) {
            // Other I/O failures escape unchecked, wrapped in a RuntimeException. KernelLock
            // relies on the IOException cause.
            Throwables.propagate(e);
        }
    }

    @Override
    public void unlock() {
        try {
            // Calling unlock before any successful tryLock does nothing.
            if (mSystemLock != null) {
                mSystemLock.close();
            }
        } catch (IOException e) {
            // If close fails, the lock file is deleted by path instead. If that also fails, the
            // failure is only logged and unlock still returns normally.
            try {
                Files.deleteIfExists(mPath.resolve(mLockName));
            } catch (IOException e1) {
                LOGGER.warn(String.format("Unable to remove lock '%s' for the directory " + mPath.toString() + " during shutdown. You may delete this file by hand to unlock your home directory.", mLockName));
            }
        }
        mSystemLock = null;
    }
}
