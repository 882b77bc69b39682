package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.io.IOException;

/**
 * Two-way mapping between values and long ids. Iterators and entries hold resources and must be
 * closed.
 */
public interface MappingDictionary extends ValueMapper, Iterable<Value>, AutoCloseable, Disposable {

	@Override
	long add(final Value theValue) throws NullPointerException;

	/**
	 * Retrieve the id for the given {@link Value}
	 *
	 * @param theValue the {@link Value} for which to retrieve the id
	 * @return the id associated with the {@link Value} or a negative value if no id exists
	 */
	long getID(final Value theValue);

	/**
	 * Retrieve the {@link Value} given the id
	 *
	 * @param theIndex the id of the requested {@link Value}
	 * @return the {@link Value} associated with the given id
	 */
	Value getValue(final long theIndex);

	/**
	 * theUseCache lets a caller bypass the cache. DelegatingMappingDictionary sends the
	 * one-argument form here with the cache on.
	 */
	Value getValue(final long theIndex, final boolean theUseCache);

	/**
	 * @return the number of terms in the dictionary
	 */
	@Override
	long size();

	/**
	 * Persist the current contents of the dictionary to disk
	 *
	 * @throws IOException if there is an exception writing to disk
	 */
	@Override
	void persist() throws IOException;

	/**
	 * Flushes any changes to disk and closes the underlying backing block storages
	 *
	 * @throws IOException
	 */
	@Override
	void close() throws IOException;

    /**
     * Each entry pairs a value with its id. The iterator must be closed.
     */
    @MustBeClosed
    CloseableIterator<ObjectLongCursor<Value>> entries();

	void registerDictionaryListener(DictionaryListener theListener);

	DictionaryListener getListener();

	ValueIO getValueIO();

	void repair() throws IOException;

    boolean isRepaired();

	/**
	 * Get an iterator over all {@link Value}s in the dictionary
	 *
	 * @return Iterator over all of the {@link Value}s in the dictionary
	 */
	@Override
	@MustBeClosed
	CloseableIterator<Value> iterator();
}
