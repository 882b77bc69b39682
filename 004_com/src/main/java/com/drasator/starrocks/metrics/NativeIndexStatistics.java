/*
 * Reads one index's statistics from a ByteBuffer filled by native code, as 38 consecutive
 * eight-byte values, and exposes them through getters. parseStruct reads the eleven top-level
 * longs first. It then hands the following ranges to MemtableStats, CompactionStats and
 * CompactionMetrics in that fixed order, and each read advances the shared buffer position.
 * NativeDatabaseStatistics.parseStruct calls it once per index type after checking that the whole
 * struct fits, so the order of reads here must stay in step with NATIVE_SIZE and the native
 * layout. Every object is built once and never changed.
 */
package com.drasator.starrocks.metrics;

import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A Java representation of the statistics of one native index, read from the struct the native side
 * fills: eleven longs in the order of the fields below, then the memtable statistics (ten longs), then the
 * compaction statistics (eight longs and the nine values of the compaction totals).
 */
public final class NativeIndexStatistics {
    /**
     * Must match the bytes {@link #parseStruct} reads.
     */
    static final int NATIVE_SIZE = (11 + MemtableStats.COUNT + CompactionStats.COUNT + CompactionMetrics.COUNT) * Long.BYTES;

    /**
     * These fields hold values 0 to 10 of the struct in declaration order; the constructor and
     * asMap both follow that same order.
     */
    private final long mNumKeys;
    private final long mLiveDataSize;
    private final long mTotalFileCount;
    private final long mNumLevels;
    private final long mNumRunningFlushes;
    private final long mNumRunningCompactions;
    private final long mPendingMemtableFlushCount;
    private final long mPendingCompactionCount;
    private final long mBackgroundErrors;
    private final long mTotalMemoryUsage;
    private final long mEstimatedTableReaderMemory;
    private final MemtableStats mMemtableStats;
    private final CompactionStats mCompactionStats;

    /**
     * Takes the eleven-element array built by parseStruct; an array shorter than eleven would
     * throw ArrayIndexOutOfBoundsException on the indexes below.
     */
    private NativeIndexStatistics(final long[] theValues, final MemtableStats theMemtableStats, final CompactionStats theCompactionStats) {
        mMemtableStats = theMemtableStats;
        mCompactionStats = theCompactionStats;
        mNumKeys = theValues[0];
        mLiveDataSize = theValues[1];
        mTotalFileCount = theValues[2];
        mNumLevels = theValues[3];
        mNumRunningFlushes = theValues[4];
        mNumRunningCompactions = theValues[5];
        mPendingMemtableFlushCount = theValues[6];
        mPendingCompactionCount = theValues[7];
        mBackgroundErrors = theValues[8];
        mTotalMemoryUsage = theValues[9];
        mEstimatedTableReaderMemory = theValues[10];
    }

    /**
     * Reads from the buffer's current position, in the buffer's byte order, and leaves the
     * position (11 + 10 + 8 + 9) × 8 = 304 bytes further on, so the next call reads the next
     * index's struct. For the 33 index types, NativeDatabaseStatistics reads 8 + 33 × 304 = 10040
     * bytes in all.
     */
    static NativeIndexStatistics parseStruct(final ByteBuffer theNativeStruct) {
        final long[] aValues = readLongs(theNativeStruct, 11);
        // The memtable block starts 88 bytes in (11 × 8) and ends at byte 168.
        final MemtableStats aMemtable = new MemtableStats(readLongs(theNativeStruct, MemtableStats.COUNT));
        // The eight compaction counters take bytes 168 to 232 and must be read before the totals
        // that follow them.
        final long[] aCompaction = readLongs(theNativeStruct, CompactionStats.COUNT);
        // The totals take the last 72 bytes, from byte 232 to 304.
        final CompactionMetrics aTotals = CompactionMetrics.parse(theNativeStruct);
        return new NativeIndexStatistics(aValues, aMemtable, new CompactionStats(aCompaction, aTotals));
    }

    /**
     * Each getLong advances the position by eight bytes; if fewer bytes are left it throws
     * BufferUnderflowException, and the earlier reads keep their advance.
     */
    private static long[] readLongs(final ByteBuffer theNativeStruct, final int theCount) {
        final long[] aValues = new long[theCount];
        for (int i = 0; i < theCount; i++) {
            aValues[i] = theNativeStruct.getLong();
        }
        return aValues;
    }

    public MemtableStats getMemtableStats() {
        return mMemtableStats;
    }

    public CompactionStats getCompactionStats() {
        return mCompactionStats;
    }

    /**
     * The memtable statistics of one index: sizes in bytes, entry counts and write stall counts.
     */
    public static final class MemtableStats {
        /**
         * Ten longs; the getters below map indexes 0 to 9 to fixed struct positions, so reordering
         * them changes which native figure each getter returns.
         */
        static final int COUNT = 10;

        /**
         * The array comes straight from readLongs in parseStruct, so no other object holds it.
         */
        private final long[] mValues;

        MemtableStats(final long[] theValues) {
            mValues = theValues;
        }

        public long getTotalMemtableSize() { return mValues[0]; }

        public long getTotalUnpinnedMemtableSize() { return mValues[1]; }

        public long getTotalPinnedMemtableSize() { return mValues[2]; }

        public long getTotalActiveMemtableSize() { return mValues[3]; }

        public long getTotalImmutableMemtableSize() { return mValues[4]; }

        public long getNumImmutableMemtables() { return mValues[5]; }

        public long getNumEntriesActiveMemtable() { return mValues[6]; }

        public long getNumEntriesImmutableMemtables() { return mValues[7]; }

        public long getSlowdownCount() { return mValues[8]; }

        public long getCompactionStallCount() { return mValues[9]; }
    }

