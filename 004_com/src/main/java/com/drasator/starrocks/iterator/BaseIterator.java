package com.drasator.starrocks.iterator;

import com.drasator.starrocks.ThreadUnsafeNativeObject;

import java.io.Closeable;

/**
 * Iterates over the entries of a column family through a native iterator, in key order. The key and
 * value of the current entry are fetched from the native side when first asked for.
 */
public abstract class BaseIterator extends ThreadUnsafeNativeObject implements Closeable {
    /**
     * Whether the current entry's key has been fetched since the iterator moved.
     */
    protected boolean mIsKeyFetched;
    protected boolean mIsValueFetched;
    private boolean mStarted;

    protected BaseIterator(final long theDbHandle, final long theCfHandle) {
        super(newIterator(theDbHandle, theCfHandle));
    }

    /**
     * @return whether there is a next entry
     */
    public boolean hasNext() {
        if (!mStarted) {
            seekToFirst(nativeAddress());
            mStarted = true;
            return isValid(nativeAddress);
        }
        return isValid(nativeAddress()) && hasNextInternal(nativeAddress);
    }

    /**
     * Move to the next entry.
     *
     * @return whether there is one
     */
    public boolean next() {
        if (!mStarted) {
            return hasNext();
        }
        moveNext(nativeAddress());
        mIsKeyFetched = false;
        mIsValueFetched = false;
        return isValid(nativeAddress);
    }

    /**
     * Move to the first entry.
     *
     * @return whether there is one
     */
    public boolean seekToFirst() {
        seekToFirst(nativeAddress());
        mStarted = true;
        mIsKeyFetched = false;
        mIsValueFetched = false;
        return isValid(nativeAddress());
    }

    /**
     * Rewind to before the first entry: the next {@link #hasNext()} seeks to the first entry again.
     */
    public void reset() {
        mStarted = false;
        mIsKeyFetched = false;
        mIsValueFetched = false;
    }

    /**
     * Move to the first entry whose key is not below the given one.
     */
    public void seek(final byte[] theKey) {
        seekInternal(nativeAddress(), theKey, theKey.length);
        mStarted = true;
        mIsKeyFetched = false;
        mIsValueFetched = false;
    }

    /**
     * @return the value of the current entry
     */
    public byte[] value() {
        return fetchValue(nativeAddress());
    }

    @Override
    public void close() {
        dispose();
    }

    @Override
    protected void disposeInternal(final long theNativeAddress) {
        disposeIterator(theNativeAddress);
    }

    private static native long newIterator(long theDbHandle, long theCfHandle);

    private static native void seekToFirst(long theIterator);

    private static native void seekInternal(long theIterator, byte[] theKey, int theKeyLength);

    private static native boolean isValid(long theIterator);

    private static native boolean hasNextInternal(long theIterator);

    private static native void moveNext(long theIterator);

    private static native byte[] fetchValue(long theIterator);

    private static native void disposeIterator(long theIterator);
}
