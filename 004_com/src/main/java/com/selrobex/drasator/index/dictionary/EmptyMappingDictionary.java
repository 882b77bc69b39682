/*
 * Implements a MappingDictionary that never holds values: every ID lookup answers -3L, every value
 * lookup answers null, size is 0 and both iterators are empty. add throws
 * UnsupportedOperationException, and persist and close do nothing.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Value;

/**
 * A {@link MappingDictionary} which contains no values.
 *
 */
public final class EmptyMappingDictionary implements MappingDictionary {

	@Override
	public long add(final Value theValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getID(final Value theValue) {
		// Any value gets -3L, so a read-only statement mapping over this dictionary puts -3L in
		// the subject, predicate and object positions.
		return -3L;
	}

	@Override
	public Value getValue(final long theId) {
		return null;
	}
	
	@Override
	public Value getValue(long theId, boolean theUseCache) {
		return null;
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public Iterator<Value> iterator() {
		return ImmutableSet.<Value>of().iterator();
	}

	@Override
	public Iterator<ObjectLongCursor<Value>> entries() {
		return ImmutableSet.<ObjectLongCursor<Value>>of().iterator();
	}

	@Override
	public void persist() throws IOException {
		// noop
	}

	@Override
	public void close() throws IOException {
		// noop
	}
}
