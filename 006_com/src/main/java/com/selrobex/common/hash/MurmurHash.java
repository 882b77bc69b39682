package com.selrobex.common.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * MurmurHash (version 3, through Guava).
 */
public final class MurmurHash {

	private static final HashFunction MURMUR3_128 = Hashing.murmur3_128();

	private MurmurHash() {
		throw new AssertionError();
	}

	/**
	 * A 64 bit hash of the first bytes of the array
	 */
	public static long hash64(final byte[] theBytes, final int theLength) {
		return MURMUR3_128.hashBytes(theBytes, 0, theLength).asLong();
	}
}
