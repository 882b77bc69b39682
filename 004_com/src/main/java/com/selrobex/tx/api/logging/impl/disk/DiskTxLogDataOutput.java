/*
 * Writes a log entry into a little-endian buffer as a chain of checksummed blocks and hands full
 * buffers to a flush callback. A caller calls beginLogEntry, then the write methods, then
 * endLogEntry. When a value does not fit, the current block is closed with the incomplete flag,
 * the callback is asked to empty the buffer and a new block is opened, so one entry may span
 * several blocks and only the last has the flag clear. Between beginBlock and endBlock the buffer
 * limit is lowered, so the padding and the trailer always fit when the block is closed.
 */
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
 * This class is responsible for dividing a transaction log into blocks and forming block headers
 * and trailers.
 *
 * A block looks like sizeOfActualData | data padded to BLOCK_ROUNDING_BYTES | field4 | hash
 *
 * where field4 is the padded data size in units of BLOCK_ROUNDING_BYTES, combined with
 * {@link #FIELD_4_INCOMPLETE_FLAG}, and hash is the xxHash of the padded data.
 */
public final class DiskTxLogDataOutput implements DataOutput {

  static final int BLOCK_ROUNDING_BYTES = Integer.BYTES;
  /**
   * If bit set, then this block isn't the last block in the transaction.
   */
  static final int FIELD_4_INCOMPLETE_FLAG = 1 << 15;

  /**
   * With 20 bytes free at a block's start, 2 go to the size field and 9 are reserved for padding
   * and trailer, leaving 9 for data, enough for a long.
   */
  public static final int MIN_BUFFER_CAPACITY = 20;
  /**
   * Keeps each block's data size within the char size field, at most 65536 minus 11 bytes.
   */
  public static final int MAX_BUFFER_CAPACITY = 1 << 16;
  private final ByteBuffer buffer;
  private final FlushBuffer flushBuffer;

  /**
   * Position in {@link #buffer} of the beginning of the current block, -1 if no block is active.
   */
  private int blockStartPos = -1;


  DiskTxLogDataOutput(ByteBuffer buffer, FlushBuffer flushBuffer) {
    this.buffer = Preconditions.checkNotNull(buffer);
    // Rejecting any other byte order fixes the byte layout of every value written.
    if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
      throw new IllegalArgumentException("The buffer should be little-endian");
    }
    if (buffer.capacity() < MIN_BUFFER_CAPACITY || buffer.capacity() > MAX_BUFFER_CAPACITY) {
      throw new IllegalArgumentException("The buffer capacity " + buffer.capacity() +
          " should be between " + MIN_BUFFER_CAPACITY + " and " + MAX_BUFFER_CAPACITY);
    }
    this.flushBuffer = Preconditions.checkNotNull(flushBuffer);
  }

  private void ensureCapacity(int theMinRequiredSpace) throws IOException {
    if (buffer.remaining() < theMinRequiredSpace) {
      // Splits the entry: the open block is closed as incomplete, the callback is expected to free
      // space, and a fresh block continues the data; if the callback freed too little, the write
      // fails.
      endBlock(false);
      flushBuffer.flushBuffer();
      beginBlock();
      if (buffer.remaining() < theMinRequiredSpace) {
        throw new IllegalStateException(
            "Buffer is still not empty enough",
            new BufferUnderflowException()
        );
      }
    }
  }

  void beginLogEntry() throws IOException {
    beginBlock();
  }

  /**
   * Shouldn't be called after a call to {@link #beginBlock()} without
   * following {@link #endBlock(boolean)}.
   */
  private void beginBlock() throws IOException {
    if (blockStartPos >= 0) {
      throw new IllegalStateException(
          "beginBlock() should be called after endBlock() or endTransaction()");
    }
    if (buffer.remaining() < MIN_BUFFER_CAPACITY) {
      flushBuffer.flushBuffer();
      if (buffer.remaining() < MIN_BUFFER_CAPACITY) {
        throw new IllegalStateException(
            "Buffer is still not empty enough",
            new BufferUnderflowException()
        );
      }
    }
    // Holds between blocks because each block takes 8 bytes plus its padded data size, a multiple
    // of 4, so a block that starts aligned also ends aligned.
    if (buffer.position() % BLOCK_ROUNDING_BYTES != 0) {
      throw new IllegalStateException("Block beginning is expected to be aligned to " + BLOCK_ROUNDING_BYTES);
    }
    blockStartPos = buffer.position();
    // Skips the 2-byte size field, which endBlock fills in once the size is known.
    buffer.position(buffer.position() + Character.BYTES);
    // reserve room for the padding and the block trailer (field4 and hash)
    int maxBlockRoundUp = BLOCK_ROUNDING_BYTES - 1;
    // Reserves 2 bytes for field4, 4 for the hash and up to 3 for padding, 9 in all, so writes
    // reach the limit before they can crowd out the trailer.
    buffer.limit(buffer.limit() - Character.BYTES - Integer.BYTES - maxBlockRoundUp);
  }

  void endLogEntry() {
    endBlock(true);
  }


  /**
   * Should be called after a call to {@link #beginBlock()}.
   *
   * @param complete indicates that the last block of a transaction has been written.
   */
  private void endBlock(boolean complete) {
    if (blockStartPos < 0) {
      throw new IllegalStateException(
          "endBlockOrTransaction() should be called before endBlock()");
    }
    // Lifts the reservation, so the padding and trailer can be written into the 9 bytes held back.
    buffer.limit(buffer.capacity());

    int blockDataBeginning = blockStartPos + Character.BYTES;
    int blockSize = buffer.position() - blockDataBeginning;
    if (blockSize == 0) {
      throw new IllegalStateException(
          "Block size shouldn't be 0. There should be some programming mistake"
      );
    }
    // An absolute put writes the size at the block start without moving the position.
    buffer.putChar(blockStartPos, Chars.checkedCast(blockSize));
    int roundedBlockSize = blockSize;
    // For example, 5 data bytes get 3 zero bytes, a rounded size of 8 and field4 of 2 (or 32770
    // with the incomplete flag), and the block spans 16 bytes.
    while (roundedBlockSize % BLOCK_ROUNDING_BYTES != 0) {
      buffer.put((byte) 0);
      roundedBlockSize++;
    }
    int transactionEndFlag = complete ? 0 : FIELD_4_INCOMPLETE_FLAG;
    buffer.putChar(Chars.checkedCast(roundedBlockSize / BLOCK_ROUNDING_BYTES | transactionEndFlag));
    // Hashes the padded data by absolute offset; the 64-bit xxHash is cut to its low 32 bits.
    buffer.putInt((int) LongHashFunction.xx().hashBytes(buffer, blockDataBeginning, roundedBlockSize));
    blockStartPos = -1;
  }

  @Override
  public void write(int b) throws IOException {
    writeByte(b);
  }

  @Override
  public void writeByte(int b) throws IOException {
    ensureCapacity(
        Byte.BYTES
    );
    buffer.put((byte) b);
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    // A single put is used only when the length is strictly below the room left. Otherwise the
    // array is copied in chunks, with a new block opened each time the room runs out: 12 bytes
    // with 5 free put 5, then 7 more in a new block.
    if (length < buffer.remaining()) {
      buffer.put(bytes, offset, length);
    } else {
      int pos = offset;
      int bytesLeft = length;
      while (bytesLeft > 0) {
        int numBytesToWrite = Math.min(buffer.remaining(), bytesLeft);
        buffer.put(bytes, pos, numBytesToWrite);
        bytesLeft -= numBytesToWrite;
        pos += numBytesToWrite;
        if (bytesLeft > 0) {
          ensureCapacity(
              Byte.BYTES
          );
        }
      }
    }
  }

  @Override
  public void writeShort(int s) throws IOException {
    ensureCapacity(
        Short.BYTES
    );
    buffer.putShort((short) s);
  }

  @Override
  public void writeInt(int i) throws IOException {
    ensureCapacity(
        Integer.BYTES
    );
    buffer.putInt(i);
  }

  @Override
  public void writeLong(long l) throws IOException {
    ensureCapacity(
        Long.BYTES
    );
    buffer.putLong(l);
  }

  @Override
  public void writeFloat(float f) throws IOException {
    ensureCapacity(
        Float.BYTES
    );
    buffer.putFloat(f);
  }

  @Override
  public void writeDouble(double d) throws IOException {
    ensureCapacity(
        Double.BYTES
    );
    buffer.putDouble(d);
  }

  @Override
  public void writeBoolean(boolean b) throws IOException {
    ensureCapacity(
        Byte.BYTES
    );
    buffer.put((byte) (b ? 1 : 0));
  }

  @Override
  public void writeChar(int c) throws IOException {
    ensureCapacity(
        Character.BYTES
    );
    buffer.putChar((char) c);
  }

  @Override
  public void writeBytes(String s) {
    // Only primitive and byte-array writes are supported; the three string writes always throw.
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
