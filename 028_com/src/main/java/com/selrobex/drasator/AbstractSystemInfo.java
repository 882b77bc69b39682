/*
 * Keeps the registry of databases as a lazily loaded store that subclasses persist through the
 * underscore hooks, with every hook call made here under one read/write lock. Public reads and
 * writes first load the data through read() if it was never loaded, then call the matching hook.
 * Lookups hold the read lock, while changes hold the write lock and write the store back through
 * save(). Every public call except close() and restore() fails once the store is closed. The set()
 * method also enforces which options may change while a database is online.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>Abstract access to the {@code system} database.  The implementation just has to deal with
 * loading/saving the data, the access/management logic is applied here.</p>
 */
abstract class AbstractSystemInfo implements SystemInfo {

	/**
	 * Access control
	 */
	private ReadWriteLock mLock = new ReentrantReadWriteLock();

	/**
	 * True if information has been loaded
	 */
	protected AtomicBoolean mRead = new AtomicBoolean(false);

	/**
	 * True if this has been closed
	 */
    protected AtomicBoolean mClosed = new AtomicBoolean(false);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read() throws DrasatorException {
		Preconditions.checkState(!mClosed.get(), "Cannot read, system closed.");

		// The flag is set only after _read() succeeds, so if loading throws, the store stays
		// unloaded and the next call tries again.
		if (mRead.get()) {
			return;
		}

		Lock aWriteLock = mLock.writeLock();
		aWriteLock.lock();
		try {
			_read();
			mRead.set(true);
		}
		finally {
			aWriteLock.unlock();
		}
	}

    /**
	 * Load the system information from its persistent form
	 */
	protected abstract void _read() throws DrasatorException;
	
    /**
     * Save the list of databases to some persistent form
     */
    protected abstract void _save() throws DrasatorException;
    
    /**
     * Do anything required to close this item.
     */
    protected abstract void _close() throws DrasatorException;
    
    /**
     * Each hook below is called by this class only while the lock is held: the read lock for
     * _getInfo, _list and _size, and the write lock for all the others.
     */
    protected abstract void _add(IndexInfo theInfo) throws DrasatorException;
    
    protected abstract boolean _delete(String theName) throws DrasatorException;
    
    protected abstract IndexInfo _getInfo(String theName) throws DrasatorException;
    
    protected abstract Collection<String> _list() throws DrasatorException;
    
