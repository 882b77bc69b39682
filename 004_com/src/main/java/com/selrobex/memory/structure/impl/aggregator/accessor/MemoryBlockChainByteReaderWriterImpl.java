/*
 * Reads and writes primitives and byte ranges at one long cursor over a chain of fixed-size memory
 * blocks. Each access splits the cursor into a block index and an offset inside that block. A
 * primitive that fits in the current block goes through that block's own accessor. One that would
 * cross a block boundary is staged in an 8-byte scratch buffer and encoded with the context's byte
 * order. The chain is fetched from the supplier on every access rather than cached.
 */
package com.selrobex.memory.structure.impl.aggregator.accessor;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public final class MemoryBlockChainByteReaderWriterImpl implements MemoryBlockChainByteReaderWriter {
    /**
     * Absolute byte offset into the chain. It is unbounded: only fetching a block that does not
     * exist can fail.
     */
    private long mPosition;
    private final int mBlockSize;
    private final int mBlockSizeMask;
    private final boolean mUseBigEndian;
    private final int mBlockSizeBitPosition;
    /**
     * Scratch space sized for the widest primitive, long or double. Every boundary-crossing read
     * and write shares it.
     */
    private final byte[] buffer = new byte[8];
    private final Supplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;

    public MemoryBlockChainByteReaderWriterImpl(Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier, MemoryContext theMemoryContext) {
        mBlockSize = theMemoryContext.getBlockSize();
        mUseBigEndian = theMemoryContext.isUseBigEndian();
        mBlockSizeMask = theMemoryContext.getBlockSizeMask();
        mBlockSizeBitPosition = theMemoryContext.getBlockSizeBitPosition();
        mMemoryBlockChainObjectSupplier = theMemoryBlockChainObjectSupplier;
    }

    @Override
    public long length() throws IOException {
        // Capacity of the allocated blocks, not the bytes written; for example, 3 blocks of 4096
        // bytes give 12288.
        return Utilities.multiplyIntPowerOfTwoAsLong(mMemoryBlockChainObjectSupplier.get().size(), mBlockSizeBitPosition);
    }

    @Override
    public long getPosition() throws IOException {
        return mPosition;
    }

    @Override
    public void setPosition(long thePosition) {
        this.mPosition = thePosition;
    }

    @Override
    public int read(byte[] theData) throws IOException {
        return read(theData, 0, theData.length);
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) throws IOException {
        // The first chunk is limited to the room left in the current block, and later chunks start
        // at offset 0 of the next block. With 4096-byte blocks and the position at offset 4090,
        // reading 10 bytes takes 6 from this block and 4 from the next.
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);
        int aDstOffset = theOffset;
        int aRemaining = theLength;

        while (aRemaining > 0) {
            final int bytesToCopy = Math.min(aRemaining, mBlockSize - aSrcOffset);
            memoryAccessor(aBlockIndex).copyToByteArray(aSrcOffset, theData, aDstOffset, bytesToCopy);
            aSrcOffset = 0;
            aBlockIndex++;
            aDstOffset += bytesToCopy;
            aRemaining -= bytesToCopy;
        }
        // Always reports the full requested length; there is no end-of-data check, and a length of
        // 0 copies nothing and leaves the position unchanged.
        mPosition += theLength;
        return theLength;
    }

    @Override
    public int readNative(long address, int theLength) throws IOException {
        // Uses the same block-splitting loop as read, but the destination is a raw native address
        // advanced by each chunk.
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);
        int aDstOffset = 0;
        int aRemaining = theLength;

        while (aRemaining > 0) {
            final int bytesToCopy = Math.min(aRemaining, mBlockSize - aSrcOffset);
            memoryAccessor(aBlockIndex).copyToNativeMemory(aSrcOffset, address + aDstOffset, bytesToCopy);
            aSrcOffset = 0;
            aBlockIndex++;
            aDstOffset += bytesToCopy;
            aRemaining -= bytesToCopy;
        }
        mPosition += theLength;
        return theLength;
    }

    @Override
    public byte readByte() throws IOException {
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aSrcOffset < 1) {
            aSrcOffset = 0;
            aBlockIndex++;
        }

        mPosition += 1;

        return memoryAccessor(aBlockIndex).getByte(aSrcOffset);
    }

    @Override
    public int readInt() throws IOException {
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        // With 4096-byte blocks and the offset at 4094, only 2 bytes remain, so the int is
        // assembled through the buffer from both blocks instead of the block's direct getter.
        if (mBlockSize - aSrcOffset < Integer.BYTES) {
            // read() already advances the position
            read(buffer, 0, Integer.BYTES);
            return ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, mUseBigEndian);
        }
        // The fast path moves the cursor here, because the direct getter does not.
        mPosition += Integer.BYTES;

        return memoryAccessor(aBlockIndex).getInt(aSrcOffset);
    }

    @Override
    public long readVLong() throws IOException {
        // Variable-length reads map onto fixed-width ones, so this class always stores a VLong in
        // 8 bytes and a VInt in 4.
        return readLong();
    }

    @Override
    public int readVInt() throws IOException {
        return readInt();
    }

    @Override
    public long readLong() throws IOException {
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        // A long needs 8 bytes in the current block. Otherwise read() gathers it across the
        // boundary and advances the position itself.
        if (mBlockSize - aSrcOffset < Long.BYTES) {
            read(buffer, 0, Long.BYTES);
            return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, mUseBigEndian);
        }
        mPosition += Long.BYTES;

        return memoryAccessor(aBlockIndex).getLong(aSrcOffset);
    }

    @Override
    public double readDouble() throws IOException {
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aSrcOffset < Double.BYTES) {
            read(buffer, 0, Double.BYTES);
            return ByteOrderUtil.readDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, mUseBigEndian);
        }
        mPosition += Double.BYTES;

        return memoryAccessor(aBlockIndex).getDouble(aSrcOffset);
    }

    @Override
    public float readFloat() throws IOException {
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aSrcOffset < Float.BYTES) {
            read(buffer, 0, Float.BYTES);
            return ByteOrderUtil.readFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, mUseBigEndian);
        }

        mPosition += Float.BYTES;

        return memoryAccessor(aBlockIndex).getFloat(aSrcOffset);
    }

    @Override
    public short readShort() throws IOException {
        int aSrcOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aSrcOffset < Short.BYTES) {
            read(buffer, 0, Short.BYTES);
            return ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, mUseBigEndian);
        }
        mPosition += Short.BYTES;

        return memoryAccessor(aBlockIndex).getShort(aSrcOffset);
    }


    @Override
    public void write(byte[] theData) throws IOException {
        write(theData, 0, theData.length);
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) throws IOException {
        // Splits the copy at block boundaries the same way as read, filling the tail of the
        // current block first.
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);
        int aSrcOffset = theOffset;
        int aRemaining = theLength;

        while (aRemaining > 0) {
            final int bytesToCopy = Math.min(aRemaining, mBlockSize - aDstOffset);
            memoryAccessor(aBlockIndex).copyFromByteArray(theData, aSrcOffset, aDstOffset, bytesToCopy);
            aDstOffset = 0;
            aBlockIndex++;
            aSrcOffset += bytesToCopy;
            aRemaining -= bytesToCopy;
        }
        mPosition += theLength;
    }

    @Override
    public void writeByte(byte theValue) throws IOException {
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aDstOffset < 1) {
            aDstOffset = 0;
            aBlockIndex++;
        }

        memoryAccessor(aBlockIndex).putByte(aDstOffset, theValue);
        mPosition += 1;
    }

    @Override
    public void writeInt(int theValue) throws IOException {
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        // A value that does not fit is encoded into the buffer with the context's byte order, and
        // write() spreads it over the two blocks.
        if (mBlockSize - aDstOffset < Integer.BYTES) {
            // write() already advances the position
            ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, theValue, mUseBigEndian);
            write(buffer, 0, Integer.BYTES);
            return;
        }

        memoryAccessor(aBlockIndex).putInt(aDstOffset, theValue);
        mPosition += Integer.BYTES;
    }

    @Override
    public void writeLong(long theValue) throws IOException {
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        // The same boundary test and buffer fallback as writeInt, applied to 8 bytes.
        if (mBlockSize - aDstOffset < Long.BYTES) {
            ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, theValue, mUseBigEndian);
            write(buffer, 0, Long.BYTES);
            return;
        }

        memoryAccessor(aBlockIndex).putLong(aDstOffset, theValue);
        mPosition += Long.BYTES;
    }

    @Override
    public void writeShort(short theValue) throws IOException {
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aDstOffset < Short.BYTES) {
            ByteOrderUtil.writeShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, theValue, mUseBigEndian);
            write(buffer, 0, Short.BYTES);
            return;
        }

        memoryAccessor(aBlockIndex).putShort(aDstOffset, theValue);
        mPosition += Short.BYTES;
    }

    @Override
    public void writeChar(char theValue) throws IOException {
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aDstOffset < Character.BYTES) {
            ByteOrderUtil.writeChar(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, theValue, mUseBigEndian);
            write(buffer, 0, Character.BYTES);

            return;
        }

        memoryAccessor(aBlockIndex).putChar(aDstOffset, theValue);
        mPosition += Character.BYTES;
    }

    @Override
    public void writeDouble(double theValue) throws IOException {
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aDstOffset < Double.BYTES) {
            ByteOrderUtil.writeDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, theValue, mUseBigEndian);
            write(buffer, 0, Double.BYTES);

            return;
        }
        memoryAccessor(aBlockIndex).putDouble(aDstOffset, theValue);
        mPosition += Double.BYTES;
    }

    @Override
    public void writeFloat(float theValue) throws IOException {
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);

        if (mBlockSize - aDstOffset < Float.BYTES) {
            ByteOrderUtil.writeFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, buffer, 0, theValue, mUseBigEndian);
            write(buffer, 0, Float.BYTES);
            return;
        }

        memoryAccessor(aBlockIndex).putFloat(aDstOffset, theValue);
        mPosition += Float.BYTES;
    }

    @Override
    public void writeString(String theValue) throws IOException {
        // Strings are not supported: both writeString and readString throw.
        throw new UnsupportedOperationException("");
    }

    @Override
    public void writeBuffer(long[] theData, int theOffset, int theLength) {
        // Uses the same block-splitting loop as write, passing offsets and counts to
        // copyFromLongArray and advancing the position by theLength.
        int aDstOffset = getOffset(mPosition);
        int aBlockIndex = getIndex(mPosition);
        int aSrcOffset = theOffset;
        int aRemaining = theLength;

        while (aRemaining > 0) {
            final int bytesToCopy = Math.min(aRemaining, mBlockSize - aDstOffset);
            memoryAccessor(aBlockIndex).copyFromLongArray(theData, aSrcOffset, aDstOffset, bytesToCopy);
            aDstOffset = 0;
            aBlockIndex++;
            aSrcOffset += bytesToCopy;
            aRemaining -= bytesToCopy;
        }
        mPosition += theLength;
    }

    @Override
    public String readString() throws IOException {
        throw new UnsupportedOperationException("");
    }

    @Override
    public void writeVInt(int theValue) throws IOException {
        writeInt(theValue);
    }

    @Override
    public void writeVLong(long theValue) throws IOException {
        writeLong(theValue);
    }

    @Override
    public boolean isOverflowed() {
        // No capacity check is made, so this writer never reports overflow.
        return false;
    }

    @Override
    public MemoryBlockChain get() {
        return mMemoryBlockChainObjectSupplier.get();
    }

    @Override
    public void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount) {
        // Copies within the supplier's current chain.
        copyMemory(theSourcePosition, theTargetPosition, theBytesCount, mMemoryBlockChainObjectSupplier.get());
    }

    @Override
    public void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount, MemoryBlockChain theSourceMemoryBlockChain) {

        // Both positions are byte offsets split with this chain's block geometry; the cursor in
        // mPosition is left unchanged.
        Utilities.copyMemory(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain,
                mMemoryBlockChainObjectSupplier.get(), mBlockSizeMask, mBlockSizeBitPosition, mBlockSize);
    }

    private int getOffset(long theSourcePosition) {
        // The offset within a block is the position masked with the context's block-size mask;
        // with 4096-byte blocks and a mask of 4095, position 10000 gives offset 1808.
        return Utilities.maskLongPowerOfTwoAsInt(theSourcePosition, mBlockSizeMask);
    }

    private int getIndex(long theSourcePosition) {
        // The block index is the position shifted right by the block-size bit count; position
        // 10000 with a shift of 12 gives block 2.
        return Utilities.divideLongPowerOfTwoAsInt(theSourcePosition, mBlockSizeBitPosition);
    }

    private MemoryBlock memoryAccessor(int theBlockIndex) {
        return mMemoryBlockChainObjectSupplier.get().get(theBlockIndex);
    }
}
