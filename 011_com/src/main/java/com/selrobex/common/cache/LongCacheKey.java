/*
 * Cache key that keeps a long in a primitive field alongside a partition number; equality compares
 * mID and the exact long value.
 */
package com.selrobex.common.cache;

import com.google.common.primitives.Longs;

/**
* Implementation of {@link BaseCacheKey} for longs
*
*/
public final class LongCacheKey extends BaseCacheKey {
    private final long mKey;

    LongCacheKey(int thePartition, long theKey) {
        // Longs.hashCode XORs the high and low 32 bits, so 1L and 1L<<32 both hash to 1.
        super(thePartition, Longs.hashCode(theKey));

        mKey = theKey;
    }

    public long getKey() {
        return mKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || !(o instanceof LongCacheKey)) {
            return false;
        }

        final LongCacheKey that = (LongCacheKey) o;
        // Colliding hashes never make keys equal, because this compares the full long.
        return this.mID == that.mID && this.mKey == that.mKey;
    }

    @Override
    public String toString() {
        return toString(String.valueOf(mKey));
    }
}
