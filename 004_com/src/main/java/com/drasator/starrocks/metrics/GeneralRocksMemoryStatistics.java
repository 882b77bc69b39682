/*
 * Wraps one figure, the estimated table reader memory, read from a native struct by parseStruct
 * and then only exposed through a getter and toString.
 */
package com.drasator.starrocks.metrics;

import com.google.errorprone.annotations.Immutable;

import java.nio.ByteBuffer;

@Immutable
public class GeneralRocksMemoryStatistics {
    /**
     * One long of 8 bytes, matching the single field that parseStruct reads.
     */
    static final int NATIVE_SIZE = Long.BYTES * 1;

    private final long estimatedTableReaderMem;

    private GeneralRocksMemoryStatistics(
        long theEstimatedTableReaderMem
    ) {
        estimatedTableReaderMem = theEstimatedTableReaderMem;
    }

    public long getEstimatedTableReaderMem() {
        return estimatedTableReaderMem;
    }

    @Override
    public String toString() {
        return "NativeMemoryStatistics{"
            + "estimatedTableReaderMem="
            + estimatedTableReaderMem
            + '}';
    }

    static GeneralRocksMemoryStatistics parseStruct(ByteBuffer theNativeStruct) {
        assert theNativeStruct.remaining() >= NATIVE_SIZE;
        // Reads at the buffer's current position in the buffer's byte order and advances it by 8,
        // so the caller's order must match the native layout.
        long readerMem = theNativeStruct.getLong();
        return new GeneralRocksMemoryStatistics(readerMem);
    }
}
