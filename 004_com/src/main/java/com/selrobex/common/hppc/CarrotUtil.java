package com.selrobex.common.hppc;

import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.IntContainer;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.LongIntHashMap;
import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Helpers for HPPC (Carrot Search) collections.
 */
public final class CarrotUtil {

	/**
	 * An empty set of longs, to be read only
	 */
	public static final com.carrotsearch.hppc.LongSet EMPTY_LONG_SET = new com.carrotsearch.hppc.LongHashSet(0);

	private CarrotUtil() {
		throw new AssertionError();
	}

	public static <T> IntObjectMap<T> newIntObjectMap() {
		return new IntObjectHashMap<>();
	}

	public static <T> LongObjectMap<T> newLongObjectMap() {
		return new LongObjectHashMap<>();
	}

	/**
	 * A map holding the given keys and values: {@code key1, value1, key2, value2, ...}
	 */
	public static LongIntHashMap newLongIntOpenHashMap(final long... theKeysAndValues) {
		if (theKeysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs");
		}
		final LongIntHashMap aMap = new LongIntHashMap(theKeysAndValues.length / 2);
		for (int i = 0; i < theKeysAndValues.length; i += 2) {
			aMap.put(theKeysAndValues[i], Math.toIntExact(theKeysAndValues[i + 1]));
		}
		return aMap;
	}

	/**
	 * The values of the cursors
	 */
	public static <T> Iterator<T> iterator(final Iterator<? extends ObjectCursor<T>> theCursors) {
		return Iterators.transform(theCursors, theCursor -> theCursor.value);
	}

	/**
	 * Put all the mappings of the source into the target
	 */
	public static <V> void putAll(final IntObjectBiMap<V> theTarget, final IntObjectBiMap<V> theSource) {
		for (IntObjectCursor<V> aCursor : theSource.entries()) {
			theTarget.put(aCursor.key, aCursor.value);
		}
	}

	/**
	 * Add all the values of the source to the target
	 */
	public static void addAll(final IntSet theTarget, final IntContainer theSource) {
		for (IntCursor aCursor : theSource) {
			theTarget.add(aCursor.value);
		}
	}

	/**
	 * The greatest value, or {@link Integer#MIN_VALUE} if there is none
	 */
	public static int max(final IntContainer theValues) {
		int aMax = Integer.MIN_VALUE;
		for (IntCursor aCursor : theValues) {
			aMax = Math.max(aMax, aCursor.value);
		}
		return aMax;
	}
}
