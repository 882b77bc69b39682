/*
 * Guards a directory with a Lucene simple-filesystem lock file named at construction. tryLock
 * stores the obtained Lucene lock in a field and unlock closes and clears it, so one instance
 * holds at most one lock at a time.
 */
package com.selrobex.drasator.locks;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LuceneFileSystemLock implements FileSystemLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(LuceneFileSystemLock.class);

    /**
     * Null while not held; it decides both whether tryLock may proceed and whether unlock has
     * anything to release.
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

    @Override
    public String lockName() {
        return mLockName;
    }

    @Override
    public Path lockPath() {
        return mLockFile.toPath();
    }

    @Override
    public void tryLock() throws DrasatorLockObtainException {
        try {
            // A tryLock while this instance holds the lock throws IllegalStateException here. The catch
            // below turns that into DrasatorLockObtainException, so it is reported like a lock held
            // elsewhere.
            Preconditions.checkState(mSystemLock == null, "Lock has already been acquired");
            // A new SimpleFSDirectory is built on each call; an already existing lock file
            // surfaces as LockObtainFailedException.
            mSystemLock = SimpleFSLockFactory.INSTANCE.obtainLock(new SimpleFSDirectory(mPath), mLockName);
        } catch (LockObtainFailedException | IllegalStateException e) {
            throw new DrasatorLockObtainException(e.getMessage(), e);
        } catch (IOException e) {
            // Other I/O failures are rethrown unchecked instead of as a lock exception.
            Throwables.propagate(e);
        }
    }

    @Override
    public void unlock() {
        // A second unlock, or one without a lock, returns without touching the file.
        if (mSystemLock == null) {
            return;
        }
        try {
            mSystemLock.close();
        } catch (IOException e) {
            try {
                // If closing fails, deleting the lock file by name is the fallback.
                Files.deleteIfExists(mPath.resolve(mLockName));
            } catch (IOException e1) {
                LOGGER.warn(String.format("Unable to remove lock '%s' for the directory " + mPath.toString() +
                                          " during shutdown. You may delete this file by hand to unlock your home directory.", mLockName));
            }
        }
        // Cleared even when both close and delete failed, so tryLock can be attempted again.
        mSystemLock = null;
    }
}
