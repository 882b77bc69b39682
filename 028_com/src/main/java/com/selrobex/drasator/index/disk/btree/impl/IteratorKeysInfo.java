package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.btree.KeysInfo;

import java.util.Iterator;

/**
 * <p>A KeysInfo based on an iterator of keys and an iterator of pages.</p>
 * 
 *
 * @param <K> The key type
 */
public class IteratorKeysInfo<K> implements KeysInfo<K> {

	/**
	 * The keys 
	 */
	private final Iterator<K> mKeys;

	/**
	 * The pages
	 */
	private final LongIterator mPages;

	private final long mObjectCount;

	private final long mByteCount;

	/**
	 * The iterators are kept as given, so consuming one through a getter consumes it for every
	 * later caller.
	 */
	public IteratorKeysInfo(Iterator<K> theKeys, LongIterator thePages, long theObjectCount, long theByteCount) {
		mKeys = theKeys;
		mPages = thePages;
		mObjectCount = theObjectCount;
		mByteCount = theByteCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<K> getKeys() {
		return mKeys;
	}

	/**
	 * {@inheritDoc}
	 */
	public LongIterator getPages() {
		return mPages;
	}

	@Override
	public long getObjectCount() {
		return mObjectCount;
	}

	@Override
	public long getByteCount() {
		return mByteCount;
	}

}
