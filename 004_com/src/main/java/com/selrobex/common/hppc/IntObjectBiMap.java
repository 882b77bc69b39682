package com.selrobex.common.hppc;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;

/**
 * A one to one map between ints and objects, with the inverse map kept alongside. As in a Guava
 * {@code BiMap}, a value may be mapped from one key only.
 */
public final class IntObjectBiMap<V> {

	private final IntObjectHashMap<V> mForward;

	private final ObjectIntHashMap<V> mInverse;

	public IntObjectBiMap() {
		mForward = new IntObjectHashMap<>();
		mInverse = new ObjectIntHashMap<>();
	}

	/**
	 * A copy of the given map
	 */
	public IntObjectBiMap(final IntObjectBiMap<V> theMap) {
		mForward = new IntObjectHashMap<>(theMap.mForward);
		mInverse = new ObjectIntHashMap<>(theMap.mInverse);
	}

	/**
	 * Map the key to the value
	 *
	 * @return the value the key was mapped to, or null
	 * @throws IllegalArgumentException if the value is mapped from another key
	 */
	public V put(final int theKey, final V theValue) {
		if (mInverse.containsKey(theValue) && mInverse.get(theValue) != theKey) {
			throw new IllegalArgumentException("Value already present: " + theValue);
		}
		final V aOld = mForward.put(theKey, theValue);
		if (aOld != null) {
			mInverse.remove(aOld);
		}
		mInverse.put(theValue, theKey);
		return aOld;
	}

	/**
	 * The value of the key, or null
	 */
	public V get(final int theKey) {
		return mForward.get(theKey);
	}

	public boolean containsKey(final int theKey) {
		return mForward.containsKey(theKey);
	}

	/**
	 * Remove the key
	 *
	 * @return the value it was mapped to, or null
	 */
	public V remove(final int theKey) {
		final V aOld = mForward.remove(theKey);
		if (aOld != null) {
			mInverse.remove(aOld);
		}
		return aOld;
	}

	/**
	 * The map from values to keys; a read-only view, do not change it
	 */
	public ObjectIntMap<V> inverse() {
		return mInverse;
	}

	public int size() {
		return mForward.size();
	}

	public boolean isEmpty() {
		return mForward.isEmpty();
	}

	public <T extends IntObjectProcedure<? super V>> T forEach(final T theProcedure) {
		return mForward.forEach(theProcedure);
	}

	public Iterable<IntObjectCursor<V>> entries() {
		return mForward;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof IntObjectBiMap && mForward.equals(((IntObjectBiMap<?>) theObj).mForward);
	}

	@Override
	public int hashCode() {
		return mForward.hashCode();
	}

	@Override
	public String toString() {
		return mForward.toString();
	}
}
