/*
 * Lays out key/value records in a native write-batch buffer and hands the filled buffer to native
 * code. The buffer starts with a 12-byte prefix (8 zeroed bytes, then a 4-byte little-endian
 * record count), followed by records. Each record is a marker byte, the column family id as a
 * varint, then a length-prefixed key and a length-prefixed value. Subclasses supply the counters
 * and the free-space accounting, and doFlush writes the count, ships the bytes through writeBatch,
 * clears the buffer and rewrites the prefix. DefaultElementWriter lets callers stream one record
 * in place through startBufferWriting, startKeyWriting, startValueWriting and stopBufferWriting.
 */
package com.drasator.starrocks.batches.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.impl.AbstractByteWriter;
import com.drasator.starrocks.StarrocksUtils;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.RocksBatch;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;
import com.drasator.starrocks.batches.buffer.endianness.EndiannessMemoryBuffer;

import java.nio.charset.StandardCharsets;

abstract class BaseRocksBatch  implements RocksBatch {

    static {
        // The native methods declared in this class rely on loadLibrary having run when the class
        // is initialized.
        StarrocksUtils.loadLibrary();
    }

    /**
     * Written as the first byte of every record header by writeHeader.
     */
    private static final byte BATCH_CONSTANT = 0b00000101;

    protected final long mDbHandle;
    final long mCfHandle;
    /**
     * Usable capacity: the buffer's available() read right after initBuffer has laid out the
     * prefix, or the requested capacity itself when the dummy buffer is used.
     */
    protected final int mSize;
    private final boolean mIsBulkMode;
    /**
     * Resolved once through the native getCFId and written as a varint into every record header,
     * which is why getRequiredBytes counts its varint size.
     */
    private final int mCfId;
    final EndiannessMemoryBuffer mMemoryBuffer;
    //prefix size is 12: 8 bytes of header, 4 for records count in a batch
    static final int PREFIX_SIZE = 12;
    private final BatchByteWriter mByteWriter = new ByteBufferWriter();
    private final DefaultElementWriter mElementsWriter = new DefaultElementWriter();

    BaseRocksBatch(int theRequestedCapacity, long theDbHandle, long theCfHandle, long theStarrocksKernelAddress, boolean theBulkMode) {
        mDbHandle = theDbHandle;
        mCfHandle = theCfHandle;
        mIsBulkMode = theBulkMode;
        mCfId = getCFId(mCfHandle);

        // Capacities from 0 up to PREFIX_SIZE cannot hold the prefix plus even one record, so they
        // share the DUMMY buffer and allocate nothing natively; any other value allocates a native
        // buffer.
        if (theRequestedCapacity < 0 || theRequestedCapacity > PREFIX_SIZE) {
            mMemoryBuffer = EndiannessMemoryBuffer.createNativeWriteBatch(theStarrocksKernelAddress, theRequestedCapacity);
            initBuffer();
            // Read after initBuffer, so the value reflects the buffer with its position already
            // past the prefix.
            mSize = mMemoryBuffer.available();
        } else {
            mMemoryBuffer = EndiannessMemoryBuffer.DUMMY;
            mSize = theRequestedCapacity;
        }

        // Registers the instance as created; dispose marks it released.
        Disposables.markCreated(this);
    }

    /**
     * Updates prefixBytes into the batch layout
     */
    private void initBuffer() {
        // Zeroes the first 8 prefix bytes and leaves the position at PREFIX_SIZE (8 + 4); the
        // 4-byte count slot at offset 8 is filled by writeCount just before the batch is shipped.
        mMemoryBuffer.setPosition(0);
        mMemoryBuffer.putLongLittleEndian(0);
        //skip 4 bytes as will be written separately
        mMemoryBuffer.setPosition(mMemoryBuffer.getPosition() + 4);
    }

    public void flush() {
        doFlush();
    }

    void doFlush() {
        // A buffer that holds only the prefix has no records, so nothing is sent. The order
        // matters: the count goes into the prefix before flush0 ships the bytes, and reset clears
        // the subclass counters only afterwards.
        if (getBytesWritten() > PREFIX_SIZE) {
            writeCount();
            flush0();
            reset();
        }
    }

    protected abstract int getBytesWritten();

    protected abstract void setPrefixBytesWritten();

