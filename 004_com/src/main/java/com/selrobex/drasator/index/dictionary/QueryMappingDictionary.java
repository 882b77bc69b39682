/*
 * Layers an in-memory id space over a wrapped dictionary. Values the wrapped dictionary does not
 * know get local ids counting down from -10 (-10, -11, ...). These are held in two maps that are
 * updated together and are never written through. Lookups check the local maps first and then fall
 * back to the wrapped dictionary. Iteration and size cover both.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.Iterators;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.util.Arrays;

/**
 * <p>Special implementation of a {@link MappingDictionary} which supports lookups but not updating of values.
 * Any updating call (e.g. {@link #add(Value)}) results in the temporary storing of the value in an in-memory
 * dictionary, and generating an associated ID.</p>
 *
 */
public class QueryMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

	/**
	 * Local ids are START_ID minus the number of stored values, so the nth value (counting from 0)
	 * gets -10 - n.
	 */
	private static final int START_ID = -10;
	private final IntObjectMap<Value> mId2Value = new IntObjectHashMap<>(32);
	private final ObjectIntMap<Value> mValue2Id = new ObjectIntHashMap<>(32);

	public static QueryMappingDictionary create(MappingDictionary theDict) {
		// Returns an existing QueryMappingDictionary as is, so wrapping twice does not stack
		// layers.
		return (theDict instanceof QueryMappingDictionary) ? (QueryMappingDictionary) theDict : new QueryMappingDictionary(theDict);
	}

	private QueryMappingDictionary(MappingDictionary theDictionary) {
		super(theDictionary);
	}

	private long putLocal(Value theValue) {
		// The id comes from the map size; since nothing here removes entries, each new id is one
		// below the previous one.
		int aId = START_ID - mId2Value.size();
		mId2Value.put(aId, theValue);
		mValue2Id.put(theValue, aId);

		return aId;
	}

	// -3 signals that the value has no local id
	private long getLocal(Value theValue) {
		return mValue2Id.getOrDefault(theValue, -3);
	}

	private Value getLocal(long theId) {
		// Ids above -10 cannot be local, so the map is not consulted; the int cast is reached only
		// for ids at or below -10.
		return theId > START_ID ? null : mId2Value.getOrDefault((int) theId, null);
	}

	@Override
	public long add(final Value theValue) throws NullPointerException {
		long aId = getID(theValue);
		// Only -3 sends the value to the local maps; any other result, including an id from the
		// wrapped dictionary, is returned unchanged.
		if (aId == -3) {
			return putLocal(theValue);
		}
		else {
			return aId;
		}
	}

	@Override
	public long getID(final Value theValue) {
		final long aId = getLocal(theValue);

		// A TransientValue never reaches the wrapped dictionary, so an unknown transient value
		// yields -3.
		if (aId != -3 || theValue instanceof TransientValue) {
			return aId;
		}
		else {
			return super.getID(theValue);
		}
	}

	@Override
	public Value getValue(final long theIndex, final boolean theUseCache) throws NullPointerException {
		Value aValue = getLocal(theIndex);
		if (aValue != null) {
			return aValue;
		}
		else if (theIndex <= START_ID) {
			return null;
		}
		else {
			return super.getValue(theIndex, theUseCache);
		}
	}

	@Override
	@MustBeClosed
	public CloseableIterator<Value> iterator() {
		// The wrapped dictionary's values come first, then the locally added ones.
		CloseableIterator<Value> result = CloseableIterator.concat(
				Arrays.asList(super.iterator(),
				              CloseableIterator.toCloseable(Iterators.transform(mValue2Id.iterator(), c -> c.key)))
		);

		return result;
	}

	@Override
	public long size() {
		// Counts the wrapped dictionary's size plus the number of locally added values.
		return mId2Value.size() + super.size();
	}
}
