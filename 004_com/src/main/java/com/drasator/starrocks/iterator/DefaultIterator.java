package com.drasator.starrocks.iterator;

/**
 * Iterator whose keys are byte arrays.
 */
public final class DefaultIterator extends BaseIterator {
    private byte[] mKey;

    public DefaultIterator(final long theDbHandle, final long theCfHandle) {
        super(theDbHandle, theCfHandle);
    }

    public byte[] key() {
        // The key crosses JNI once and is cached until mIsKeyFetched is cleared.
        if (!mIsKeyFetched) {
            mKey = fetchKey(nativeAddress());
            mIsKeyFetched = true;
        }
        return mKey;
    }

    private static native byte[] fetchKey(long theIterator);
}