    public long getDbHandle() {
        return mDbHandle;
    }

    /**
     * Returns the address of the column family <--> batch correspondent
     */
    public long getCFHandle() {
        return mCfHandle;
    }

    /**
     * Size of one encoded record: 1 marker byte, the varint of the column family id, and for both
     * key and value a varint length plus the bytes. For a long key this is 1 + requiredSize(mCfId)
     * + requiredSize(8) + 8 + requiredSize(valueLength) + valueLength.
     */
    int getRequiredBytes(int theKeyLength, int theValueLength) {
        return 1
                + MemoryBuffer.requiredSize(mCfId)
                + MemoryBuffer.requiredSize(theKeyLength) + theKeyLength
                + MemoryBuffer.requiredSize(theValueLength) + theValueLength;
    }

    protected int capacity() {
        return mSize;
    }

    private void flush0() {
        // Sends exactly getBytesWritten() bytes, prefix included, then clears the buffer and
        // rebuilds the prefix so it is ready for new records.
        mMemoryBuffer.writeBatch(mDbHandle, mIsBulkMode, getBytesWritten());
        mMemoryBuffer.clear();
        initBuffer();
    }

    @Override
    public void dispose() {
        // Flushing first keeps buffered records from being dropped when the native buffer is
        // released.
        flush();
        mMemoryBuffer.dispose();
        Disposables.markReleased(this);
    }

    protected abstract int available();

    private void writeCount() {
        // Fills the 4 bytes that initBuffer skipped at offset 8 with the record count,
        // little-endian.
        mMemoryBuffer.putIntLittleEndian(8, getCount());
    }

    /**
     * Returns the column family <--> mCfHandle correspondent
     */
    private native int getCFId(long theCFHandle);

    public native void persist(long theDb, long theCF);

    /**
     * Used when one record is too large for the buffer: the record goes straight to native code
     * and never enters the buffer or its count.
     */
    protected native void appendRecord(long theKey, byte[] theValue, int theValueLength, long theDb, long theCF);

    protected native void appendRecord(byte[] theKey, int theKeyLength,
                                       byte[] theValue, int theValueLength,
                                       long theDb, long theCF);

    public abstract int getCount();

    public abstract void incrementCount();

    public abstract void setCount(int theCount);

    public void persist() {
        persist(mDbHandle, mCfHandle);
    }

    /**
     * Runs after every flush and from ConcurrentRocksBatch's constructor; subclasses move their
     * write position back to PREFIX_SIZE.
     */
    protected void reset() {
        setCount(0);
        setPrefixBytesWritten();
    }

    /**
     * Writes the marker byte and the varint column family id at an absolute address without moving
     * the buffer position, and returns the address just after them; ConcurrentRocksBatch fills its
     * reserved slots this way.
     */
    protected int writeHeader(int theAddress) {
        mMemoryBuffer.putByte(theAddress, BATCH_CONSTANT);
        int aWritten = 1;
        aWritten += mMemoryBuffer.putVarInt32(theAddress + 1, mCfId);
        return theAddress + aWritten;
    }

    void appendHeader() {
        // Position-based variant for sequential writers: writes the header at the current position
        // and advances past it.
        int aNewPosition = writeHeader(mMemoryBuffer.getPosition());
        mMemoryBuffer.setPosition(aNewPosition);
    }

    protected long getPosition() {
        return mMemoryBuffer.getPosition();
    }

    private void writeSize(final int theSizeInBytes) {
        // Writes at the current buffer position, so for the key length it has to follow
        // appendHeader, and for the value length it has to follow the key bytes.
        mMemoryBuffer.putVarInt32(theSizeInBytes);
    }


    @Override
    public BatchElementWriter getElementsWriter() {
        return mElementsWriter;
    }

    private BatchByteWriter byteWriter() {
        return mByteWriter;
    }

    /**
     * Streams one record straight into the buffer. The order is: startBufferWriting; if that
     * returns true, startKeyWriting and the key bytes; then startValueWriting and the value bytes;
     * then stopBufferWriting. The space check uses the sizes given to startBufferWriting, so the
     * bytes written afterwards are expected to match them.
     */
    public final class DefaultElementWriter implements BatchElementWriter {

