/*
 * Cache key that pairs a partition number with any key object; equality needs the same mID and
 * equal key objects.
 */
package com.selrobex.common.cache;

/**
* Implementation of {@link BaseCacheKey} for generic keys in the cache.
*
* @param <K> the key
*/
public final class CacheKey<K> extends BaseCacheKey {
    private final K mKey;

    CacheKey(int thePartition, K theKey) {
        // A null key throws NullPointerException here, because hashCode is called on it.
        super(thePartition, theKey.hashCode());

        mKey = theKey;
    }

    public K getKey() {
        return mKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || !(o instanceof CacheKey<?>)) {
            return false;
        }

        final CacheKey<?> that = (CacheKey<?>) o;
        // Needs both a matching mID and an equal key object.
        return this.mID == that.mID && this.mKey.equals(that.mKey);
    }

    @Override
    public String toString() {
        return toString(mKey.toString());
    }
}
