package com.selrobex.drasator.icv;

import com.selrobex.drasator.DrasatorException;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Template for constraint stores. Every public mutator runs under the write lock and reads run
 * under the read lock, so subclasses write the underscore methods and changeConstraints without
 * locking of their own.
 */
public abstract class AbstractConstraintDb implements ConstraintDb {

    /**
     * The type of change to apply
     */
    protected static enum ChangeType {
        /**
         * Add the new values
         */
        Add,
        /**
         * Remove the old values
         */
        Remove;
    }

    /**
     * The lock guarding access to the db
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    @Override
    public final void addConstraints(final Iterable<Constraint> theConstraints) throws DrasatorException {
        mLock.writeLock().lock();
        try {
            changeConstraints(ChangeType.Add, theConstraints);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public final void removeConstraints(final Iterable<Constraint> theConstraints) throws DrasatorException {
        mLock.writeLock().lock();
        try {
            changeConstraints(ChangeType.Remove, theConstraints);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public final void clearConstraints() throws DrasatorException {
        mLock.writeLock().lock();
        try {
            _clearConstraints();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public final Iterable<Constraint> getConstraints() throws DrasatorException {
        mLock.readLock().lock();
        try {
            // The read lock is released as soon as this returns, so iterating the returned
            // constraints afterwards is not covered by the lock.
            return _getConstraints();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Get the constraints that have been stored
     *
     * @return iterable over the constraints
     * @throws DrasatorException
     */
    protected abstract Iterable<Constraint> _getConstraints() throws DrasatorException;

    /**
     * Clear the constraints
     *
     * @throws DrasatorException
     */
    protected abstract void _clearConstraints() throws DrasatorException;

    /**
     * Apply the change to the constraints based on the ChangeType
     *
     * @param theType
     * @param theConstraints
     */
    protected abstract void changeConstraints(ChangeType theType, Iterable<Constraint> theConstraints) throws DrasatorException;
}
