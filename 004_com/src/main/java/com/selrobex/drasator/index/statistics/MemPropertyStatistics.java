/*
 * Stores per-property statistics in memory, in a primitive long-keyed map from property id to its
 * statistics. The map comes from a builder, a caller-supplied map, or read. The thread-safe
 * builder collects domain, range and chain data for each property in a concurrent map, and build
 * copies that map into a primitive one. write and read use one binary layout: a variable-length
 * count, an integer error-detection code for that count, then a key and its statistics for each
 * entry. forProperty never returns null, because it gives default statistics for any property that
 * is not stored.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory property statistics.
 */
public class MemPropertyStatistics implements PropertyStatistics {
    /**
     * Map between the properties and their statistics
     */
    private LongObjectMap<SinglePropertyStatistics> mStatisticsMap;

    /**
     * No-arg constructor; the map is populated by {@link #read(ByteReader)}.
     */
    protected MemPropertyStatistics() {
    }

    /**
     * Generates property statistics based on the pre-computed map.
     *
     * @param theStatisticsMap results of the statistics computation.
     */
    MemPropertyStatistics(Map<Long, SinglePropertyStatistics> theStatisticsMap) {
        // Sized up front to the entry count, so copying the entries does not grow the map again.
        mStatisticsMap = new LongObjectHashMap<>(theStatisticsMap.size());
        // Only the map is copied; each value is the same SinglePropertyStatistics object, so later
        // changes made through the builder are still visible here.
        theStatisticsMap.forEach(mStatisticsMap::put);
    }

     /**
      * The given map is stored as is, not copied, so changes the caller makes later show through
      * this instance.
      */
     public MemPropertyStatistics(LongObjectMap<SinglePropertyStatistics> theStatisticsMap) {
        mStatisticsMap = theStatisticsMap;
    }

    @Override
    public Iterator<Map.Entry<Long, SinglePropertyStatistics>> iterator() {
        // The primitive cursor is turned into an immutable boxed entry at each step. This keeps
        // the key and value captured even if the underlying iterator reuses its cursor.
        return Iterators.transform(mStatisticsMap.iterator(), theCursor ->
        new AbstractMap.SimpleImmutableEntry<>(theCursor.key, theCursor.value));
    }

    @Override
    public int size() {
        return mStatisticsMap.size();
    }

    /**
     * Constructs an empty property statistics
     * @return property statistics with no statistics per property.
     */
    public static PropertyStatistics empty() {
        // Building from a fresh builder gives a map with zero entries, so size is 0 and every
        // lookup falls back to default statistics.
        return (new Builder()).build();
    }

    @Override
    public SinglePropertyStatistics forProperty(long theProperty) {
        SinglePropertyStatistics aStats = mStatisticsMap.get(theProperty);
        // A missing property gets a new default object, which is not stored. Changing it has no
        // effect on the map, and each call returns a separate object.
        return aStats != null ? aStats : new SinglePropertyStatistics();
    }

    @Override
    public Iterator<LongObjectCursor<SinglePropertyStatistics>> getIterator() {
        return mStatisticsMap.iterator();
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeVInt(mStatisticsMap.size());
        // The error-detection code written after the size lets read detect a corrupted count
        // before it uses that count.
        theWriter.writeInt(ErrorDetection.code(mStatisticsMap.size()));
        for (LongObjectCursor<SinglePropertyStatistics> aCursor : mStatisticsMap) {
            theWriter.writeVLong(aCursor.key);
            aCursor.value.write(theWriter);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        // Reads fields in the order write wrote them: size, its check code, then each property id
        // and its statistics.
        int aSize = theReader.readVInt();
        // The count is checked before the map is allocated, so a corrupted size fails with an
        // IOException instead of sizing the map.
        if (ErrorDetection.error(theReader.readInt(), aSize)) {
            throw new IOException("Corrupted input");
        }
        // Replaces any existing map entirely; read does not merge with earlier contents.
        mStatisticsMap = new LongObjectHashMap<>(aSize);
        for (int i = 0; i < aSize; i++) {
            long aProperty = theReader.readVLong();
            SinglePropertyStatistics aPropertyStats = new SinglePropertyStatistics();
            aPropertyStats.read(theReader);
            mStatisticsMap.put(aProperty, aPropertyStats);
        }
    }

    /**
     * Thread-safe builder of property statistics
     */
    public static class Builder implements PropertyStatistics.Builder {
        /**
         * Map containing the computed statistics
         */
        private final ConcurrentHashMap<Long, SinglePropertyStatistics> mStatsMap = new ConcurrentHashMap<>();

        @Override
        public PropertyStatistics.Builder setDomain(long theProperty, long theDomain, double theAvgOutDegree) {
            //in case the property was already there, then we just update the stats responsible for the domain
            SinglePropertyStatistics aStats = new SinglePropertyStatistics();
            // putIfAbsent is atomic, so all calls for one property update a single shared object.
            // For example, setDomain(7, ...) followed by setRange(7, ...) leaves one entry holding
            // both the domain and the range fields.
            SinglePropertyStatistics aStoredStats = mStatsMap.putIfAbsent(theProperty, aStats);
            // putIfAbsent returns null when the new object was inserted, so the local variable
            // then points to the stored object.
            aStoredStats = aStoredStats == null ? aStats : aStoredStats;

            aStoredStats.setDomainSize(theDomain);
            aStoredStats.setAvgOutDegree(theAvgOutDegree);
            return this;
        }

        @Override
        public PropertyStatistics.Builder setRange(long theProperty, long theRange, double theAvgInDegree,
                                double theObjectObjectCardinality, ApproximateLongMultiset theObjectCounts) {
            //in case the property was already there, then we just update the stats responsible for the range
            SinglePropertyStatistics aStats = new SinglePropertyStatistics();
            SinglePropertyStatistics aStoredStats = mStatsMap.putIfAbsent(theProperty, aStats);
            aStoredStats = aStoredStats == null ? aStats : aStoredStats;

            aStoredStats.setRangeSize(theRange);
            aStoredStats.setAvgInDegree(theAvgInDegree);
            aStoredStats.setObjectObjectCardinality(theObjectObjectCardinality);
            aStoredStats.setObjectCounts(theObjectCounts);
            return this;
        }

        @Override
        public PropertyStatistics.Builder setChainStatistics(long theProperty, ChainStatistics theStatistics) {
            SinglePropertyStatistics aStats = new SinglePropertyStatistics();
            SinglePropertyStatistics aStoredStats = mStatsMap.putIfAbsent(theProperty, aStats);
            aStoredStats = aStoredStats == null ? aStats : aStoredStats;

            aStoredStats.setChainStatistics(theStatistics);
            return this;
        }

        @Override
        public PropertyStatistics build() {
            // Each call makes a new, independent map from the builder's current contents.
            return new MemPropertyStatistics(mStatsMap);
        }
    }
}
