package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;

/**
 * Options of a native index reader, held by a native object that the reader is given.
 */
public final class NativeReaderOptions extends ThreadUnsafeNativeObject implements AutoCloseable {
    private boolean mUseCache = NativeIndex.CACHE_BY_DEFAULT;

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
