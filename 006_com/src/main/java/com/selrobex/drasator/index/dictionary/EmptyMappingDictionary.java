/*
 * A MappingDictionary that never holds a value. Lookups report absence (-3 for ids, null for
 * values), size is zero, both iterators are empty, and close and persist do nothing. Adding is
 * refused with UnsupportedOperationException, so it can only stand where no value will be added.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Value;

/**
 * <p>Mapping dictionary which is always empty</p>
 * 
 */
public final class EmptyMappingDictionary implements MappingDictionary {
	public EmptyMappingDictionary() {
	}

	@Override
	public long add(Value theValue) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void close() throws IOException {
	}
	
	@Override
	public long getID(Value value) {
		// -3 is the id the MappingDictionary contract gives for a value it does not hold.
		return -3L;
	}
	
	@Override
	public Value getValue(long index) {
		return null;
	}

	@Override
	public Value getValue(long index, boolean theUseCache) {
		return null;
	}

	@Override
	public void persist() throws IOException {
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public Iterator<Value> iterator() {
		return Iterators.emptyIterator();
	}

	@Override
	public Iterator<ObjectLongCursor<Value>> entries() {
		return Iterators.emptyIterator();
	}
}
