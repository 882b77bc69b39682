/*
 * Guards a home directory against a second running server by taking a file lock named system.lock
 * inside it and tracking whether that lock is held. tryLock delegates to the file lock; when the
 * lock is held elsewhere it prints guidance to standard error and ends the process with status 1,
 * while runtime failures are logged and rethrown. unlock releases the file lock and clears the
 * flag.
 */
package com.selrobex.drasator.locks;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drasator kernel lock. {@link #tryLock()} uses mFileSystemLock to create file lock.
 */
public final class KernelLock implements InterProcessLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(KernelLock.class);

    private static final String LOCK_NAME = "system.lock";

    private final FileSystemLock mFileSystemLock;

    /**
     * Set only after the file lock is obtained. Cleared again when the lock is released by
     * unlock.
     */
    private boolean mLocked = false;

    /**
     * Package-private; instances come from InterProcessLocks.forKernel, which passes the home
     * directory.
     */
    KernelLock(File theSystemDir) {
        mFileSystemLock = InterProcessLocks.fileSystem(theSystemDir.toPath(), LOCK_NAME);
    }

    public boolean isLocked() {
        return mLocked;
    }

    @Override
    public void tryLock() throws DrasatorLockObtainException {
        try {
            mFileSystemLock.tryLock();
            // Reached only when the file lock was obtained, so isLocked stays false after any
            // failure.
            mLocked = true;
        } catch (DrasatorLockObtainException e) {
            // Passing null makes logError exit the process instead of throwing, so this branch
            // never returns to the caller.
            logError("Drasator home is currently locked, cannot start kernel.  Multiple instances of Drasator cannot use the same home directory, \n"
                    + "shutdown the current Drasator server before starting another.  If no other server is running and the Drasator home directory \n"
                    + "appears to be locked, you may remove the file '%s' from your Drasator home directory to remove the lock.", null);
        } catch (RuntimeException e) {
            // The file lock wraps I/O failures in a RuntimeException, so the cause tells them
            // apart from other runtime errors.
            if (e.getCause() instanceof IOException) {
                logError("There was a fatal error locking the system directory.  The system directory may already be locked. If you have another server running, you may not start a new one. If\n"
                                + "there is no other server running, the lock file '%s' may not have been correctly cleaned up.  You can safely\n"
                                + "delete the lock file from your Drasator home directory and try again.  If no other server is running and the lock file is not present, there\n"
                                + "was an indeterminate IO problem when creating the lock.",
                        e);
            } else {
                logError("There was a runtime error trying to get KernelLock at %s", e);
            }
        }
    }

    /**
     * Fills the single %s with the absolute lock file path and prints to standard error; a
     * non-null exception is also logged and rethrown with its own type through E, while null exits
     * with status 1.
     */
    private <E extends Exception> void logError(String theMsg, E theException) throws E {
        String aMsg = String.format(theMsg, mFileSystemLock.lockPath().toAbsolutePath().toString());
        System.err.println(aMsg);
        if (theException != null) {
            LOGGER.error(aMsg, theException);
            throw theException;
        } else {
            System.exit(1);
        }
    }

    @Override
    public void unlock() {
        mFileSystemLock.unlock();
        mLocked = false;
    }
}
