/*
 * Fills a buffer in native byte order with the layout the native side writes, parses it with
 * parseStruct, and checks the first and last field of each section. The sections use distinct
 * ranges (1 to 11, 101 to 110, 201 to 208, 301 to 306) followed by three doubles, so a read at a
 * wrong offset shows up as a value from the wrong range.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The statistics of a native index are read from the struct the native side fills, in its field order: the index
 * figures, the memtable figures, the write stall counts, then the compaction totals.
 */
public class NativeIndexStatisticsTest {

    @Test
    public void readsTheStructInFieldOrder() {
        // Native order matches the host's layout of longs and doubles. A fixed order would swap
        // the bytes on hosts of the other endianness.
        final ByteBuffer aStruct = ByteBuffer.allocate(NativeIndexStatistics.NATIVE_SIZE).order(ByteOrder.nativeOrder());
        for (long i = 1; i <= 11; i++) {
            aStruct.putLong(i);
        }
        for (long i = 101; i <= 110; i++) {
            aStruct.putLong(i);
        }
        for (long i = 201; i <= 208; i++) {
            aStruct.putLong(i);
        }
        for (long i = 301; i <= 306; i++) {
            aStruct.putLong(i);
        }
        // The compaction totals end with three doubles; 0.5 is read as keys dropped and 7.25 as
        // total compaction time.
        aStruct.putDouble(0.5).putDouble(2.5).putDouble(7.25);
        // flip limits the buffer to what was written, 35 longs and 3 doubles or 304 bytes. Zero
        // remaining after parsing therefore means every written field was consumed.
        aStruct.flip();

        final NativeIndexStatistics aStats = NativeIndexStatistics.parseStruct(aStruct);

        assertEquals(0, aStruct.remaining());
        assertEquals(1, aStats.getNumKeys());
        assertEquals(11, aStats.getEstimatedTableReaderMemory());
        assertEquals(101, aStats.getMemtableStats().getTotalMemtableSize());
        assertEquals(110, aStats.getMemtableStats().getCompactionStallCount());
        assertEquals(201, aStats.getCompactionStats().getTotalStops());
        assertEquals(208, aStats.getCompactionStats().getL0SlowdownsWithCompaction());
        assertEquals(301, aStats.getCompactionStats().totalMetrics().getNumFilesCompacting());
        assertEquals(306, aStats.getCompactionStats().totalMetrics().getKeysInput());
        assertEquals(0.5, aStats.getCompactionStats().totalMetrics().getKeysDropped(), 0);
        assertEquals(7.25, aStats.getCompactionStats().totalMetrics().getTotalCompactionTime(), 0);
    }
}
