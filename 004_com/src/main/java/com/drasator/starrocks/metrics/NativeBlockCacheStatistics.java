/*
 * Turns a packed native struct of block-cache statistics into immutable Java objects. parseStruct
 * reads four consecutive 136-byte entries from a ByteBuffer: the total first, then one entry per
 * SubCacheType. It decodes each entry field by field into a CacheUsageStatisticsBuilder and builds
 * it into a CacheUsageStatistics. The sub-cache entries go into an EnumMap keyed by type, which is
 * wrapped as an immutable enum map, so the result cannot change after parsing. Accessors hand out
 * the per-type entries, fall back to an all-zero UNUSED entry for absent types, and expose a few
 * totals directly.
 */
package com.drasator.starrocks.metrics;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A Java representation of total block cache usage statistics followed by
 * the usage statistics of each sub-cache.
 */
public class NativeBlockCacheStatistics {

    // NOTE: The order here must match the order of the sub-caches in the native struct
    public enum SubCacheType {
        /**
         * Read as the second entry of the struct, at byte offset 136 from where parseStruct
         * starts, right after the total.
         */
        DATA,
        /**
         * Read as the third entry, at byte offset 272.
         */
        DICTIONARY,
        /**
         * Read as the fourth entry, at byte offset 408; the last entry ends at 544, which equals
         * NATIVE_SIZE for three types.
         */
        TXN,
    }

    /**
     * Sequence of all sub-cache usage statistics (+1 for total usage statistics) in the order below:
     * <pre>
     *     Total usage stats
     *
     *     Sub-cache usage stats (various subcaches specified by {@link SubCacheType} enum).
     * </pre>
     * Each entry is 2 ints followed by 16 longs.
     */
    static final int NATIVE_SIZE = (SubCacheType.values().length + 1) * 136;
    
    /**
     * The entry decoded first from the struct, covering the cache as a whole; it is kept outside
     * the per-type map.
     */
    private final CacheUsageStatistics totalCacheUsageStats;
    /**
     * Holds one entry per SubCacheType; parseStruct always stores all three and passes an
     * immutable enum map, so attempts to modify it through the getter throw.
     */
    private final Map<SubCacheType, CacheUsageStatistics> cacheUsageStats;

    /**
     * Private, so parseStruct is the only way to get an instance, and the map is always the
     * immutable one it builds.
     */
    private NativeBlockCacheStatistics(CacheUsageStatistics totalCacheUsageStats,
                                       Map<SubCacheType, CacheUsageStatistics> theCacheUsageStats) {
        this.cacheUsageStats = theCacheUsageStats;
        this.totalCacheUsageStats = totalCacheUsageStats;
    }

    /**
     * Returns the stored map itself; because it is an enum map, iteration follows the enum's
     * declaration order.
     */
    public Map<SubCacheType, CacheUsageStatistics> getCacheUsageStats() {
        return cacheUsageStats;
    }

    /**
     * A null type fails the Guava check with IllegalArgumentException and the given message; a
     * type with no entry yields the shared UNUSED statistics instead of null.
     */
    public CacheUsageStatistics getUsageStats(SubCacheType cache) {
        Preconditions.checkArgument(cache != null, "Cannot get usage for null cache!");
        return cacheUsageStats.getOrDefault(cache, CacheUsageStatistics.UNUSED);
    }

    public CacheUsageStatistics getTotalCacheUsageStats() {
        return totalCacheUsageStats;
    }

    // === Accessors for the total cache usage ===

    public long getTotalUsage() {
        // Reads the nested class's private field directly, which Java permits between a top-level
        // class and its nested classes.
        return totalCacheUsageStats.usage;
    }

    public long getTotalPinnedBlockUsage() {
        return totalCacheUsageStats.pinnedBlockUsage;
    }

    public long getTotalCapacity() {
        return totalCacheUsageStats.capacity;
    }

    /**
     * Prints only the per-type map; the total entry is not part of this string.
     */
    @Override
    public String toString() {
        return "NativeBlockCacheStatistics{" +
               "cacheUsage=" + cacheUsageStats +
               '}';
    }

