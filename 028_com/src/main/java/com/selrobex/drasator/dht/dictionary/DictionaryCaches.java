package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.cache.SharedCache;
import com.selrobex.common.cache.SharedCaches;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.drasator.DrasatorConfiguration;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.drasator.stark.Value;

import java.util.function.Supplier;

/**
 * Holds the dictionary value and term level caches.
 *
 */
public final class DictionaryCaches {


  /**
   * One shared weigher instance, so the value cache is bounded by weight against the configured
   * memory instead of by entry count.
   */
  public static final ValueWeigher VALUE_WEIGHER = new ValueWeigher(24);

  private final long mValueCacheMemLimit;
  private final Supplier<SharedLongCache<Value>> mValueCacheSupplier;

  private final long mIndexCacheMemLimit;
  private final int mIndexCacheSizeLimit;
  private final Supplier<SharedCache<Value, Number>> mIndexCacheSupplier;


  /**
   * Constructor.
   *
   * @param theConfiguration the Drasator configuration
   */
  @Inject
  public DictionaryCaches(DrasatorConfiguration theConfiguration) {
    this(theConfiguration.getMemoryConfiguration());
  }

  /**
   * Constructor
   *
   * @param aMemConfig the memory configuration
   */
  public DictionaryCaches(MemoryConfiguration aMemConfig) {
    mValueCacheMemLimit = aMemConfig.getMemory(MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE);
    // The maximum weight is the configured memory for the value cache, so eviction depends on
    // VALUE_WEIGHER's per-entry weights.
    mValueCacheSupplier = SharedCaches.newSharedLongCache(CacheBuilder.newBuilder()
                                                                      .initialCapacity(1024)
                                                                      .maximumWeight(mValueCacheMemLimit)
                                                                      .weigher(VALUE_WEIGHER)
                                                                      .concurrencyLevel(16)
                                                                      .<Long, Value>build()
                                                                      .asMap());

    // For the size limit below, a 2GB limit gives 2,097,152 entries. The 32GB cap keeps the result
    // at most 33,554,432, so the int cast cannot overflow.
    mIndexCacheMemLimit = aMemConfig.getMemory(MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE);
    // cap the memory limit at 32GB and count 1KB per cached entry to get the cache size
    mIndexCacheSizeLimit = (int) (Math.min(mIndexCacheMemLimit, (32L * 1024 * 1024 * 1024)) / 1024);
    // Starts at 1024 entries and is bounded by the entry count computed above, not by bytes.
    mIndexCacheSupplier = SharedCaches.newSharedCache(1024, mIndexCacheSizeLimit);
  }

  /**
   * @return the term level cache
   */
  public SharedCache<Value, Number> getIndexCache() {
    return mIndexCacheSupplier.get();
  }

  /**
   * @return the value level cache
   */
  public SharedLongCache<Value> getValueCache() {
    return mValueCacheSupplier.get();
  }

  /**
   * @return the term cache size limit
   */
  public int getIndexCacheSizeLimit() {
    return mIndexCacheSizeLimit;
  }

  /**
   * @return the memory limit for the term cache
   */
  public long getIndexCacheMemLimit() {
    return mIndexCacheMemLimit;
  }

  /**
   * @return the memory limit for the value cache
   */
  public long getValueCacheMemLimit() {
    return mValueCacheMemLimit;
  }
}
