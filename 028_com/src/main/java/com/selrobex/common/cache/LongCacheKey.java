package com.selrobex.common.cache;

import com.google.common.primitives.Longs;

/**
 * A key into a {@link BaseSharedCache} associated with a partition.  This class amortizes memory required for
 * multiple partitions sharing a cache. Uses a long key.
 *
 */
public class LongCacheKey extends BaseCacheKey {
    /**
     * the inner key
     */
    private final long mKey;

    /**
     * Create a new {@link LongCacheKey} using the provided partition ID and key
     * 
     * @param thePartition the partition ID
     * @param theKey the key
     */
	protected LongCacheKey(int thePartition, long theKey) {
        // Guava folds the high and low 32 bits of the long together, so keys that differ only in
        // their high bits still spread.
        super(thePartition, Longs.hashCode(theKey));

		mKey = theKey;
	}

	/**
	 * Return the underlying key
	 * 
	 * @return the key
	 */
	public long getKey() {
		return mKey;
	}

	/**
	 * @param theO the other key
	 * 
	 * @return true if both keys contain the same partition ID and inner key
	 */
	@Override
	public boolean equals(final Object theO) {
	    if (this == theO) {
	        return true;
	    }

	    if (theO == null || !(theO instanceof LongCacheKey)) {
	        return false;
	    }

        final LongCacheKey that = (LongCacheKey)theO;
        // Plain primitive comparison. Equal values in different partitions never match.
        return mID == that.mID && mKey == that.mKey;
	}

	/**
	 * @return the {@code toString()} of the inner key
	 */
	@Override
	public String toString() {
		return toString(String.valueOf(mKey));
	}
}