    /**
     * Decodes from the buffer's current position and leaves the position 544 bytes further on,
     * reading the entries back to back with no padding between them. The ints and longs use the
     * buffer's own byte order, which this method does not set, so the caller must configure it to
     * match the native layout.
     */
    static NativeBlockCacheStatistics parseStruct(ByteBuffer theNativeStruct) {
        // The assert only runs when assertions are enabled; without it, a short buffer makes a
        // getInt or getLong call throw BufferUnderflowException partway through.
        assert theNativeStruct.remaining() >= NATIVE_SIZE;

        // Each entry is 2 four-byte flags followed by 16 eight-byte counters: 8 + 128 = 136 bytes.
        // The chained setters run left to right, so their order here is the field order of the
        // native entry and must not be rearranged; the index and filter pairs are read hit before
        // miss.
        CacheUsageStatistics totalCacheUsage = new CacheUsageStatisticsBuilder()
                .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
                .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
                .setRequestCount(theNativeStruct.getLong())
                .setHitCount(theNativeStruct.getLong())
                .setMissCount(theNativeStruct.getLong())
                .setAddCount(theNativeStruct.getLong())
                .setAddFailures(theNativeStruct.getLong())
                .setIndexHitCount(theNativeStruct.getLong())
                .setIndexMissCount(theNativeStruct.getLong())
                .setFilterHitCount(theNativeStruct.getLong())
                .setFilterMissCount(theNativeStruct.getLong())
                .setDataHitCount(theNativeStruct.getLong())
                .setDataMissCount(theNativeStruct.getLong())
                .setBytesRead(theNativeStruct.getLong())
                .setBytesWritten(theNativeStruct.getLong())
                .setUsage(theNativeStruct.getLong())
                .setPinnedBlockUsage(theNativeStruct.getLong())
                .setCapacity(theNativeStruct.getLong())
                .build();

        // Second entry, bytes 136 to 271 from the start position, mapped to DATA below.
        CacheUsageStatistics dataCacheUsage = new CacheUsageStatisticsBuilder()
                .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
                .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
                .setRequestCount(theNativeStruct.getLong())
                .setHitCount(theNativeStruct.getLong())
                .setMissCount(theNativeStruct.getLong())
                .setAddCount(theNativeStruct.getLong())
                .setAddFailures(theNativeStruct.getLong())
                .setIndexHitCount(theNativeStruct.getLong())
                .setIndexMissCount(theNativeStruct.getLong())
                .setFilterHitCount(theNativeStruct.getLong())
                .setFilterMissCount(theNativeStruct.getLong())
                .setDataHitCount(theNativeStruct.getLong())
                .setDataMissCount(theNativeStruct.getLong())
                .setBytesRead(theNativeStruct.getLong())
                .setBytesWritten(theNativeStruct.getLong())
                .setUsage(theNativeStruct.getLong())
                .setPinnedBlockUsage(theNativeStruct.getLong())
                .setCapacity(theNativeStruct.getLong())
                .build();

        // Third entry, bytes 272 to 407, mapped to DICTIONARY.
        CacheUsageStatistics dictCacheUsage = new CacheUsageStatisticsBuilder()
                .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
                .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
                .setRequestCount(theNativeStruct.getLong())
                .setHitCount(theNativeStruct.getLong())
                .setMissCount(theNativeStruct.getLong())
                .setAddCount(theNativeStruct.getLong())
                .setAddFailures(theNativeStruct.getLong())
                .setIndexHitCount(theNativeStruct.getLong())
                .setIndexMissCount(theNativeStruct.getLong())
                .setFilterHitCount(theNativeStruct.getLong())
                .setFilterMissCount(theNativeStruct.getLong())
                .setDataHitCount(theNativeStruct.getLong())
                .setDataMissCount(theNativeStruct.getLong())
                .setBytesRead(theNativeStruct.getLong())
                .setBytesWritten(theNativeStruct.getLong())
                .setUsage(theNativeStruct.getLong())
                .setPinnedBlockUsage(theNativeStruct.getLong())
                .setCapacity(theNativeStruct.getLong())
                .build();

        // Fourth entry, bytes 408 to 543, mapped to TXN; after this read the position has moved by
        // the full NATIVE_SIZE of 544.
        CacheUsageStatistics txnCacheUsage = new CacheUsageStatisticsBuilder()
                .setHasStrictCapacityLimits(theNativeStruct.getInt() != 0)
                .setCachesIndexBlocks(theNativeStruct.getInt() != 0)
                .setRequestCount(theNativeStruct.getLong())
                .setHitCount(theNativeStruct.getLong())
                .setMissCount(theNativeStruct.getLong())
                .setAddCount(theNativeStruct.getLong())
                .setAddFailures(theNativeStruct.getLong())
                .setIndexHitCount(theNativeStruct.getLong())
                .setIndexMissCount(theNativeStruct.getLong())
                .setFilterHitCount(theNativeStruct.getLong())
                .setFilterMissCount(theNativeStruct.getLong())
                .setDataHitCount(theNativeStruct.getLong())
                .setDataMissCount(theNativeStruct.getLong())
                .setBytesRead(theNativeStruct.getLong())
                .setBytesWritten(theNativeStruct.getLong())
                .setUsage(theNativeStruct.getLong())
                .setPinnedBlockUsage(theNativeStruct.getLong())
                .setCapacity(theNativeStruct.getLong())
                .build();

        // EnumMap keeps the keys in declaration order, and the immutable copy below preserves that
        // order.
        Map<SubCacheType, CacheUsageStatistics> cacheUsageMap = Maps.newEnumMap(SubCacheType.class);
        cacheUsageMap.put(SubCacheType.DATA, dataCacheUsage);
        cacheUsageMap.put(SubCacheType.DICTIONARY, dictCacheUsage);
        cacheUsageMap.put(SubCacheType.TXN, txnCacheUsage);

        // Wrapping the map as an immutable enum map makes the returned statistics read-only for
        // every holder.
        return new NativeBlockCacheStatistics(
                totalCacheUsage,
                Maps.immutableEnumMap(cacheUsageMap));
    }

