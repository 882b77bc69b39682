package com.selrobex.tx.api.logging.impl.disk;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Chars;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.openhft.hashing.LongHashFunction;

/**
 * {@link DataOutput} that writes log entries into a buffer as a sequence of blocks. Each block is laid out as
 * <pre>
 * | block length (2 bytes) | data | zero padding to a multiple of 4 bytes |
 * | rounded length / 4, or'd with the incomplete flag (2 bytes) | xxHash of data and padding (4 bytes) |
 * </pre>
 * A log entry that does not fit into the buffer is split into several blocks; all blocks of an entry
 * except its last one carry {@link #FIELD_4_INCOMPLETE_FLAG}.
 */
public final class DiskTxLogDataOutput implements DataOutput {

    /**
     * Block data is padded to a multiple of this number of bytes
     */
    static final int BLOCK_ROUNDING_BYTES = 4;

    /**
     * Flag set in the block trailer when the block does not complete the log entry
     */
    static final int FIELD_4_INCOMPLETE_FLAG = 0x8000;

    /**
     * Minimum capacity of the buffer that backs this data output.
     * See {@link #beginBlock()} for requirements on the minimum capacity.
     */
    public static final int MIN_BUFFER_CAPACITY = 20;

    /**
     * Maximum capacity of the buffer that backs this data output.
     */
    public static final int MAX_BUFFER_CAPACITY = 65536;

    /**
     * Holds whole blocks between flushes. While a block is open, its limit is lowered so data
     * cannot overrun the room kept for the trailer.
     */
    private final ByteBuffer buffer;

    /**
     * Called when the block runs out of space. Afterwards the buffer must have at least 20 bytes
     * free, at a position aligned to 4, or beginBlock() throws.
     */
    private final FlushBuffer flushBuffer;

    /**
     * Start position in {@link #buffer} of the current block
     */
    private int blockStartPos = -1;

