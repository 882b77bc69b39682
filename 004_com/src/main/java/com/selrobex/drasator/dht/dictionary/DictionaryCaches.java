/*
 * Builds the dictionary's value and index caches, sized from per-component heap budgets in the
 * memory configuration. The value cache is bounded by total entry weight, and the index cache by
 * an entry count derived from its byte budget. All sizes are read once, when the class
 * initializes.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.cache.SharedCache;
import com.selrobex.common.cache.SharedCaches;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.memory.MemoryConfiguration;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.function.Supplier;

import org.openrdf.model.Value;

/**
 * <p>Utilities and default cache values.</p>
 */
public final class DictionaryCaches {
    /**
     * Static final, so later changes to the memory configuration do not resize this cache.
     */
    public static final long VALUE_CACHE_MEM = MemoryConfiguration.get().getMemory(MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE);

    public static final ValueWeigher VALUE_WEIGHER = new ValueWeigher(24);

    /**
     * Guava evicts entries once their summed VALUE_WEIGHER weights exceed VALUE_CACHE_MEM, so the
     * budget limits weight rather than entry count.
     */
    public static final Supplier<SharedLongCache<Value>> VALUE_CACHE_SUPPLIER = SharedCaches.newSharedLongCache(CacheBuilder.newBuilder()
                                                                               .initialCapacity(1024)
                                                                               .maximumWeight(VALUE_CACHE_MEM)
                                                                               .weigher(VALUE_WEIGHER)
                                                                               .concurrencyLevel(16)
                                                                               .<Integer, Map.Entry<Long, Value>>build().asMap());

    public static final long INDEX_CACHE_MEM = MemoryConfiguration.get().getMemory(MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE);

    /**
     * The budget is capped at 32 GiB and then divided by 1024, so a 64 MiB budget gives 65536. The
     * cap keeps the result at most 33554432, which fits the int cast.
     */
    public static final int INDEX_CACHE_SIZE = (int) (Math.min(INDEX_CACHE_MEM, 32L * 1024 * 1024 * 1024) / 1024);

    public static final Supplier<SharedCache<Value, Number>> INDEX_CACHE_SUPPLIER = SharedCaches.newSharedCache(1024, INDEX_CACHE_SIZE);
}
