package com.drasator.starrocks.readers;

import com.drasator.starrocks.MutableByteBufferReader;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.iterator.DefaultIterator;
import com.selrobex.common.base.Disposable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the statistics entries a transaction stored in a statistics column family: the entries
 * whose key starts with the transaction id (8 bytes, big-endian), in key order. The key that follows
 * the id and the value (in the platform's byte order) are read through byte readers over the current entry.
 */
abstract class BaseStatsBufferedReader implements Disposable {
    private final DefaultIterator mIterator;
    private final byte[] mPrefix;
    private final MutableByteBufferReader mKeyReader = new MutableByteBufferReader();
    private final MutableByteBufferReader mValueReader = new MutableByteBufferReader();
    private byte[] mKey;
    private boolean mStarted;
    private boolean mDone;

    BaseStatsBufferedReader(final long theTxId, final NativeKVStore theStore) {
        mIterator = theStore.getDefaultIterator();
        mPrefix = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.BIG_ENDIAN).putLong(theTxId).array();
    }

    /**
     * Move to the transaction's next entry.
     *
     * @return whether there is one
     */
    public boolean next() {
        if (mDone) {
            return false;
        }
        final boolean aValid;
        if (!mStarted) {
            mIterator.seek(mPrefix);
            mStarted = true;
            aValid = mIterator.hasNext();
        }
        else {
            aValid = mIterator.next();
        }
        if (!aValid || !hasPrefix(mIterator.key())) {
            mDone = true;
            return false;
        }
        final byte[] aKey = mIterator.key();
        mKey = aKey;
        mKeyReader.setSource(ByteBuffer.wrap(aKey), mPrefix.length, aKey.length - mPrefix.length);
        final byte[] aValue = mIterator.value();
        mValueReader.setSource(ByteBuffer.wrap(aValue).order(ByteOrder.nativeOrder()), 0, aValue.length);
        return true;
    }

    private boolean hasPrefix(final byte[] theKey) {
        if (theKey.length < mPrefix.length) {
            return false;
        }
        for (int i = 0; i < mPrefix.length; i++) {
            if (theKey[i] != mPrefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the big-endian long of the current entry's key right after the transaction id
     */
    protected long keyLong() {
        return ByteBuffer.wrap(mKey, mPrefix.length, Long.BYTES).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    /**
     * @return a reader of the current entry's key after the transaction id
     */
    protected MutableByteBufferReader keyReader() {
        return mKeyReader;
    }

    /**
     * @return a reader of the current entry's value
     */
    public MutableByteBufferReader value() {
        return mValueReader;
    }

    @Override
    public void dispose() {
        mIterator.dispose();
    }
}
