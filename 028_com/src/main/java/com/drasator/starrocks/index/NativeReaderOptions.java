package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;

/**
 * Options of a native index reader, held by a native object that the reader is given.
 */
public final class NativeReaderOptions extends ThreadUnsafeNativeObject implements AutoCloseable {
    /**
     * Default number of elements a reader prefetches from the native side at once.
     */
    public static final int DEFAULT_READ_BUFFER_SIZE = 1024;

    private boolean mUseCache = NativeIndex.CACHE_BY_DEFAULT;

    private int mReadBufferSize = DEFAULT_READ_BUFFER_SIZE;

    public NativeReaderOptions() {
        super(newReaderOptions());
        setUseCacheInternal(nativeAddress, mUseCache);
    }

    /**
     * Whether the blocks the reader reads go into the block cache.
     */
    public NativeReaderOptions setUseCache(final boolean theUseCache) {
        mUseCache = theUseCache;
        setUseCacheInternal(nativeAddress(), theUseCache);
        return this;
    }

    public boolean isUseCache() {
        return mUseCache;
    }

    /**
     * The number of elements the reader prefetches at once (it rounds the size in bytes down to a power of two).
     */
    public NativeReaderOptions setReadBufferSize(final int theElements) {
        if (theElements < 1) {
            throw new IllegalArgumentException("The read buffer holds at least one element: " + theElements);
        }
        mReadBufferSize = theElements;
        return this;
    }

    public int getReadBufferSize() {
        return mReadBufferSize;
    }

    @Override
    public void close() {
        dispose();
    }

    @Override
    protected void disposeInternal(final long theNativeAddress) {
        disposeReaderOptions(theNativeAddress);
    }

    private static native long newReaderOptions();

    private static native void setUseCacheInternal(long theNativeAddress, boolean theUseCache);

    private static native void disposeReaderOptions(long theNativeAddress);
}