    protected abstract int _size() throws DrasatorException;
    
    
    @Override
	public Collection<String> list() throws DrasatorException {
    	Preconditions.checkState(!mClosed.get(), "Cannot list, system closed.");

		// On the first access the data is loaded on demand, so callers never need to call read()
		// themselves.
		if (!mRead.get()) {
			read();
		}
		
		Lock aReadLock = mLock.readLock();
		aReadLock.lock();
		try {
			return _list();
		}
		finally {
			aReadLock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save() throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot save, system closed.");

        // If nothing was ever loaded, there is nothing to write, so an unloaded store is never
        // saved over its persistent form.
        if (!mRead.get()) {
            return;
        }

		Lock aWriteLock = mLock.writeLock();
		aWriteLock.lock();

		try {
			_save();
		}
		finally {
			aWriteLock.unlock();
		}
	}
	
	/**
	 * If the implementation offers the ability to cleanup resources on shutdown.
	 */
	@Override
	public void close() throws DrasatorException {

        // Already Closed
        if (mClosed.get()) {
            return;
        }

        // If the info was never loaded, don't need to do anything
        if (!mRead.get()) return;

        Lock aWriteLock = mLock.writeLock();

        aWriteLock.lock();
        try {
            _save();
            _close();
            // The closed flag is set only after both the save and the release succeed.
            mClosed.set(true);
        }
        finally {
            aWriteLock.unlock();
        }

	}
	

	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean delete(String theName) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot delete, system closed.");
		Preconditions.checkNotNull(theName, "Cannot delete info for a null name");

		if (!mRead.get()) {
			read();
		}

        Lock aWriteLock = mLock.writeLock();
		aWriteLock.lock();
		try {
			boolean aResult = _delete(theName);
			if(aResult) {
				// save() takes the write lock again, which works because the current thread
				// already holds it and the lock is reentrant.
				save();
			}
			return aResult;
		}
		finally {
			aWriteLock.unlock();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IndexInfo getInfo(String theName) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot getInfo, system closed.");
        Preconditions.checkNotNull(theName, "Cannot check info for a null name");

		if (!mRead.get()) {
			read();
		}

        Lock aReadLock = mLock.readLock();
		aReadLock.lock();
		try {
			return _getInfo(theName);
		}
		finally {
			aReadLock.unlock();
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int size() throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot get size, system closed.");

		if (!mRead.get()) {
			read();
		}

        Lock aReadLock = mLock.readLock();
		aReadLock.lock();
		try {
			return _size();
		}
		finally {
			aReadLock.unlock();
		}	
	}

    /**
     * Same as getInfo() except that an unknown name raises a DrasatorException instead of
     * returning null.
     */
    private IndexInfo getExistingInfo(String theName) throws DrasatorException {
        IndexInfo aInfo = getInfo(theName);
        if (aInfo == null) {
            throw new DrasatorException(String.format("Database '%s' does not exist.", theName));
        }
        return aInfo;
    }

    @Override
	public final void add(IndexInfo theInfo) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot add, system closed.");
		Preconditions.checkNotNull(theInfo, "Cannot add null index information");

		if (!mRead.get()) {
			read();
		}

        Lock aWriteLock = mLock.writeLock();
		aWriteLock.lock();
		try {
			// getInfo() takes the read lock while this thread holds the write lock, which a
			// ReentrantReadWriteLock allows.
			if (getInfo(theInfo.getName()) != null) {
				throw new IllegalArgumentException("Cannot re-add index information");
			}
			_add(theInfo);
			save();
		}
		finally {
			aWriteLock.unlock();
		}
		
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> boolean set(String theName, MetaProperty<T> theDrasatorOption, T theValue) throws DrasatorException {
        Preconditions.checkState(!mClosed.get(), "Cannot set configuration option, system closed.");
		Preconditions.checkNotNull(theName, "Cannot db name whose property is to be set must be specified");
		Preconditions.checkNotNull(theDrasatorOption, "Cannot set a null property");
		Preconditions.checkNotNull(theValue, "Property to set must have a value");

		if (!mRead.get()) {
		    read();
		}

        IndexInfo theInfo = getExistingInfo(theName);

        // The online checks run before the write lock is taken. For example, if the database is
        // online and ONLINE is set to true, the method returns false at once and writes nothing.
        Boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);
        boolean isChangingOnline = theDrasatorOption.equals(DatabaseOptions.ONLINE);
        // Only a ConfigProperty flagged as writable online may change while the database is
        // online, and ONLINE itself is always allowed to change.
        boolean canChangeOnline = (theDrasatorOption instanceof ConfigProperty) && ((ConfigProperty) theDrasatorOption).isWritableOnline();

		if (isChangingOnline) {
		    if (theValue.equals(isOnline)) {
		        return false;
		    }
		}
		else if (isOnline && !canChangeOnline) {
		    throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s",
		                                             theName, theDrasatorOption, theValue));
		}

        Lock aWriteLock = mLock.writeLock();
		aWriteLock.lock();

		try {
		    boolean aOptionChanged = false;

			// can only set database options
			if (!theDrasatorOption.isDatabase()) {
				throw new DrasatorException("Illegal option, can only set database options");
			}

            // Stored options are immutable (IndexInfo makes them so), so the new value is applied
            // to a copy of the entry as it stands under the write lock.
            theInfo = getExistingInfo(theName);
            Metadata aOptions = theInfo.getOptions().copy();
            if (!theValue.equals(aOptions.get(theDrasatorOption))) {
                // The updated entry keeps the same name, so _add replaces the old entry in place,
                // and the change is saved only when the value really differs.
                _add(IndexInfo.create(aOptions.set(theDrasatorOption, theValue)));
                save();
                aOptionChanged = true;
            }
			
			return aOptionChanged;
		}
		finally {
			aWriteLock.unlock();
		}
	
    }

    @Override
    public String restore(Backup theBackup) throws DrasatorException {
        Lock aWriteLock = mLock.writeLock();
        aWriteLock.lock();

        try {
            String aResult = _restore(theBackup);
            // Clearing the flag forces read() to load the restored data again, and it takes the
            // write lock reentrantly.
            mRead.set(false);
            read();
            return aResult;
        }
        finally {
            aWriteLock.unlock();
        }
    }

    protected abstract String _restore(Backup theBackup) throws DrasatorException;
}
