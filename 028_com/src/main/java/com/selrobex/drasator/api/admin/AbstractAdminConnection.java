package com.selrobex.drasator.api.admin;

import com.selrobex.common.view.View;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Base for admin connections. It tracks the open state, turns view errors into DrasatorException
 * and checks names and options before calling the abstract hooks, which subclasses implement.
 */
public abstract class AbstractAdminConnection implements AdminConnection {

	/**
	 * Starts true and only ever goes to false, in close(). It is never reopened.
	 */
	private boolean mIsOpen = true;

	private final Views<AdminConnection> mViews;

	public AbstractAdminConnection(Views<AdminConnection> theViews) {
		mViews = theViews;
	}

	protected abstract void _close();

	protected abstract DatabaseBuilder newDatabaseBuilder();

	protected abstract <T> String _set(String theName, MetaProperty<T> theOption, T theValue) throws DrasatorException;

	protected abstract Metadata _get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException;

	@Override
	public DatabaseBuilder memory(String theName) throws DrasatorException {
		return newDatabase(theName).set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory);
	}

	@Override
	public DatabaseBuilder disk(String theName) throws DrasatorException {
		return newDatabase(theName);
	}

	@Override
	public ConnectionConfiguration createMemory(String theName) throws DrasatorException {
		return newDatabase(theName).set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory).create();
	}

	@Override
	public DatabaseBuilder builder(Metadata theOptions) throws DrasatorException {
		return newDatabase(theOptions.get(DatabaseOptions.NAME)).setAll(theOptions);
	}

	/**
	 * Closing more than once is a no-op. The flag is cleared before _close(), so if _close()
	 * throws, the connection still counts as closed and a later close() will not call _close()
	 * again.
	 */
	@Override
	public final void close() {
		if (!mIsOpen) {
			return;
		}
		mIsOpen = false;

		_close();
	}

	@Override
	public final <T extends AdminConnection> T as(final Class<T> theView) throws DrasatorException {
		try {
			return mViews.as(this, theView);
		}
		catch (View.ViewException e) {
			// Only the view exception's message is carried into the new DrasatorException.
			throw new DrasatorException(e.getMessage());
		}
	}

	@Override
	public final boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public final DatabaseBuilder newDatabase(String theName) throws DrasatorException {
		// The open check runs before the name check, so a closed connection fails with
		// IllegalStateException even when the name is bad.
		assertOpen();
		assertValidName(theName);

		// Disk is set first as the default. memory() and builder(Metadata) then set INDEX_TYPE
		// again on the returned builder to replace it.
		return newDatabaseBuilder()
			.set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk)
			.set(DatabaseOptions.NAME, theName);
	}

	@Override
	public <T> T get(final String theName, final MetaProperty<T> theOption) throws DrasatorException {
		Metadata aOptions = get(theName, Collections.singleton(theOption));

		// Returns null when the fetched metadata has no entry for the option.
		return aOptions.contains(theOption) ? aOptions.get(theOption) : null;
	}

	@Override
	public final Metadata get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		try {
			// Every option is checked for null before any call to _get. The iterable is then
			// walked a second time by _get, so it must support repeated iteration.
			for (Object mp : theOptions) {
				if (mp == null) {
					throw new DrasatorException("Invalid option");
				}
			}

			return _get(theName, theOptions);
		}
		catch (Exception e) {
			// DrasatorException is rethrown unchanged. Unchecked exceptions are rethrown as they
			// are, and checked ones are wrapped in a RuntimeException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw Throwables.propagate(e);
		}
	}

	@Override
	public final <T> String set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
		// Options unknown to MetaProperties are rejected here and never reach _set.
		if (MetaProperties.contains(theOption)) {
			return _set(theName, theOption, theValue);
		}
		else {
			throw new DrasatorException("Unrecognized option: " + theOption);
		}
	}

	@Override
	public String offline(String theName) throws DrasatorException {
		// DEFAULT_OFFLINE_TIMEOUT is taken as a number of milliseconds.
		return offline(theName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
	}


	/**
	 * Assert that the connection is still open, otherwise the passed in operation cannot be performed
	 */
	protected void assertOpen() {
		Preconditions.checkState(mIsOpen, "Cannot perform operation on a closed client");
	}

	/**
	 * Assert that the passed in name is a valid database name.
	 *
	 * @param theName the name of the database
	 * @throws DrasatorException
	 * 		if the given name is invalid
	 */
	protected void assertValidName(String theName) throws DrasatorException {
		if (theName == null) {
			throw new DrasatorException("No name specified for database, cannot create");
		}
		// The match is exact and case-sensitive, so only null and "system" are refused.
		if ("system".equals(theName)) {
			throw new DrasatorException("Reserved name specified for database, cannot create");
		}
	}
}
