/*
 * Lets several threads append records to one native batch buffer at once. Each append reserves a
 * slot by advancing an atomic offset and fills it at absolute addresses while holding one
 * semaphore permit. When the slot does not fit, the thread takes every permit, so no other writer
 * is mid-write, and then it retries, flushes, sends an oversized record directly through native
 * code, or resets the offset and writes. mBytesWritten and mCount grow only when a write
 * completes, and only they decide what a flush ships.
 */
package com.drasator.starrocks.batches.impl;

import com.selrobex.memory.util.Utilities;
import com.drasator.starrocks.Utils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConcurrentRocksBatch extends BaseRocksBatch {

    private final AtomicInteger mCount = new AtomicInteger(0);
    /**
     * Next free address. Every reservation attempt advances it, so it can pass mSize after failed
     * attempts; only setPrefixBytesWritten pulls it back.
     */
    private final AtomicInteger mOffsetCounter = new AtomicInteger(0);
    /**
     * Prefix plus completed records. Once a reservation fails the offset lies beyond mSize, so
     * every later reservation fails too; completed slots therefore form one run from PREFIX_SIZE,
     * and this value is its end.
     */
    private final AtomicInteger mBytesWritten = new AtomicInteger(0);
    /**
     * Integer.MAX_VALUE permits: each writer holds one, while flushing or resetting takes all of
     * them and so waits until every in-flight writer has released its permit.
     */
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE);

    public ConcurrentRocksBatch(int theSize, long theDbHandle, long theCfHandle, long theStarrocksKernelAddress, boolean theIsBulkMode) {
        super(theSize, theDbHandle, theCfHandle, theStarrocksKernelAddress, theIsBulkMode);
        // The atomics start at 0 while the base constructor left the buffer at PREFIX_SIZE; reset
        // aligns both counters with the prefix.
        reset();
    }

    /**
     * Writers hold a single semaphore permit each and reserve their space in the buffer through an atomic offset.
     * When the record does not fit, all permits are taken so the buffer can be flushed exclusively.
     */
    @Override
    public void append(long theKey, byte[] theValue, int theValueLength) {
        int aRequiredBytes = getRequiredBytes(Long.BYTES, theValueLength);
        boolean isWritten = false;
        acquire(1);
        try {
            // Example with mSize 1000 and the offset at 990: a 20-byte record gets address 990,
            // 1010 exceeds 1000, nothing is written and the offset is left at 1010.
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                writeNext(theKey, theValue, theValueLength, aRequiredBytes, aAddress);
                isWritten = true;
            }
        } finally {
            release(1);
        }
        if (isWritten) {
            return;
        }
        acquire(Integer.MAX_VALUE);
        try {
            // Another thread may have flushed between the release and this acquire and reset the
            // offset, so the slot is reserved again before any flush.
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);

            if (aAddress + aRequiredBytes <= mSize) {
                writeNext(theKey, theValue, theValueLength, aRequiredBytes, aAddress);
                return;
            }

            // Flushes only if completed records exist. In the example above, the retry at 1010
            // also fails, the batch flushes, and because 20 bytes fit after the prefix the record
            // is written at address 12.
            boolean isFlushed = checkAndFlush();

            // A record larger than the space after the prefix bypasses the buffer and goes to native
            // code alone. Its key passes through fromBigEndian, whereas buffered records store the
            // key with putLongBigEndian.
            if (aRequiredBytes > mSize - PREFIX_SIZE) {
                appendRecord(Utils.fromBigEndian(theKey), theValue, theValueLength, mDbHandle, mCfHandle);
            } else {
                if (!isFlushed) {
                    // An empty batch may still hold an offset advanced by failed reservations.
                    setPrefixBytesWritten();
                }
                // The offset is back at PREFIX_SIZE, so the earlier reservation no longer applies.
                aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
                writeNext(theKey, theValue, theValueLength, aRequiredBytes, aAddress);
            }
        } finally {
            release(Integer.MAX_VALUE);
        }
    }

    /**
     * Writers hold a single semaphore permit each and reserve their space in the buffer through an atomic offset.
     * When the record does not fit, all permits are taken so the buffer can be flushed exclusively.
     */
    @Override
    public void append(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
        int aRequiredBytes = getRequiredBytes(theKeyLength, theValueLength);
        boolean isWritten = false;
        acquire(1);
        try {
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
            if (aAddress + aRequiredBytes <= mSize) {
                writeNext(theKey, theKeyLength, theValue, theValueLength, aRequiredBytes, aAddress);
                isWritten = true;
            }
        } finally {
            release(1);
        }
        if (isWritten) {
            return;
        }
        acquire(Integer.MAX_VALUE);
        try {
            int aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);

            if (aAddress + aRequiredBytes <= mSize) {
                writeNext(theKey, theKeyLength, theValue, theValueLength, aRequiredBytes, aAddress);
                return;
            }

            // Same steps as the long-key append, with the caller's key bytes and length in place
            // of the 8-byte big-endian key.
            boolean isFlushed = checkAndFlush();

            if (aRequiredBytes > mSize - PREFIX_SIZE) {
                appendRecord(theKey, theKeyLength, theValue, theValueLength, mDbHandle, mCfHandle);
            } else {
                if (!isFlushed) {
                    setPrefixBytesWritten();
                }
                aAddress = mOffsetCounter.getAndAdd(aRequiredBytes);
                writeNext(theKey, theKeyLength, theValue, theValueLength, aRequiredBytes, aAddress);
            }
        } finally {
            release(Integer.MAX_VALUE);
        }
    }

    @Override
    public int getCount() {
        return mCount.get();
    }

    @Override
    public void incrementCount() {
        mCount.incrementAndGet();
    }

    @Override
    public void setCount(int theCount) {
        mCount.set(theCount);
    }

    @Override
    protected int getBytesWritten() {
        return mBytesWritten.get();
    }

    @Override
    protected void setPrefixBytesWritten() {
        mBytesWritten.set(PREFIX_SIZE);
        mOffsetCounter.set(PREFIX_SIZE);
    }


    @Override
    protected int available() {
        // Goes negative once failed reservations have pushed the offset beyond mSize.
        return mSize - mOffsetCounter.get();
    }

    @Override
    public void flush() {
        // Exclusive, so the flush cannot ship a slot that another thread has reserved but not yet
        // filled.
        acquire(Integer.MAX_VALUE);
        try {
            doFlush();
        } finally {
            release(Integer.MAX_VALUE);
        }
    }

    private boolean checkAndFlush() {
        boolean isFlushed = false;
        if (getBytesWritten() > PREFIX_SIZE) {
            // Callers already hold every permit, so doFlush runs here without acquiring again.
            doFlush();
            isFlushed = true;
        }
        return isFlushed;
    }

    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        } catch (InterruptedException theE) {
            // Restores the interrupt flag before rethrowing so callers further up still see it;
            // the failed acquire left no permits held.
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    private void release(int thePermits){
        mSemaphore.release(thePermits);
    }

    /**
     * Fills a reserved slot at absolute addresses so concurrent writers never share the buffer
     * position: the header, a varint 8, the key big-endian, then the value.
     */
    private void writeNext(long theKey, byte[] theValue, int theValueLength, int theRequiredBytes, int theAddress) {
        int aAddress = writeHeader(theAddress);
        aAddress += mMemoryBuffer.putVarInt32(aAddress, Long.BYTES);
        mMemoryBuffer.putLongBigEndian(aAddress, theKey);
        aAddress = aAddress + Long.BYTES;
        writeValue(theValue, theValueLength, aAddress);
        finishWrite(theRequiredBytes);
    }

    private void writeNext(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength, int theRequiredBytes, int theAddress) {
        int aAddress = writeHeader(theAddress);
        aAddress += mMemoryBuffer.putVarInt32(aAddress, theKeyLength);
        mMemoryBuffer.put(aAddress, theKey, 0, theKeyLength);
        aAddress = aAddress + theKeyLength;
        writeValue(theValue, theValueLength, aAddress);
        finishWrite(theRequiredBytes);
    }

    private void writeValue(byte[] theValue, int theValueLength, int theAddress) {
        int aWrittenBytes = mMemoryBuffer.putVarInt32(theAddress, theValueLength);
        mMemoryBuffer.put(theAddress + aWrittenBytes, theValue, 0, theValueLength);
    }

    private void finishWrite(int theRequiredBytes) {
        // Both counters change only after the bytes are in place, and no flush can run in between
        // because the writer still holds its permit.
        mBytesWritten.addAndGet(theRequiredBytes);
        incrementCount();
    }

}
