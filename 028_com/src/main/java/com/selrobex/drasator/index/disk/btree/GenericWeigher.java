/*
 * Estimates a tree page's cache weight in bytes as a fixed 80 plus, per entry, the compressor's
 * uncompressed size and eight bytes for a long. For example, 100 entries of 16 bytes weigh 80 +
 * 1600 + 800 = 2480.
 */
package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.cache.LongCacheKey;
import com.google.common.cache.Weigher;

/**
 * <p>Default weigher for LongCacheKeys and TreePages</p>
 *
 */
public final class GenericWeigher<T> implements Weigher<LongCacheKey, TreePage<T>> {

    private static final int CONSTANT_OVERHEAD = 80;

    @Override
    public int weigh(LongCacheKey theLong, TreePage<T> theObjects) {
        // The cache key takes no part in the weight.
        int pageSize = (int) theObjects.size();
        return CONSTANT_OVERHEAD
               + pageSize * theObjects.compressor().uncompressedSize()
               + (pageSize * Long.BYTES);
    }
}