        private int mKeySizeInBytes = 0;
        private int mValueSizeInBytes = 0;
        private int mElementRequiredBytes = 0;

        @Override
        public boolean startBufferWriting(final int theKeySizeInBytes, final int theValueSizeInBytes) {
            // Tries the current buffer first, then flushes through the overridable flush() and
            // tries once more. A false result means no header was written, although pending
            // records may already have been flushed.
            mElementRequiredBytes = getRequiredBytes(theKeySizeInBytes, theValueSizeInBytes);
            if (checkAndWriteHeader(theKeySizeInBytes, theValueSizeInBytes)) {
                return true;
            }
            flush();
            if (checkAndWriteHeader(theKeySizeInBytes, theValueSizeInBytes)) {
                return true;
            }
            stopBufferWriting();
            return false;
        }

        private boolean checkAndWriteHeader(int theKeySizeInBytes, int theValueSizeInBytes) {
            // The header and the count are committed here, before the key and value bytes arrive,
            // so the count already includes the record being streamed.
            if (available() >= mElementRequiredBytes) {
                mKeySizeInBytes = theKeySizeInBytes;
                mValueSizeInBytes = theValueSizeInBytes;
                appendHeader();
                incrementCount();
                return true;
            }
            return false;
        }

        @Override
        public BatchByteWriter startKeyWriting() {
            writeSize(mKeySizeInBytes);
            // The size is zeroed after use, so a repeated call without a new startBufferWriting
            // writes a zero length.
            mKeySizeInBytes = 0;
            return byteWriter();
        }

        @Override
        public BatchByteWriter startValueWriting() {
            writeSize(mValueSizeInBytes);
            mValueSizeInBytes = 0;
            return byteWriter();
        }

        @Override
        public void stopBufferWriting() {
            mKeySizeInBytes = 0;
            mValueSizeInBytes = 0;
            mElementRequiredBytes = 0;
        }
    }

    /**
     * Adapter that points the generic byte-writer API at the memory buffer's current position.
     * length() reports mSize and isOverflowed() is always false, so bounds depend on the space
     * check in startBufferWriting.
     */
    private final class ByteBufferWriter extends AbstractByteWriter implements BatchByteWriter {

        @Override
        public long length() {
            return mSize;
        }

        @Override
        public boolean isOverflowed() {
            return false;
        }

        @Override
        public long getPosition() {
            return mMemoryBuffer.getPosition();
        }

        @Override
        public void setPosition(long thePosition) {
            mMemoryBuffer.setPosition((int) thePosition);
        }

        @Override
        public void write(byte[] theData) {
            mMemoryBuffer.put(theData);
        }

        @Override
        public void write(byte[] theData, int theOffset, int theLength) {
            mMemoryBuffer.put(theData, theOffset, theLength);
        }

        @Override
        public void writeByte(byte theValue) {
            mMemoryBuffer.putByte(theValue);
        }

        @Override
        public void writeInt(int theValue) {
            mMemoryBuffer.putInt(theValue);
        }

        @Override
        public void writeVInt(int theValue) {
            mMemoryBuffer.putInt(theValue);
        }

        @Override
        public void writeLong(long theValue) {
            mMemoryBuffer.putLong(theValue);
        }

        @Override
        public void writeShort(short theValue) {
            mMemoryBuffer.putShort(theValue);
        }

        @Override
        public void writeChar(char theChar) {
            mMemoryBuffer.putChar(theChar);
        }

        @Override
        public void writeVLong(long theValue) {
            mMemoryBuffer.putLong(theValue);
        }

        @Override
        public void writeDouble(double theValue) {
            mMemoryBuffer.putDouble(theValue);
        }

        @Override
        public void writeFloat(float theValue) {
            mMemoryBuffer.putFloat(theValue);
        }

        @Override
        public void writeString(String theValue) {
            // Written as a 4-byte int length via writeInt followed by the UTF-8 bytes, so the
            // length counts bytes, not chars.
            byte[] bytes = theValue.getBytes(StandardCharsets.UTF_8);
            writeInt(bytes.length);
            write(bytes);
        }

        @Override
        public void writeLongB(long theValue) {
            // Unlike writeLong, stores the long big-endian whatever the platform order.
            mMemoryBuffer.putLongBigEndian(theValue);
        }
    }

}
