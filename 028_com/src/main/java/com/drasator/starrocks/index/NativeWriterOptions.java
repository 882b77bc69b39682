package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;

/**
 * Options of a native index writer: the expected number of updates, whether the writer counts the
 * updates itself, whether writes go through the write-ahead log, and the size of the blocks that
 * buffer the updates. The values are kept here and in a native object the writer is given.
 */
public final class NativeWriterOptions extends ThreadUnsafeNativeObject implements AutoCloseable {
    /**
     * The default size in bytes of an update buffer block.
     */
    public static final long DEFAULT_BUFFER_BLOCK_SIZE = 1L << 20;

    private long mExpectedSize;
    private boolean mTrackUpdateCountInternally;
    private boolean mUseWal = true;
    private long mBufferBlockSize = DEFAULT_BUFFER_BLOCK_SIZE;

    public NativeWriterOptions() {
        super(newWriterOptions());
        push();
    }

    private void push() {
        setExpectedSizeInternal(nativeAddress, mExpectedSize);
        setTrackUpdateCountInternal(nativeAddress, mTrackUpdateCountInternally);
        setUseWalInternal(nativeAddress, mUseWal);
        setBufferBlockSizeInternal(nativeAddress, mBufferBlockSize);
    }

    /**
     * @return new options with the same values, held by a native object of their own
     */
    public NativeWriterOptions copy() {
        final NativeWriterOptions aCopy = new NativeWriterOptions();
        aCopy.mExpectedSize = mExpectedSize;
        aCopy.mTrackUpdateCountInternally = mTrackUpdateCountInternally;
        aCopy.mUseWal = mUseWal;
        aCopy.mBufferBlockSize = mBufferBlockSize;
        aCopy.push();
        return aCopy;
    }

    /**
     * The number of updates the writer should expect, used to size its buffers.
     */
    public NativeWriterOptions expectedSize(final long theExpectedSize) {
        mExpectedSize = theExpectedSize;
        setExpectedSizeInternal(nativeAddress(), theExpectedSize);
        return this;
    }

    public long getExpectedSize() {
        return mExpectedSize;
    }

    /**
     * Whether the writer counts the updates it applies itself (otherwise the caller does).
     */
    public NativeWriterOptions setTrackUpdateCountInternally(final boolean theTrack) {
        mTrackUpdateCountInternally = theTrack;
        setTrackUpdateCountInternal(nativeAddress(), theTrack);
        return this;
    }

    public boolean isTrackUpdateCountInternally() {
        return mTrackUpdateCountInternally;
    }

    /**
     * Whether the writes go through the write-ahead log.
     */
    public NativeWriterOptions setUseWal(final boolean theUseWal) {
        mUseWal = theUseWal;
        setUseWalInternal(nativeAddress(), theUseWal);
        return this;
    }

    public boolean isUseWal() {
        return mUseWal;
    }

    public NativeWriterOptions setBufferBlockSize(final long theBufferBlockSize) {
        mBufferBlockSize = theBufferBlockSize;
        setBufferBlockSizeInternal(nativeAddress(), theBufferBlockSize);
        return this;
    }

    /**
     * @return the size in bytes of a block that buffers updates
     */
    public long getBufferBlockSize() {
        return mBufferBlockSize;
    }

    @Override
    public void close() {
        dispose();
    }

    @Override
    protected void disposeInternal(final long theNativeAddress) {
        disposeWriterOptions(theNativeAddress);
    }

    private static native long newWriterOptions();

    private static native void setExpectedSizeInternal(long theNativeAddress, long theExpectedSize);

    private static native void setTrackUpdateCountInternal(long theNativeAddress, boolean theTrack);

    private static native void setUseWalInternal(long theNativeAddress, boolean theUseWal);

    private static native void setBufferBlockSizeInternal(long theNativeAddress, long theBufferBlockSize);

    private static native void disposeWriterOptions(long theNativeAddress);
}
