/*
 * Forwards each MappingDictionary call to the dictionary given to the constructor, so a subclass
 * can override only the calls it wants to change and inherit the rest. The wrapped dictionary is
 * kept for the object's lifetime, and close and persist act on it directly.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Value;

/**
 * <p>Delegates calls to another MappingDictionary.</p>
 *
 */
public class DelegatingMappingDictionary implements MappingDictionary {

	private final MappingDictionary mDict;

	public DelegatingMappingDictionary(MappingDictionary theDict) {
		mDict = theDict;
	}
	
	@Override
	public long add(Value theValue) throws NullPointerException {
		return mDict.add(theValue);
	}
	
	@Override
	public void close() throws IOException {
		mDict.close();
	}
	
	@Override
	public long getID(Value theValue) {
		return mDict.getID(theValue);
	}
	
	@Override
	public Value getValue(long theIndex) throws NullPointerException {
	    // This goes through this class's own two-argument overload with caching on, so a subclass
	    // that overrides only that overload also changes this path.
	    return getValue(theIndex, true);
	}

    @Override
	public Value getValue(final long index, final boolean theUseCache) throws NullPointerException {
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
	public Iterator<Value> iterator() {
		return mDict.iterator();
	}

    @Override
	public Iterator<ObjectLongCursor<Value>> entries() {
		return mDict.entries();
	}
}
