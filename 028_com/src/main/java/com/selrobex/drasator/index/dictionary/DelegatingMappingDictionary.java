/*
 * Forwards every MappingDictionary and SupportsCache call to one wrapped dictionary, held in a
 * final field and set once in the constructor. Subclasses override only the calls they need and
 * reach the wrapped instance through delegate(). No state is kept beyond that reference, so
 * results come entirely from the delegate.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cache.SupportsCache;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.io.IOException;

/**
 * A delegating mapping dictionary that allows the user to override methods as needed.
 */
public class DelegatingMappingDictionary implements MappingDictionary, SupportsCache {

	private final MappingDictionary mDict;

	public DelegatingMappingDictionary(final MappingDictionary theDict) {
		mDict = theDict;
	}

	@Override
	public long add(final Value theValue) throws NullPointerException {
		return mDict.add(theValue);
	}

	@Override
	public void close() throws IOException {
		mDict.close();
	}

	@Override
	public long getID(final Value theValue) {
		return mDict.getID(theValue);
	}

	@Override
	public Value getValue(final long theIndex) throws NullPointerException {
		// Routes through this class's own two-argument overload with caching enabled, not straight
		// to the delegate. A subclass that overrides only getValue(long, boolean) therefore also
		// changes the result of the one-argument form.
		return getValue(theIndex, true);
	}

	@Override
	public Value getValue(final long theIndex, final boolean theUseCache) throws NullPointerException {
		return mDict.getValue(theIndex, theUseCache);
	}

	@Override
	public void persist() throws IOException {
		mDict.persist();
	}

	@Override
	public long size() {
		return mDict.size();
	}

	@MustBeClosed
	@Override
	public CloseableIterator<Value> iterator() {
		return mDict.iterator();
	}

	@MustBeClosed
	@Override
	public CloseableIterator<ObjectLongCursor<Value>> entries() {
		return mDict.entries();
	}

	@Override
	public void registerDictionaryListener(final DictionaryListener theListener) {
		mDict.registerDictionaryListener(theListener);
	}

	@Override
	public void unregisterDictionaryListener(final DictionaryListener theListener) {
		mDict.unregisterDictionaryListener(theListener);
	}

	@Override
	public DictionaryListener getListener() {
		return mDict.getListener();
	}

	@Override
	public ValueIO getValueIO() {
		return mDict.getValueIO();
	}

	@Override
	public boolean fillUpCache() {
		// A delegate without cache support has nothing to fill, so the call does nothing and
		// reports true.
		return mDict instanceof SupportsCache ? ((SupportsCache) mDict).fillUpCache() : true;
	}

	@Override
	public void repair() throws IOException {
		mDict.repair();
	}

	@Override
	public boolean isRepaired() {
		return mDict.isRepaired();
	}

	@Override
	public void dispose() {
		mDict.dispose();
	}

	/**
	 * Lets subclasses inspect the wrapped instance, for example to decide whether close should be
	 * passed on to it.
	 */
	protected MappingDictionary delegate() {
		return mDict;
	}
}
