package com.selrobex.drasator.index.disk.btree;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.cache.SharedCaches;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.memory.MemoryInfo;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.drasator.common.metrics.Metrics;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

/**
 * TreePageCache
 * A cache for pages in a BTree.
 */
@Deprecated
public class TreePageCache {

	/**
	 * The cache for the pages
	 */
	private static Supplier<SharedLongCache<TreePage<Object>>> CACHE;

	/**
	 * Used to determine how much space each page takes up in the cache
	 */
	private static GenericWeigher<Object> CACHE_WEIGHER = new GenericWeigher<>();

	/**
	 * Gauge for cache statistics.
	 */
	public static final Metrics.CacheGauge GAUGE = Metrics.cacheGauge();

	/**
	 * Running average of the page size in the cache, updated by {@link #recordWeight}
	 */
	public static final RunningAverage AVG_PAGE_SIZE = new RunningAverage();

	/**
	 * Holder of static state only. The constructor throws, so no instance is ever made, not even
	 * through reflection.
	 */
	private TreePageCache() {
		throw new AssertionError();
	}

	/**
	 * Return a cache that can be used by a BTree.  The backing cache will
	 * be created if it needs to be created.
	 *
	 * @param metricSet where to record stats
	 * @return a cache that can be used by a tree, or null if no memory is available for it
	 */
	public static synchronized <T> SharedLongCache<TreePage<T>> newCache(MetricRegistry metricSet) {
		// The cache is built lazily on the first call. Later calls reuse it.
		if (CACHE == null) {
			// use a third of the maximum heap
			long aMem = MemoryInfo.getHeapMemMax() / 3;
			// If a third of the maximum heap is not positive, no cache is built and every caller
			// gets null. For example, a 3 GB heap gives a 1 GB weight budget.
			if (aMem > 0) {
				// Soft values let the collector drop pages under memory pressure. Total weight is
				// bounded by the shared weigher. The concurrency level is twice the processor
				// count, capped at 64, so 8 cores give 16.
				Cache<LongCacheKey, TreePage<Object>> aCache = CacheBuilder.newBuilder()
				                                                           .softValues() // retain while memory is available
				                                                           .maximumWeight(aMem)
				                                                           .weigher(CACHE_WEIGHER)
				                                                           .concurrencyLevel(Math.min(64, 2 * Runtime.getRuntime()
				                                                                                                     .availableProcessors())) // limit number of processors interacting with the cache at once
				                                                           .build();

				ConcurrentMap<LongCacheKey, TreePage<Object>> aMap = aCache.asMap();
				CACHE = SharedCaches.newSharedLongCache(aMap);
			}
		}

		// All callers share one backing cache whatever their element type. This unchecked cast
		// only relabels TreePage<Object> as TreePage<T>.
		return CACHE == null ? null : (SharedLongCache<TreePage<T>>) (SharedLongCache) CACHE.get();
	}

	public static <T> void recordWeight(LongCacheKey theKey, TreePage<T> thePage) {
		// Uses the same weigher as the cache so the average matches the cache's accounting. It
		// does not insert the page.
		AVG_PAGE_SIZE.update(CACHE_WEIGHER.weigh(theKey, (TreePage<Object>) thePage));
	}

	/**
	 * Mean of every weight recorded since start, never reset. Sum and count are read separately,
	 * so a concurrent update can skew one reading.
	 */
	private static class RunningAverage implements Gauge<Long> {
		private final LongAdder sum = new LongAdder();
		private final LongAdder count = new LongAdder();

		public void update(long value) {
			this.sum.add(value);
			this.count.increment();
		}

		@Override
		public Long getValue() {
			long count = this.count.longValue();
			// Returns 0 before any update. Division truncates, so a sum of 10 over 3 updates reads
			// 3.
			return count == 0 ? 0 : this.sum.longValue() / count;
		}
	}
}