    /**
     * The compaction statistics of one index: write stop and slowdown counts, and the totals over all levels.
     */
    public static final class CompactionStats {
        /**
         * Eight longs, read between the memtable block and the totals.
         */
        static final int COUNT = 8;

        private final long[] mValues;
        private final CompactionMetrics mTotals;

        CompactionStats(final long[] theValues, final CompactionMetrics theTotals) {
            mValues = theValues;
            mTotals = theTotals;
        }

        public long getTotalStops() { return mValues[0]; }

        public long getTotalSlowdowns() { return mValues[1]; }

        public long getStopsPendingCompaction() { return mValues[2]; }

        public long getSlowdownsPendingCompaction() { return mValues[3]; }

        public long getL0Stops() { return mValues[4]; }

        public long getL0Slowdowns() { return mValues[5]; }

        public long getL0StopsWithCompaction() { return mValues[6]; }

        public long getL0SlowdownsWithCompaction() { return mValues[7]; }

        /**
         * @return the compaction figures summed over every level
         */
        public CompactionMetrics totalMetrics() {
            return mTotals;
        }
    }

    /**
     * Compaction figures: six longs (files compacting, bytes read and written, read and write throughput in
     * bytes per second, keys read) then three doubles (keys dropped, write amplification, seconds spent).
     */
    public static final class CompactionMetrics {
        /**
         * Six longs and three doubles, counted as nine eight-byte slots because a double takes
         * eight bytes like a long; this is what lets NATIVE_SIZE multiply the total count by
         * Long.BYTES.
         */
        static final int COUNT = 9;

        private final long mNumFilesCompacting;
        private final long mRead;
        private final long mWritten;
        private final long mReadThroughput;
        private final long mWriteThroughput;
        private final long mKeysInput;
        private final double mKeysDropped;
        private final double mWriteAmplification;
        private final double mTotalCompactionTime;

        /**
         * theLongs needs six elements and theDoubles three.
         */
        private CompactionMetrics(final long[] theLongs, final double[] theDoubles) {
            mNumFilesCompacting = theLongs[0];
            mRead = theLongs[1];
            mWritten = theLongs[2];
            mReadThroughput = theLongs[3];
            mWriteThroughput = theLongs[4];
            mKeysInput = theLongs[5];
            mKeysDropped = theDoubles[0];
            mWriteAmplification = theDoubles[1];
            mTotalCompactionTime = theDoubles[2];
        }

        /**
         * Reads the six longs first, bytes 0 to 48 of this block, then the three doubles from
         * bytes 48 to 72, all in the buffer's byte order.
         */
        static CompactionMetrics parse(final ByteBuffer theNativeStruct) {
            final long[] aLongs = readLongs(theNativeStruct, 6);
            final double[] aDoubles = new double[3];
            for (int i = 0; i < aDoubles.length; i++) {
                // getDouble reads the eight bytes as an IEEE 754 double, not as a long converted
                // to double.
                aDoubles[i] = theNativeStruct.getDouble();
            }
            return new CompactionMetrics(aLongs, aDoubles);
        }

        public long getNumFilesCompacting() { return mNumFilesCompacting; }

        public long getRead() { return mRead; }

        public long getWritten() { return mWritten; }

        public long getReadThroughput() { return mReadThroughput; }

        public long getWriteThroughput() { return mWriteThroughput; }

        public long getKeysInput() { return mKeysInput; }

        public double getKeysDropped() { return mKeysDropped; }

        public double getWriteAmplification() { return mWriteAmplification; }

        public double getTotalCompactionTime() { return mTotalCompactionTime; }
    }

    public long getNumKeys() {
        return mNumKeys;
    }

    public long getLiveDataSize() {
        return mLiveDataSize;
    }

    public long getTotalFileCount() {
        return mTotalFileCount;
    }

    public long getNumLevels() {
        return mNumLevels;
    }

    public long getNumRunningFlushes() {
        return mNumRunningFlushes;
    }

    public long getNumRunningCompactions() {
        return mNumRunningCompactions;
    }

    public long getPendingMemtableFlushCount() {
        return mPendingMemtableFlushCount;
    }

    public long getPendingCompactionCount() {
        return mPendingCompactionCount;
    }

    public long getBackgroundErrors() {
        return mBackgroundErrors;
    }

    public long getTotalMemoryUsage() {
        return mTotalMemoryUsage;
    }

    public long getEstimatedTableReaderMemory() {
        return mEstimatedTableReaderMemory;
    }

    /**
     * @return every statistic by name
     */
    public Map<String, Long> asMap() {
        // Holds only the eleven top-level figures, in struct order; memtable and compaction
        // figures are reached through getMemtableStats and getCompactionStats.
        // NativeDatabaseStatistics.getAllStatistics prefixes each name here with the lowercased
        // index type, for example "spoc.numKeys".
        return ImmutableMap.<String, Long>builder()
                           .put("numKeys", mNumKeys)
                           .put("liveDataSize", mLiveDataSize)
                           .put("totalFileCount", mTotalFileCount)
                           .put("numLevels", mNumLevels)
                           .put("numRunningFlushes", mNumRunningFlushes)
                           .put("numRunningCompactions", mNumRunningCompactions)
                           .put("pendingMemtableFlushCount", mPendingMemtableFlushCount)
                           .put("pendingCompactionCount", mPendingCompactionCount)
                           .put("backgroundErrors", mBackgroundErrors)
                           .put("totalMemoryUsage", mTotalMemoryUsage)
                           .put("estimatedTableReaderMemory", mEstimatedTableReaderMemory)
                           .build();
    }

    @Override
    public String toString() {
        // Prints the same eleven entries as asMap, in the same order.
        return "NativeIndexStatistics" + asMap();
    }
}