    /**
     * Creates a new instance of DiskTxLogDataOutput that writes data blocks into the given buffer.
     *
     * @param buffer        the buffer to write data blocks to. Must have {@link ByteOrder#LITTLE_ENDIAN}
     * @param flushBuffer   callback for flushing the buffer.
     */
    DiskTxLogDataOutput(ByteBuffer buffer, FlushBuffer flushBuffer) {
        this.buffer = Preconditions.checkNotNull(buffer);
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("The buffer should be little-endian");
        }
        // At the upper bound, a block's data length still fits the 2-byte length field, and its
        // rounded size / 4 stays below the incomplete flag bit.
        if (buffer.capacity() < MIN_BUFFER_CAPACITY || buffer.capacity() > MAX_BUFFER_CAPACITY) {
            throw new IllegalArgumentException("The buffer capacity " + buffer.capacity() + " should be between " +
                                               MIN_BUFFER_CAPACITY + " and " + MAX_BUFFER_CAPACITY);
        }
        this.flushBuffer = Preconditions.checkNotNull(flushBuffer);
    }

    /**
     * Values are never split: if one does not fit, the current block is closed as incomplete,
     * flushed, and a continuation block is opened.
     */
    private void ensureCapacity(int theMinRequiredSpace) throws IOException {
        if (buffer.remaining() < theMinRequiredSpace) {
            // complete current incomplete block
            endBlock(false);

            // flush
            flushBuffer.flushBuffer();

            // begin new incomplete block
            beginBlock();

            // A fresh block starts with at least 20 free bytes; 2 go to the length and 9 are
            // reserved, leaving at least 9. That covers the largest request of 8 bytes.
            if (buffer.remaining() < theMinRequiredSpace) {
                // the size of the buffer is not enough even after flushing
                throw new IllegalStateException("Buffer is still not empty enough; required is " + theMinRequiredSpace
                        + " but buffer.remaining is " + buffer.remaining(), new BufferUnderflowException());
            }
        }
    }

    /**
     * Begins a new log entry, starting its first block
     * @throws IOException
     */
    void beginLogEntry() throws IOException {
        beginBlock();
    }

    /**
     * Begins a new block
     * @throws IOException
     */
    private void beginBlock() throws IOException {
        // Blocks never nest; each must be closed before the next begins.
        if (blockStartPos >= 0) {
            throw new IllegalStateException("endBlock() must be called before calling beginBlock() again");
        }

        if (buffer.remaining() < MIN_BUFFER_CAPACITY) {
            // flush
            flushBuffer.flushBuffer();
            if (buffer.remaining() < MIN_BUFFER_CAPACITY) {
                throw new IllegalStateException("Buffer is still not empty enough; MIN_BUFFER_CAPACITY is " + MIN_BUFFER_CAPACITY +
                        " but buffer.remaining is " + buffer.remaining(), new BufferUnderflowException());
            }
        }

        // Holds because each block is 2 + padded data + 2 + 4 bytes, a multiple of 4, provided
        // flushing resets the position to an aligned value.
        if (buffer.position() % BLOCK_ROUNDING_BYTES != 0) {
            throw new IllegalStateException("Block beginning offset is expected to be aligned to " + BLOCK_ROUNDING_BYTES);
        }
        blockStartPos = buffer.position();

        // reserve 2 bytes for the block length, which is filled in by endBlock()
        buffer.position(blockStartPos + 2);
        int maxBlockRoundUp = BLOCK_ROUNDING_BYTES - 1;
        // leave space beyond buffer.limit() for the padding, the 2-byte trailer and the xxHash32
        final int HEADER_LENGTH = 2;
        final int XX_HASH_LENGTH = 4;
        // Reserves 2 + 4 + 3 = 9 bytes; for example, a limit of 100 becomes 91.
        buffer.limit(buffer.limit() - HEADER_LENGTH - XX_HASH_LENGTH - maxBlockRoundUp);
    }

    /**
     * Completes the current log entry, closing its last block
     */
    void endLogEntry() {
        endBlock(true);
    }

    /**
     * Completes the current block
     * @param complete if true, the block completes the current log entry
     */
    private void endBlock(boolean complete) {
        if (blockStartPos < 0) {
            throw new IllegalStateException("beginBlock() must be called before calling endBlock()");
        }

        // Also returns the 9 bytes that beginBlock() reserved.
        buffer.limit(buffer.capacity()); // so we can write the block trailer

        int blockDataBeginning = blockStartPos + 2;
        int blockSize = buffer.position() - (blockDataBeginning);
        // endLogEntry() therefore throws if nothing was written since the current block began.
        if (blockSize == 0) {
            throw new IllegalStateException("Block size should not be 0");
        }

        // replace the placeholder block header by the block length
        buffer.putChar(blockStartPos, Chars.checkedCast(blockSize));

        int roundedBlockSize = blockSize;
        // For example, 5 data bytes get 3 zero bytes, giving a rounded size of 8.
        while (roundedBlockSize % BLOCK_ROUNDING_BYTES != 0) {
            // pad the buffer until the size is a multiple of BLOCK_ROUNDING_BYTES
            buffer.put((byte) 0);
            roundedBlockSize++;
        }

        int transactionEndFlag = complete ? 0 : FIELD_4_INCOMPLETE_FLAG;

        // rounded block size in units of BLOCK_ROUNDING_BYTES, with the incomplete flag
        buffer.putChar(Chars.checkedCast(roundedBlockSize / BLOCK_ROUNDING_BYTES | transactionEndFlag));

        // hash of the block data including padding
        LongHashFunction hasher = LongHashFunction.xx();
        // Covers the data and padding but not the 2-byte length. The 64-bit xxHash is truncated to
        // its low 32 bits.
        int hash = (int) hasher.hashBytes(buffer, blockDataBeginning, roundedBlockSize);
        buffer.putInt(hash);

        // End the block
        blockStartPos = -1;
    }

    @Override
    public void write(int b) throws IOException {
        writeByte(b);
    }

    @Override
    public void writeByte(int b) throws IOException {
        ensureCapacity(1);
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        // Unlike the typed writes, a byte array may be split across blocks. Only writes strictly
        // smaller than the remaining space take the direct path.
        if (length < buffer.remaining()) {
            buffer.put(bytes, offset, length);
        } else {
            // writes that don't fit are split across blocks
            int pos = offset;
            int bytesLeft = length;
            while (bytesLeft > 0) {
                int numBytesToWrite = Math.min(buffer.remaining(), bytesLeft);
                buffer.put(bytes, pos, numBytesToWrite);
                bytesLeft -= numBytesToWrite;
                pos += numBytesToWrite;
                if (bytesLeft > 0) {
                    // With the block full, this always closes it and begins a continuation block.
                    ensureCapacity(1);
                }
            }
        }
    }

    @Override
    public void writeShort(int s) throws IOException {
        ensureCapacity(2);
        buffer.putShort((short) s);
    }

    @Override
    public void writeInt(int i) throws IOException {
        ensureCapacity(4);
        buffer.putInt(i);
    }

    @Override
    public void writeLong(long l) throws IOException {
        ensureCapacity(8);
        buffer.putLong(l);
    }

    @Override
    public void writeFloat(float f) throws IOException {
        ensureCapacity(4);
        buffer.putFloat(f);
    }

    @Override
    public void writeDouble(double d) throws IOException {
        ensureCapacity(8);
        buffer.putDouble(d);
    }

    @Override
    public void writeBoolean(boolean b) throws IOException {
        ensureCapacity(1);
        buffer.put((byte) (b ? 1 : 0));
    }

    @Override
    public void writeChar(int c) throws IOException {
        ensureCapacity(2);
        buffer.putChar((char) c);
    }

    @Override
    public void writeBytes(String s) {
        // String writes are unsupported and always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeChars(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeUTF(String s) {
        throw new UnsupportedOperationException();
    }

    @FunctionalInterface
    interface FlushBuffer {
        void flushBuffer() throws IOException;
    }

}
