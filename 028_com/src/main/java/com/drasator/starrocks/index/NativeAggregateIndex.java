package com.drasator.starrocks.index;

import com.drasator.starrocks.NativeProgressListener;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

/**
 * What the native count indexes share: their size estimate, compaction, flushing and vacuuming
 * work on the native index object the same way whatever the kind of count.
 */
public abstract class NativeAggregateIndex extends ThreadSafeNativeObject {

    protected NativeAggregateIndex(final long theNativeAddress) {
        super(theNativeAddress);
    }

    public long estimatedSize() throws IOException {
        return estimateSizeInternal(nativeAddress);
    }

    public void compact(final NativeProgressListener theListener) {
        compactInternal(nativeAddress, theListener);
    }

    public void flush() {
        flushInternal(nativeAddress);
    }

    public DirectCountVacuumer openVacuum() {
        return new DirectCountVacuumer(openVacuumInternal(nativeAddress));
    }

    private static native long estimateSizeInternal(long theNativeAddress) throws IOException;

    private static native void compactInternal(long theNativeAddress, NativeProgressListener theListener);

    private static native void flushInternal(long theNativeAddress);

    private static native long openVacuumInternal(long theNativeAddress);
}
