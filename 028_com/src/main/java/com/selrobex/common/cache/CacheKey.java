package com.selrobex.common.cache;

/**
 * A key into a {@link BaseSharedCache} associated with a partition.  This class amortizes memory required for
 * multiple partitions sharing a cache.
 *
 * 
 * @param <K> the inner type of the key
 */
public class CacheKey<K> extends BaseCacheKey {
    /**
     * The inner key
     */
    private final K mKey;

    /**
     * Create a new {@link CacheKey} using the provided partition ID and key
     * 
     * @param thePartition the partition ID
     * @param theKey the key
     */
	protected CacheKey(int thePartition, K theKey) {
        // The inner key's hash is taken once, here. A null key fails at construction, and a key
        // whose hash later changes is no longer found.
        super(thePartition, theKey.hashCode());

		mKey = theKey;
	}

	/**
	 * Return the underlying key
	 * 
	 * @return the key
	 */
	public K getKey() {
		return mKey;
	}

	/**
	 * @param theO the other key
	 * 
	 * @return true if both keys contain the same partition ID and inner key
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(final Object theO) {
	    if (this == theO) {
	        return true;
	    }

	    if (theO == null || !(theO instanceof CacheKey<?>)) {
	        return false;
	    }

        final CacheKey<K> that = (CacheKey<K>)theO;
        // Keys from different partitions never match, even when their inner keys are equal.
        return mID == that.mID && mKey.equals(that.mKey);
	}

	/**
	 * @return the {@code toString()} of the inner key
	 */
	@Override
	public String toString() {
		return toString(mKey.toString());
	}
}
