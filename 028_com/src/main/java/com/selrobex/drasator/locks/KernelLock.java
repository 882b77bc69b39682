/*
 * Guards a system directory against use by more than one process, through a file lock named
 * system.lock inside that directory. tryLock either succeeds and records the lock, or reports the
 * failure to stderr. When the lock is already held, it exits the JVM. For other runtime errors, it
 * logs and rethrows. unlock releases the file lock and clears the recorded state.
 */
package com.selrobex.drasator.locks;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class <code>KernelLock</code> is an LockFile for the KernelSystem
 *
 */
public final class KernelLock implements InterProcessLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(KernelLock.class);

    private static final String LOCK_NAME = "system.lock";

    private final FileSystemLock mFileSystemLock;

    /**
     * Set only after the file lock is obtained, so it stays false whenever tryLock fails.
     */
    private boolean mLocked = false;

    KernelLock(File theSystemDir) {
        mFileSystemLock = InterProcessLocks.fileSystem(theSystemDir.toPath(), LOCK_NAME);
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void tryLock() throws DrasatorLockObtainException {
        try {
            mFileSystemLock.tryLock();
            mLocked = true;
        } catch (DrasatorLockObtainException e) {
            // A held lock is not rethrown: passing null makes logError print the message and exit
            // with status 1.
            logError("Drasator home is currently locked, cannot start kernel. Multiple instances of Drasator cannot use the same home directory. \n" +
                     "Shut down the running Drasator server before starting another. The process ID for a running Drasator server is stored in the \n" +
                     "drasator.pid file under DRASATOR_HOME directory. If that file does not exist, you can use standard system tools to find the \n" +
                     "process holding the lock on %s.", null);
        }
        catch (RuntimeException e) {
            // The IO case only changes the message; both branches log and rethrow the same
            // exception.
            if (e.getCause() instanceof IOException) {
                logError("There was a fatal error locking the system directory. The system directory may already be locked. If you have another Drasator server running, \n" +
                         "you may not start a new one. If no other server is running and the lock file is not present, there was an indeterminate IO problem when \n" +
                         "creating the lock.", e);

            } else {
                logError("There was a runtime error trying to get KernelLock at %s", e);
            }
        }
    }

    private <E extends Exception> void logError(String theMsg, E theException) throws E {
        // %s becomes the absolute lock path; a message without %s prints unchanged, since
        // String.format ignores extra arguments.
        String aMsg = String.format(theMsg, mFileSystemLock.lockPath().toAbsolutePath().toString());
        System.err.println(aMsg);
        if (theException != null) {
            LOGGER.error(aMsg, theException);
            throw theException;
        } else {
            System.exit(1);
        }
    }

    public void unlock() {
        // If the release throws, the flag is not cleared and stays true.
        mFileSystemLock.unlock();
        mLocked = false;
    }

}
