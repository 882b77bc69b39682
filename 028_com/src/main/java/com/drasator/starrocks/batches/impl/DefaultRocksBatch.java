/*
 * Packs put records into a native-memory write batch owned by BaseRocksBatch and counts how many
 * records it holds. Each record is encoded as a column-family header, a varint key length, the key
 * bytes, a varint value length and the value bytes. When the buffer lacks room, the base class's
 * checkAndWrite is called first. A record that would not fit even in an empty buffer of mSize
 * bytes is handed straight to appendRecord with the database handle instead of being buffered.
 * dispose releases the buffer once, however many times it is called.
 */
package com.drasator.starrocks.batches.impl;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link BaseRocksBatch} implementation that tracks the number of records written to the batch.
 */

public final class DefaultRocksBatch extends BaseRocksBatch {
    /**
     * Number of records placed in the buffer; records sent through appendRecord are not counted
     * here.
     */
    private int mCount;
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    public DefaultRocksBatch(int theSize, long theDbHandle, long theStarrocksKernelAddress, boolean theBulkMode) {
        super(theSize, theDbHandle, theStarrocksKernelAddress, theBulkMode);
        mCount = 0;
    }

    @Override
    public void append(NativeColumnFamily cf, final long theKey, final byte[] theValue, final int theValueLength) {
        // A long key always takes 8 bytes. Example: with 100 bytes available, 120 required and
        // mSize 1000, checkAndWrite runs and the record is then buffered; with 2000 required the
        // record exceeds mSize and goes to appendRecord.
        int aRequiredLength = getRequiredBytes(cf, 8, theValueLength);
        if (available() >= aRequiredLength) {
            appendNext(cf, theKey, theValue, theValueLength);
            incrementCount();
        } else {
            checkAndWrite();
            if (aRequiredLength > mSize) {
                // The key is converted with Utils.toBigEndian so this path encodes it in the same
                // byte order that appendNext uses.
                appendRecord(Utils.toBigEndian(theKey), theValue, theValueLength, mDbHandle, cf.nativeAddress());
            } else {
                appendNext(cf, theKey, theValue, theValueLength);
                incrementCount();
            }
        }
    }

    @Override
    public void append(NativeColumnFamily cf, final byte[] theKey, final int theKeyLength, final byte[] theValue, final int theValueLength) {
        int aRequiredLength = getRequiredBytes(cf, theKeyLength, theValueLength);
        if (available() >= aRequiredLength) {
            appendNext(cf, theKey, theKeyLength, theValue, theValueLength);
            incrementCount();
        } else {
            checkAndWrite();
            if (aRequiredLength > mSize) {
                appendRecord(theKey, theKeyLength, theValue, theValueLength, mDbHandle, cf.nativeAddress());
            } else {
                appendNext(cf, theKey, theKeyLength, theValue, theValueLength);
                incrementCount();
            }
        }
    }

    /**
     * Each record goes through its single-record append on its own, so the second can see less
     * free space than the first and take a different path.
     */
    @Override
    public void append(NativeColumnFamily cf1,
                       byte[] theKey1, int theKeyLength1, byte[] theValue1, int theValueLength1,
                       NativeColumnFamily cf2,
                       long theKey2, byte[] theValue2, int theValueLength2) {
        append(cf1, theKey1, theKeyLength1, theValue1, theValueLength1);
        append(cf2, theKey2, theValue2, theValueLength2);
    }

    @Override
    public void dispose() {
        // compareAndSet lets exactly one caller proceed; repeated or concurrent calls return
        // without freeing the buffer twice.
        if (!mDisposed.compareAndSet(false, true)) {
            return;
        }
        mMemoryBuffer.dispose();
        Disposables.markReleased(this);
    }

    private void appendNext(NativeColumnFamily cf, final long theKey, final byte[] theValue, final int theValueLength) {
        appendHeader(cf);
        mMemoryBuffer.putVarInt32(8); // Length of key
        mMemoryBuffer.putLongBigEndian(theKey);
        mMemoryBuffer.putVarInt32(theValueLength); // Length of value
        mMemoryBuffer.put(theValue, 0, theValueLength);
    }

    private void appendNext(final NativeColumnFamily cf,
                            final byte[] theKey, final int theKeyLength,
                            final byte[] theValue,
                            final int theValueLength) {
        appendHeader(cf);
        mMemoryBuffer.putVarInt32(theKeyLength);
        mMemoryBuffer.put(theKey, 0, theKeyLength);
        mMemoryBuffer.putVarInt32(theValueLength);
        mMemoryBuffer.put(theValue, 0, theValueLength);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void incrementCount() {
        mCount += 1;
    }

    @Override
    public void setCount(int theCount) {
        mCount = theCount;
    }

    @Override
    protected int available() {
        return mMemoryBuffer.available();
    }

    @Override
    protected int getBytesWritten() {
        return mMemoryBuffer.getPosition();
    }

    @Override
    protected void setPrefixBytesWritten() {
        // Places the write position at offset 12 and leaves the bytes before it as they are;
        // getBytesWritten reports 12 right after this call.
        mMemoryBuffer.setPosition(12);
    }

}
