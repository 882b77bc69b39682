/*
 * Forwards every MappingDictionary call unchanged to a wrapped dictionary, so subclasses override
 * only the calls whose behaviour they change. The one-argument getValue goes through this object's
 * two-argument form with caching on, so overriding that form covers both. fillUpCache is forwarded
 * only when the wrapped dictionary supports caching. close and dispose act on the wrapped
 * dictionary, so the wrapper owns it.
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
 * Implementation of the {@link MappingDictionary} interface which delegates all method
 * calls to another {@link MappingDictionary} instance.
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
		// Calls this.getValue(long, boolean) instead of mDict directly, so a subclass override of
		// the two-argument form also applies to this call.
		return getValue(theIndex, true);
	}

	@Override
	public Value getValue(final long index, final boolean theUseCache) throws NullPointerException {
		// Parameter names differ from the overload above, but the caching flag is passed through
		// as given.
		return mDict.getValue(index, theUseCache);
	}

	@Override
	public void persist() throws IOException {
		mDict.persist();
	}

	@Override
	public long size() {
		return mDict.size();
	}

	@Override
	@MustBeClosed
	public CloseableIterator<Value> iterator() {
		return mDict.iterator();
	}

	@Override
	@MustBeClosed
	public CloseableIterator<ObjectLongCursor<Value>> entries() {
		return mDict.entries();
	}

	@Override
	public void registerDictionaryListener(DictionaryListener theListener) {
		mDict.registerDictionaryListener(theListener);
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
		// A wrapped dictionary without cache support reports true, as if there were nothing left
		// to fill.
		if (mDict instanceof SupportsCache) {
			return ((SupportsCache) mDict).fillUpCache();
		}
		else {
			return true;
		}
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
		// Disposing the wrapper disposes the wrapped dictionary too.
		mDict.dispose();
	}
}