    /**
     * Immutable snapshot of one cache entry: every field is final and set once by the constructor,
     * and the ratio methods compute their values on each call rather than storing them.
     */
    public static class CacheUsageStatistics {

        /**
         * Shared all-zero entry with both flags false, returned for absent types; each of its
         * ratio methods yields 0 because each guards against a zero denominator.
         */
        private static final CacheUsageStatistics UNUSED = new CacheUsageStatistics(0, 0, 0, 0, 0, 0,
                                                                                    0, 0, 0, 0, 0,
                                                                                    0, 0, 0, 0, 0,
                                                                                    false, false);

        /**
         * The denominator of getHitRatio, so the hit ratio is measured against requests rather
         * than against hits plus misses.
         */
        private final long requestCount;
        
        private final long hitCount;
        
        private final long missCount;
        
        private final long addCount;
        
        private final long addFailures;
        
        /**
         * Stored and passed miss before hit, the reverse of the order parseStruct reads them in;
         * the builder's named setters absorb the difference.
         */
        private final long indexMissCount;
        
        private final long indexHitCount;
        
        private final long filterMissCount;
        
        private final long filterHitCount;
        
        private final long dataHitCount;
        
        private final long dataMissCount;
        
        private final long bytesRead;
        
        private final long bytesWritten;
        
        /**
         * Usage, pinnedBlockUsage and capacity are the three values the outer class also exposes
         * for the total entry through its getTotal methods.
         */
        private final long usage;
        
        private final long pinnedBlockUsage;
        
        private final long capacity;

        /**
         * Decoded from a four-byte int, where any nonzero value means true.
         */
        private final boolean hasStrictCapacityLimits;
        
        private final boolean cachesIndexBlocks;

        /**
         * Package-private with 18 positional parameters, sixteen longs then two booleans; a
         * swapped pair of longs would still compile, so callers must match this exact order, as
         * build() does.
         */
        CacheUsageStatistics(long theRequestCount,
                             long theHitCount,
                             long theMissCount,
                             long theAddCount,
                             long theAddFailures,
                             long theIndexMissCount,
                             long theIndexHitCount,
                             long theFilterMissCount,
                             long theFilterHitCount,
                             long theDataHitCount,
                             long theDataMissCount,
                             long theBytesRead,
                             long theBytesWritten,
                             long theUsage,
                             long thePinnedBlockUsage,
                             long theCapacity,
                             boolean theHasStrictCapacityLimits,
                             boolean theCachesIndexBlocks) {
            this.requestCount = theRequestCount;
            this.hitCount = theHitCount;
            this.missCount = theMissCount;
            this.addCount = theAddCount;
            this.addFailures = theAddFailures;
            this.indexMissCount = theIndexMissCount;
            this.indexHitCount = theIndexHitCount;
            this.filterMissCount = theFilterMissCount;
            this.filterHitCount = theFilterHitCount;
            this.dataHitCount = theDataHitCount;
            this.dataMissCount = theDataMissCount;
            this.bytesRead = theBytesRead;
            this.bytesWritten = theBytesWritten;
            this.usage = theUsage;
            this.pinnedBlockUsage = thePinnedBlockUsage;
            this.capacity = theCapacity;
            this.hasStrictCapacityLimits = theHasStrictCapacityLimits;
            this.cachesIndexBlocks = theCachesIndexBlocks;
        }

