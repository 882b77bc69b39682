/*
 * Represents a group of property ids as a sorted array of longs. The constructor sorts the given
 * array in place unless the caller says it is already sorted, in which case only an assertion
 * checks it. Equality, hashing and ordering all depend on the array contents. The array is not
 * copied, so the caller's array and the one returned by getKeys are the instance's own storage.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.primitives.ArrayUtil;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.List;

/**
 * A signature of a group of properties
 */
public class Signature implements Comparable<Signature> {
	final long[] keys;
	// array of sorted values

	public Signature(long[] theKeys, boolean theSorted) {
		this.keys = theKeys;
		if (!theSorted) {
			// The sort happens on the caller's array itself.
			Arrays.sort(keys);
		}
		else {
			assert ArrayUtil.isSorted(keys);
		}
	}

	public Signature(long... theKeys) {
		this(theKeys, false);
	}

	public int length() {
		return keys.length;
	}

	public long[] getKeys() {
		return keys;
	}

	public int size() {
		return keys.length;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Signature that = (Signature) o;

		return Arrays.equals(keys, that.keys);
	}

	@Override
	public String toString() {
		return Arrays.toString(keys);
	}

	@Override
	public int hashCode() {
		return keys != null ? Arrays.hashCode(keys) : 0;
	}

	@Override
	public int compareTo(Signature theSignature) {
		long[] keys = this.keys;
		long[] otherKeys = theSignature.keys;
		int len = Math.min(keys.length, otherKeys.length);
		for (int i = 0; i < len; i++) {
			int result = Long.compare(keys[i], otherKeys[i]);
			if (result != 0) {
				return result;
			}
		}
		// If all shared positions are equal, the shorter signature comes first, for example [1, 2]
		// before [1, 2, 3].
		return Long.compare(keys.length, otherKeys.length);
	}

	public boolean contains(long[] theLongs) {
		for (long aKey : theLongs) {
			// This is a linear scan of the keys for each requested value, unlike the binary search
			// in contains(long).
			if (!Longs.contains(keys, aKey)) {
				return false;
			}
		}
		return true;
	}

	public boolean contains(long theProp) {
		return Arrays.binarySearch(keys, theProp) >= 0;
	}

	/**
	 * Returns the keys of theSig that this signature lacks, walking both sorted arrays once.
	 * Example: this [1, 3] and theSig [1, 2, 3]; for 1 aCurr becomes 1 and matches; for 2 aCurr
	 * advances to 3, which differs, so 2 is added; for 3 it matches; the result is [2].
	 */
	public List<Long> getMissingKeys(Signature theSig) {
		int aPos = 0;
		long aCurr = -1;
		List<Long> aMissing = Lists.newArrayList();
		for (long aProp : theSig.keys) {
			while (aCurr < aProp && aPos < keys.length) {
				aCurr = keys[aPos++];
			}
			if (aCurr != aProp) {
				aMissing.add(aProp);
			}
		}
		return aMissing;
	}
}
