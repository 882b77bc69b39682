package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 *     Base class for SystemInfo implementations managing index names and shared information.
 * </p>
 *
 *
 */
abstract class AbstractSystemInfo implements SystemInfo {

    /**
     * All operations get a read lock; modifications save() and close() get a write lock.
     */
	private ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * True if close() has been called previously.
     */
    protected AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * By default no admin transaction is tracked. The getter returns null and the update ignores
     * its argument.
     */
    @Override
    public UUID getLastAdminTx() { return null; };
    @Override
    public void updateLastAdminTx(UUID txId) { };

    /**
     * Called by the base class to change state while the write lock is held
     */
    protected abstract void _read() throws DrasatorException;

    /**
     * Called by the base class to change state while the write lock is held
     */
    protected abstract void _save() throws DrasatorException;

    /**
     * Called by the base class to change state while the write lock is held
     */
    protected abstract void _close() throws DrasatorException;

    /**
     * Called by the base class to change state while the write lock is held
     */
    protected abstract void _add(final IndexInfo theInfo) throws DrasatorException;

    /**
     * Called by the base class to change state while the write lock is held
     */
    protected abstract boolean _delete(final String theName) throws DrasatorException;

    /**
     * Called by the base class to change state while the read lock is held
     */
    protected abstract IndexInfo _getInfo(final String theName) throws DrasatorException;

    /**
     * Called by the base class to change state while the read lock is held
     */
    protected abstract Collection<String> _list() throws DrasatorException;

    /**
     * Called by the base class to change state while the read lock is held
     */
    protected abstract int _size() throws DrasatorException;

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> list() throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot list, system closed.");
        Lock aReadLock = mLock.readLock();
        aReadLock.lock();
        try {
            return _list();
        } finally {
            aReadLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save() throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot save, system closed.");
        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        try {
            _save();
        } finally {
            aWriteLock.unlock();
        }
    }

    @Override
    public void close() throws DrasatorException {
        // The flag is set before the lock is taken, so a second concurrent close returns at once
        // without waiting for the first. _save is called directly because save() would now reject
        // the closed system. State is saved before _close releases it.
        if (!mClosed.compareAndSet(false, true)) { return; } // Ensure that _save()/_close() is called at most once.
        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        try {
            _save();
            _close();
        } finally {
            aWriteLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean delete(final String theName) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot delete, system closed.");
        Preconditions.checkNotNull(theName, "Cannot delete info for a null name");

        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();

        try {
            boolean aResult = _delete(theName);
            if (aResult) {
                // save() takes the write lock again; ReentrantReadWriteLock lets the holder
                // reenter. Storage is written only when something was actually deleted.
                save();
            }
            return aResult;
        } finally {
            aWriteLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final IndexInfo getInfo(final String theName) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot get system information, system closed.");
        Preconditions.checkNotNull(theName, "Cannot check system information for a null name");
        Lock aReadLock = mLock.readLock();
        aReadLock.lock();
        try {
            return _getInfo(theName);
        } finally {
            aReadLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int size() throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot get size, system closed.");
        Lock aReadLock = mLock.readLock();
        aReadLock.lock();
        try {
            return _size();
        } finally {
            aReadLock.unlock();
        }
    }

    /**
     * Get the IndexInfo from the collection of DatabaseInfo.
     *
     * @param theName the name of the index to get
     * @return the corresponding index information
     */
    private IndexInfo getExistingInfo(final String theName) throws DrasatorException {
        // getInfo takes the read lock. A missing name becomes a DrasatorException instead of null.
        final IndexInfo aInfo = getInfo(theName);

        if (aInfo == null) {
            throw new DrasatorException(String.format("Database '%s' does not exist.", theName));
        }

        return aInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void add(final IndexInfo theInfo) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot add, system closed.");
        Preconditions.checkNotNull(theInfo, "Cannot add null index information");

        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        try {

            // getInfo takes the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock permits. An existing name is rejected before _add runs.
            if (getInfo(theInfo.getName()) != null) { // Check for pre-existence
                throw new IllegalArgumentException("Cannot re-add index information");
            }

            _add(theInfo);

            save();
        } finally {
            aWriteLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> boolean set(final String theName, final MetaProperty<T> theDrasatorOption, final T theValue) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot set configuration option, system closed.");
        Preconditions.checkNotNull(theName, "Cannot db name whose property is to be set must be specified");
        Preconditions.checkNotNull(theDrasatorOption, "Cannot set a null property");
        Preconditions.checkNotNull(theValue, "Property to set must have a value");

        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        try {
        // Existence and the online state are checked after the write lock is taken.
        final IndexInfo theInfo = getExistingInfo(theName);
        Boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);

        boolean isChangingOnline = theDrasatorOption.equals(DatabaseOptions.ONLINE);
        // Options marked writable-online may change on an online database; every other option
        // needs it offline.
        boolean canChangeOnline = theDrasatorOption instanceof ConfigProperty && ((ConfigProperty)theDrasatorOption).isWritableOnline();
        if (isChangingOnline) {
            // Setting ONLINE to the state it already has returns false and writes nothing.
            if (theValue.equals(isOnline)) {
                // attempting to bring an online database online or offline database offline: no-op
                return false;
            }
        } else {
            // normal options require offline db
            if (isOnline && !canChangeOnline) {
                throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theName, theDrasatorOption, theValue));
            }
        }

            boolean aOptionChanged = false;

            // Checked before any change, so a non-database option leaves the stored state
            // untouched.
            if (!theDrasatorOption.isDatabase()) {
                throw new DrasatorException("Illegal option, can only set database options");
            }

            // Changes go to a copy, so the current IndexInfo's options are not modified. _add is
            // called directly to store the new options under the existing name, bypassing add()'s
            // duplicate check.
            final Metadata aOptions = theInfo.getOptions().copy();

            // Save only when the value differs. An equal value returns false.
            if (!theValue.equals(aOptions.get(theDrasatorOption))) {
                _add(IndexInfo.create(aOptions.set(theDrasatorOption, theValue)));
                save();
                aOptionChanged = true;
            }

            return aOptionChanged;
        } finally {
            aWriteLock.unlock();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String restore(IndexBackup theBackup) throws DrasatorException {
        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();
        try {
            // _read reloads state from the restored data under the same write lock, so readers
            // never see the state between restore and reload. No closed check is made here.
            final String aResult = _restore(theBackup);
            _read();
            return aResult;
        } finally {
            aWriteLock.unlock();
        }
    }

    /**
     * Called by the base class to change state while the write lock is held
     */
    protected abstract String _restore(IndexBackup theBackup) throws DrasatorException;
}
