package com.selrobex.drasator.locks;

/**
 * Cross-process lock. Acquire with tryLock and release with unlock.
 */
public interface InterProcessLock {

    /**
     * Try to get a lock.
     */
    void tryLock() throws DrasatorLockObtainException;

    /**
     * Release the lock.
     */
    void unlock();
}