        public long getRequestCount() {
            return requestCount;
        }

        public long getHitCount() {
            return hitCount;
        }

        public long getMissCount() {
            return missCount;
        }

        /**
         * Returns 0 instead of NaN when there were no requests, since 0.0 divided by 0 in double
         * arithmetic is NaN. Example: 30 hits over 40 requests gives 0.75.
         */
        public double getHitRatio() {
            if (this.requestCount == 0) {
                return 0;
            }
            return (double) this.hitCount / this.requestCount;
        }

        public long getAddCount() {
            return addCount;
        }

        public long getAddFailures() {
            return addFailures;
        }

        public long getIndexMissCount() {
            return indexMissCount;
        }

        public long getIndexHitCount() {
            return indexHitCount;
        }

        /**
         * Unlike getHitRatio, the denominator is hits plus misses: 3 index hits and 1 index miss
         * give 3 / 4 = 0.75, and with both at zero the result is 0.
         */
        public double getIndexHitRatio() {
            long totalIndexCount = this.indexHitCount + this.indexMissCount;
            if (totalIndexCount == 0) {
                return 0;
            }

            return (double) this.indexHitCount / totalIndexCount;
        }

        public long getFilterMissCount() {
            return filterMissCount;
        }

        public long getFilterHitCount() {
            return filterHitCount;
        }

        /**
         * Same scheme for filter lookups: 9 hits and 1 miss give 0.9, and no lookups gives 0.
         */
        public double getFilterHitRatio() {
            long totalFilterCount = this.filterHitCount + this.filterMissCount;
            if (totalFilterCount == 0 ) {
                return 0;
            }
            return (double) this.filterHitCount / totalFilterCount;
        }

        public long getDataHitCount() {
            return dataHitCount;
        }

        public long getDataMissCount() {
            return dataMissCount;
        }

        /**
         * Same scheme for data blocks: 1 hit and 3 misses give 0.25, and no lookups gives 0.
         */
        public double getDataHitRatio() {
            long totalDataCount = this.dataHitCount + this.dataMissCount;
            if (totalDataCount == 0 ) {
                return 0;
            }
            return (double) this.dataHitCount / totalDataCount;
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public long getBytesWritten() {
            return bytesWritten;
        }

        public long getUsage() {
            return usage;
        }

        public long getPinnedBlockUsage() {
            return pinnedBlockUsage;
        }

        public long getCapacity() {
            return capacity;
        }

        /**
         * Reflects the first int of the native entry, and isCachesIndexBlocks reflects the second.
         */
        public boolean isHasStrictCapacityLimits() {
            return hasStrictCapacityLimits;
        }

        public boolean isCachesIndexBlocks() {
            return cachesIndexBlocks;
        }

        /**
         * Lists every stored field in declaration order, but not the derived ratios.
         */
        @Override
        public String toString() {
            return "CacheUsageStatistics{" +
                   "requestCount=" + requestCount +
                   ", hitCount=" + hitCount +
                   ", missCount=" + missCount +
                   ", addCount=" + addCount +
                   ", addFailures=" + addFailures +
                   ", indexMissCount=" + indexMissCount +
                   ", indexHitCount=" + indexHitCount +
                   ", filterMissCount=" + filterMissCount +
                   ", filterHitCount=" + filterHitCount +
                   ", dataHitCount=" + dataHitCount +
                   ", dataMissCount=" + dataMissCount +
                   ", bytesRead=" + bytesRead +
                   ", bytesWritten=" + bytesWritten +
                   ", usage=" + usage +
                   ", pinnedBlockUsage=" + pinnedBlockUsage +
                   ", capacity=" + capacity +
                   ", hasStrictCapacityLimits=" + hasStrictCapacityLimits +
                   ", cachesIndexBlocks=" + cachesIndexBlocks +
                   '}';
        }
    }
    
    /**
     * Builder for {@link CacheUsageStatistics}, filled while parsing the native struct.
     */
    private static class CacheUsageStatisticsBuilder {
        /**
         * Builder fields start at 0 or false, so any setter left uncalled produces a zero value in
         * the built statistics rather than an error.
         */
        private long requestCount;
        
