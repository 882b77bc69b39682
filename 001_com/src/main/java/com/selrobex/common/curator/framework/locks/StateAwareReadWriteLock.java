package com.selrobex.common.curator.framework.locks;

/**
 * <p>
 * ReadWriteLock with isHeld methods
 * </p>
 */
interface StateAwareReadWriteLock extends ReadWriteLock {
    /**
     * {@inheritDoc}
     */
    @Override
    StateAwareInterProcessLock writeLock();

    /**
     * {@inheritDoc}
     */
    @Override
    StateAwareInterProcessLock readLock();
}
