/*
 * Single-threaded batch that writes each record sequentially at the buffer's own position and
 * keeps the record count in a plain int. A record that does not fit triggers a flush. If the
 * record is still larger than the batch capacity, it is sent alone through the native
 * appendRecord; otherwise it is written into the emptied buffer.
 */
package com.drasator.starrocks.batches.impl;

import com.drasator.starrocks.Utils;

public final class DefaultRocksBatch extends BaseRocksBatch {

    private int mCount = 0;

    public DefaultRocksBatch(int theSize, long theDbHandle, long theCfHandle, long theStarrocksKernelAddress, boolean theBulkMode) {
        super(theSize, theDbHandle, theCfHandle, theStarrocksKernelAddress, theBulkMode);
    }

    @Override
    public void append(long theKey, byte[] theValue, int theValueLength) {
        int aRequiredLength = getRequiredBytes(Long.BYTES, theValueLength);
        if (available() >= aRequiredLength) {
            appendNext(theKey, theValue, theValueLength);
            incrementCount();
        } else {
            flush();
            // capacity() is the free space measured right after the prefix was laid out, so a
            // record that fails this test cannot fit even in an empty buffer.
            if (aRequiredLength > capacity()) {
                // Not counted, because the record never enters the buffer and so must not appear
                // in the count written to the prefix.
                appendRecord(Utils.fromBigEndian(theKey), theValue, theValueLength, mDbHandle, mCfHandle);
            } else {
                appendNext(theKey, theValue, theValueLength);
                incrementCount();
            }
        }
    }

    @Override
    public void append(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        int aRequiredLength = getRequiredBytes(theKeyLength, theValueLength);
        if (available() >= aRequiredLength) {
            appendNext(theKey, theKeyLength, theValue, theValueLength);
            incrementCount();
        } else {
            flush();
            if (aRequiredLength > capacity()) {
                appendRecord(theKey, theKeyLength, theValue, theValueLength, mDbHandle, mCfHandle);
            } else {
                appendNext(theKey, theKeyLength, theValue, theValueLength);
                incrementCount();
            }
        }
    }

    private void appendNext(long theKey, byte[] theValue, int theValueLength) {
        appendHeader();
        // The key length is always 8 here, matching the Long.BYTES passed to getRequiredBytes.
        mMemoryBuffer.putVarInt32(Long.BYTES);
        mMemoryBuffer.putLongBigEndian(theKey);
        mMemoryBuffer.putVarInt32(theValueLength);
        mMemoryBuffer.put(theValue, 0, theValueLength);
    }

    private void appendNext(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        appendHeader();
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
        mCount++;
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
        // The position includes the 12-byte prefix, so doFlush treats any value above PREFIX_SIZE
        // as meaning records are present.
        return mMemoryBuffer.getPosition();
    }

    @Override
    protected void setPrefixBytesWritten() {
        // Rewinds past the prefix without touching its bytes; writeCount rewrites the count before
        // the next shipment.
        mMemoryBuffer.setPosition(PREFIX_SIZE);
    }

}