        private long hitCount;
        
        private long missCount;
        
        private long addCount;
        
        private long addFailures;
        
        private long indexMissCount;
        
        private long indexHitCount;
        
        private long filterMissCount;
        
        private long filterHitCount;
        
        private long dataHitCount;
        
        private long dataMissCount;

        private long bytesRead;

        private long bytesWritten;

        private long usage;

        private long pinnedBlockUsage;

        private long capacity;

        private boolean hasStrictCapacityLimits;

        private boolean cachesIndexBlocks;

        /**
         * Each setter only stores its value and returns this, which allows the chained calls in
         * parseStruct; calling a setter twice keeps the last value.
         */
        CacheUsageStatisticsBuilder setRequestCount(long theRequestCount) {
            this.requestCount = theRequestCount;
            return this;
        }

        CacheUsageStatisticsBuilder setHitCount(long theHitCount) {
            this.hitCount = theHitCount;
            return this;
        }

        CacheUsageStatisticsBuilder setMissCount(long theMissCount) {
            this.missCount = theMissCount;
            return this;
        }

        CacheUsageStatisticsBuilder setAddCount(long theAddCount) {
            this.addCount = theAddCount;
            return this;
        }

        CacheUsageStatisticsBuilder setAddFailures(long theAddFailures) {
            this.addFailures = theAddFailures;
            return this;
        }

        CacheUsageStatisticsBuilder setIndexMissCount(long theIndexMissCount) {
            this.indexMissCount = theIndexMissCount;
            return this;
        }

        CacheUsageStatisticsBuilder setIndexHitCount(long theIndexHitCount) {
            this.indexHitCount = theIndexHitCount;
            return this;
        }

        CacheUsageStatisticsBuilder setFilterMissCount(long theFilterMissCount) {
            this.filterMissCount = theFilterMissCount;
            return this;
        }

        CacheUsageStatisticsBuilder setFilterHitCount(long theFilterHitCount) {
            this.filterHitCount = theFilterHitCount;
            return this;
        }

        CacheUsageStatisticsBuilder setDataHitCount(long theDataHitCount) {
            this.dataHitCount = theDataHitCount;
            return this;
        }

        public CacheUsageStatisticsBuilder setDataMissCount(long theDataMissCount) {
            this.dataMissCount = theDataMissCount;
            return this;
        }

        public CacheUsageStatisticsBuilder setBytesRead(long theBytesRead) {
            this.bytesRead = theBytesRead;
            return this;
        }

        public CacheUsageStatisticsBuilder setBytesWritten(long theBytesWritten) {
            this.bytesWritten = theBytesWritten;
            return this;
        }

        public CacheUsageStatisticsBuilder setUsage(long theUsage) {
            this.usage = theUsage;
            return this;
        }

        CacheUsageStatisticsBuilder setPinnedBlockUsage(long thePinnedBlockUsage) {
            this.pinnedBlockUsage = thePinnedBlockUsage;
            return this;
        }

        public CacheUsageStatisticsBuilder setCapacity(long theCapacity) {
            this.capacity = theCapacity;
            return this;
        }

        CacheUsageStatisticsBuilder setHasStrictCapacityLimits(boolean theHasStrictCapacityLimits) {
            this.hasStrictCapacityLimits = theHasStrictCapacityLimits;
            return this;
        }

        CacheUsageStatisticsBuilder setCachesIndexBlocks(boolean theCachesIndexBlocks) {
            this.cachesIndexBlocks = theCachesIndexBlocks;
            return this;
        }


        /**
         * Copies the current values into a new immutable object; the builder stays usable, but
         * parseStruct creates a fresh builder for each entry, so no values carry over between
         * entries.
         */
        public CacheUsageStatistics build() {
            return new CacheUsageStatistics(requestCount,
                                            hitCount,
                                            missCount,
                                            addCount,
                                            addFailures,
                                            indexMissCount,
                                            indexHitCount,
                                            filterMissCount,
                                            filterHitCount,
                                            dataHitCount,
                                            dataMissCount,
                                            bytesRead,
                                            bytesWritten,
                                            usage,
                                            pinnedBlockUsage,
                                            capacity,
                                            hasStrictCapacityLimits,
                                            cachesIndexBlocks);
        }
    }
}
