/*
 * Stores a tape of primitive values and byte runs across a chain of fixed-size memory blocks, with
 * a write cursor (current block index and offset) held in the MemoryBlockChain that moves forward
 * as values are appended. Each append checks whether the value fits in the rest of the current
 * block. If it does not, the value is encoded into the 8-byte scratch buffer in the configured
 * byte order and split between the current block and a block obtained through
 * acquireNextBlockForWrite. Reads and in-place writes take either a linear address, which is split
 * into a block index and an offset, or that pair directly, and they do not move the cursor. Byte
 * runs from appendBytes carry a long length prefix, after which the chain's actual block count may
 * be raised.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataAreaAccessor;
import com.selrobex.memory.util.Utilities;
import com.google.common.base.Charsets;

import java.io.IOException;

/**
 * <p>A data area implementation that stores data in individual blocks.
 *
 */
public class MemoryBlocksDataArea extends BaseBlockArea implements DataAreaAccessor {
  /**
   * Block geometry is read from the MemoryContext once, in the constructor. The mask wraps an
   * offset that has run past the block end back into the block, and the bit position turns a
   * linear address into a block index.
   */
  private final int mBlockSize;
  private final int mBlockSizeMask;
  /**
   * Byte order used whenever a value is encoded into or decoded from mBuffer for an access that
   * crosses a block boundary.
   */
  private final boolean mUseBigEndian;
  private final int mBlockSizeBitPosition;
  private final MemoryContext mMemoryContext;
  /**
   * Scratch space sized for the widest value (a long or a double). Every split read and write
   * shares it, so calls on one instance must not overlap.
   */
  private final byte[] mBuffer = new byte[8];

  public MemoryBlocksDataArea(final MemoryContext theMemoryContext,
                              final MemoryBlockChainFactory theMemoryBlockChainFactory) {
    super(theMemoryBlockChainFactory);
    mMemoryContext = theMemoryContext;
    mBlockSize = theMemoryContext.getBlockSize();
    mUseBigEndian = theMemoryContext.isUseBigEndian();
    mBlockSizeMask = theMemoryContext.getBlockSizeMask();
    mBlockSizeBitPosition = theMemoryContext.getBlockSizeBitPosition();
  }

  @Override
  public void appendBytes(final ByteReader theReader) throws IOException {
    // Rewinds the reader so the copy starts at its first byte, and writes the 8-byte length before
    // any payload.
    theReader.setPosition(0);
    final long aLength = theReader.length();
    appendLong(aLength);
    long aRemaining = theReader.length();
    // An empty reader stores only the 8-byte length and returns before the actual block count is
    // refreshed.
    if (aRemaining <= 0) {
      return;
    }
    int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    while (aRemaining > 0) {
      MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
      if (aMemoryBlock == null) {
        aMemoryBlock = acquireNextBlockForWrite();
      }
      // Copies at most what is left in the current block. For example, with 16-byte blocks, offset
      // 12 and 10 bytes remaining, 4 bytes are copied now; the offset then wraps to 0 and the
      // other 6 bytes go into the next block.
      final int aBytesToCopy = (int) Math.min(aRemaining, blockSize() - aDstOffset);
      aMemoryBlock.copyFromReader(theReader, aDstOffset, aBytesToCopy);
      aDstOffset += aBytesToCopy;
      aRemaining -= aBytesToCopy;

      // A full block wraps the offset through the mask and moves the index on. On the next pass a
      // block is acquired only if current() returns null.
      if (aDstOffset >= blockSize()) {
        aDstOffset = Utilities.maskIntPowerOfTwoAsInt(aDstOffset, blockSizeMask());
        mMemoryBlockChain.incrementCurrentBlockIndex();
      }
    }
    // The loop keeps the offset in a local, so the chain's offset is stored only once, after the
    // last chunk.
    mMemoryBlockChain.setCurrentBlockOffset(aDstOffset);
    // fix actual length
    refreshActualBlocks(mMemoryBlockChain);
  }

  @Override
  public <T> void appendBytes(final T theObject, final ObjectWriterFactory<T> theFactory) throws IOException {
    // Reserves a zero long at the current position, lets the writer serialize through this same
    // area, then patches in the number of bytes written after the 8-byte slot. For example, a slot
    // at 100 and a position of 150 afterwards store a length of 150 - 100 - 8 = 42.
    final long aLengthPosition = getPosition();
    appendLong(0);
    final ObjectWriter<T> aObjectWriter = theFactory.writer(this);
    aObjectWriter.write(theObject);
    // fix length
    writeLong(aLengthPosition, getPosition() - aLengthPosition - 8);
    // fix actual length
    refreshActualBlocks(mMemoryBlockChain);
  }

  @Override
  public void appendByte(final byte theValue) {
    // Appends one byte at the cursor. It goes into a newly acquired block when there is no current
    // block, into the current block while space is left, and otherwise to offset 0 of the next
    // acquired block.
    final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
    if (aMemoryBlock == null) {
      acquireNextBlockForWrite().putByte(aDstOffset, theValue);
      setAcquiredBlockOffset(1);
    } else {
      final int availableForBlock = blockSize() - aDstOffset;
      if (availableForBlock > 0) {
        aMemoryBlock.putByte(aDstOffset, theValue);
        stepToNextOffset(mMemoryBlockChain, 1);
      } else {
        acquireNextBlockForWrite().putByte(0, theValue);
        setAcquiredBlockOffset(1);
      }
    }
  }

  @Override
  public byte readByte(final long theLocalMemoryAddress) {
    // Splits the linear address into an offset inside the block (the masked low bits) and a block
    // index (using the bit position). Every address-based accessor below does the same split.
    final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theLocalMemoryAddress, blockSizeMask());
    final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theLocalMemoryAddress, blockSizeBitPosition());
    return readByte(aSrcBlockIndex, aSrcBlockOffset);
  }
  @Override
  public byte readByte(final int theBlockIndex, final int theBlockOffset) {
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
    return aMemoryBlock.getByte(theBlockOffset);
  }

  @Override
  public void appendLong(final long theValue) {
    // Appends 8 bytes at the cursor. When fewer than 8 bytes are left in the current block, the
    // value is split across the block end.
    final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
    if (aMemoryBlock == null) {
      acquireNextBlockForWrite().putLong(aDstOffset, theValue);
      setAcquiredBlockOffset(8);
    } else {
      final int availableForBlock = blockSize() - aDstOffset;

      if (availableForBlock >= 8) {
        aMemoryBlock.putLong(aDstOffset, theValue);
        stepToNextOffset(mMemoryBlockChain, 8);
      } else {
        // Split case, e.g. with 16-byte blocks and offset 13: the first 3 encoded bytes fill
        // offsets 13 to 15, the other 5 go to offsets 0 to 4 of the next block, and the offset
        // becomes (13 + 8) & 15 = 5.
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
        aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, availableForBlock);
        acquireNextBlockForWrite().copyFromByteArray(mBuffer, availableForBlock, 0, 8 - availableForBlock);
        setAcquiredBlockOffset(8);
      }
    }
  }

  @Override
  public void appendChar(final char theValue) {
    // Same fit, split and acquire steps as appendLong, but for 2 bytes, so a split happens only
    // when a single byte is left in the block.
    final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
    if (aMemoryBlock == null) {
      acquireNextBlockForWrite().putChar(aDstOffset, theValue);
      setAcquiredBlockOffset(2);
    } else {
      final int availableForBlock = blockSize() - aDstOffset;

      if (availableForBlock >= 2) {
        aMemoryBlock.putChar(aDstOffset, theValue);
        stepToNextOffset(mMemoryBlockChain, 2);
      } else {
        ByteOrderUtil.writeChar(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
        aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, availableForBlock);
        acquireNextBlockForWrite().copyFromByteArray(mBuffer, availableForBlock, 0, 2 - availableForBlock);
        setAcquiredBlockOffset(2);
      }
    }
  }

  /**
   * Overwrites 8 bytes at a block position without moving the cursor. A value that crosses the
   * block end needs block theBlockIndex + 1 to be present in the chain already, because nothing is
   * acquired here.
   */
  @Override
  public void writeLong(int theBlockIndex, int theBlockOffset, long theValue) {
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
    final int availableForBlock = blockSize() - theBlockOffset;
    if (availableForBlock < 8) {
      ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
      aMemoryBlock.copyFromByteArray(mBuffer, 0, theBlockOffset, availableForBlock);
      MemoryBlock aMemoryBlock2 = mMemoryBlockChain.get(theBlockIndex + 1);
      aMemoryBlock2.copyFromByteArray(mBuffer, availableForBlock, 0, 8 - availableForBlock);
    } else {
      aMemoryBlock.putLong(theBlockOffset, theValue);
    }
  }

  @Override
  public long readLong(int theBlockIndex, int theBlockOffset) {
    long aValue;
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
    final int availableForBlock = blockSize() - theBlockOffset;
    if (availableForBlock < 8) {
      // Rebuilds a long that crosses a block boundary: the tail of this block and the head of the
      // next are gathered in mBuffer and decoded in the configured byte order, mirroring the split
      // done by writeLong.
      aMemoryBlock.copyToByteArray(theBlockOffset, mBuffer, 0, availableForBlock);
      final MemoryBlock aMemoryBlock2 = mMemoryBlockChain.get(theBlockIndex + 1);
      aMemoryBlock2.copyToByteArray(0, mBuffer, availableForBlock, 8 - availableForBlock);
      aValue = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, mUseBigEndian);
    } else {
      aValue = aMemoryBlock.getLong(theBlockOffset);
    }
    return aValue;
  }

  @Override
  public long readLong(final long theAddress) {
    final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
    final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
    return readLong(aSrcBlockIndex, aSrcBlockOffset);
  }

  @Override
  public void writeLong(long theAddress, long theValue) {
    final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
    final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
    writeLong(aSrcBlockIndex, aSrcBlockOffset, theValue);
  }

  /**
   * 4-byte counterpart of readLong(int, int); it splits when fewer than 4 bytes are left in the
   * block.
   */
  @Override
  public int readInt(int theBlockIndex, int theBlockOffset) {
    int aValue;
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
    final int availableForBlock = blockSize() - theBlockOffset;
    if (availableForBlock < 4) {
      aMemoryBlock.copyToByteArray(theBlockOffset, mBuffer, 0, availableForBlock);
      final MemoryBlock aMemoryBlock2 = mMemoryBlockChain.get(theBlockIndex + 1);
      aMemoryBlock2.copyToByteArray(0, mBuffer, availableForBlock, 4 - availableForBlock);
      aValue = ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, mUseBigEndian);
    } else {
      aValue = aMemoryBlock.getInt(theBlockOffset);
    }
    return aValue;
  }

  @Override
  public int readInt(long theAddress) {
    final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
    final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
    return readInt(aSrcBlockIndex, aSrcBlockOffset);
  }

  @Override
  public void writeInt(long theAddress, int theValue) {
    final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
    final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
    writeInt(aSrcBlockIndex, aSrcBlockOffset, theValue);
  }
  @Override
  public void writeInt(int theBlockIndex, int theBlockOffset, int theValue) {
    // 4-byte counterpart of writeLong(int, int, long); block theBlockIndex + 1 must already exist
    // when the int crosses the block end.
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
    final int availableForBlock = blockSize() - theBlockOffset;
    if (availableForBlock < 4) {
      ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
      aMemoryBlock.copyFromByteArray(mBuffer, 0, theBlockOffset, availableForBlock);
      MemoryBlock aMemoryBlock2 = mMemoryBlockChain.get(theBlockIndex + 1);
      aMemoryBlock2.copyFromByteArray(mBuffer, availableForBlock, 0, 4 - availableForBlock);
    } else {
      aMemoryBlock.putInt(theBlockOffset, theValue);
    }
  }

  /**
   * Replaces the chain that holds both the blocks and the write cursor, so later appends continue
   * from that chain's own index and offset.
   */
  @Override
  public void set(MemoryBlockChain theMemoryBlockChain) {
    mMemoryBlockChain = theMemoryBlockChain;
  }

  @Override
  public void writeByte(final long theAddress, final byte theValue) {
    final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
    final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
    writeByte(aSrcBlockIndex, aSrcBlockOffset, theValue);
  }

  /**
   * Overwrites one byte in place and leaves the cursor and the actual block count unchanged.
   */
  @Override
  public void writeByte(final int theBlockIndex, final int theBlockOffset, final byte theValue) {
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
    aMemoryBlock.putByte(theBlockOffset, theValue);
  }

  /**
   * Only raises the chain's actual block count so that it covers the current block, and never
   * lowers it. For example, current index 4 with a count of 3 gives a count of 5.
   */
  private void refreshActualBlocks(final MemoryBlockChain theDataMemoryBlockChain) {
    if (theDataMemoryBlockChain.currentIndex() >= theDataMemoryBlockChain.getActualBlocksCount()) {
      theDataMemoryBlockChain.setActualBlocksCount(theDataMemoryBlockChain.currentIndex() + 1);
    }
  }

  /**
   * Moves the chain to its next block and returns it, or throws OutOfMemoryException when
   * obtainNext reports no block. MultipleLongMemoryBlocksDataArea overrides it to observe
   * acquisitions.
   */
  protected MemoryBlock acquireNextBlockForWrite() {
    if (mMemoryBlockChain.obtainNext()) {
      return mMemoryBlockChain.current();
    } else {
      throw new OutOfMemoryException("Not enough memory");
    }
  }
  /**
   * Used after a write has already switched blocks: adds the bytes written to the offset the chain
   * still reports and wraps the result, but leaves the block index alone.
   */
  private void setAcquiredBlockOffset(int theAcquiredBytesCount) {
    final int aNextOffset = mMemoryBlockChain.currentBlockOffset() + theAcquiredBytesCount;
    mMemoryBlockChain.setCurrentBlockOffset(Utilities.maskIntPowerOfTwoAsInt(aNextOffset, blockSizeMask()));
  }
  /**
   * Advances the cursor within the current block. A write that fills the block exactly moves the
   * index forward and wraps the offset; for example, offset 8 plus 8 in a 16-byte block gives
   * index + 1 and offset 0.
   */
  private void stepToNextOffset(final MemoryBlockChain theMemoryBlockChain, final int theSizeInBytes) {
    final int aNextOffset = theMemoryBlockChain.currentBlockOffset() + theSizeInBytes;
    if (aNextOffset >= blockSize()) {
      theMemoryBlockChain.incrementCurrentBlockIndex();
      theMemoryBlockChain.setCurrentBlockOffset(Utilities.maskIntPowerOfTwoAsInt(aNextOffset, blockSizeMask()));
    } else {
      theMemoryBlockChain.setCurrentBlockOffset(aNextOffset);
    }
  }

  private int blockSize() {
    return mBlockSize;
  }

  private int blockSizeMask() {
    return mBlockSizeMask;
  }

  private int blockSizeBitPosition() {
    return mBlockSizeBitPosition;
  }

  public long length() throws IOException {
    throw new UnsupportedOperationException("unsupported");
  }

  public boolean isOverflowed() {
    throw new UnsupportedOperationException("unsupported");
  }

  @Override
  public long getPosition() throws IOException {
    // Inverse of the address split: combines the current block index and offset into a linear
    // address. appendBytes(T, ...) relies on it to find its length slot.
    return Utilities.calculateAddress(mMemoryBlockChain.currentIndex(), mMemoryBlockChain.currentBlockOffset(), mMemoryContext.getBlockSizeBitPosition());
  }

  @Override
  public void setPosition(final long thePosition) throws IOException {
    throw new UnsupportedOperationException("unsupported");
  }

  public void write(byte[] theData) throws IOException {
    write(theData, 0, theData.length);
  }

  public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
    long aRemaining = theLength;
    if (aRemaining <= 0) {
      return;
    }
    int aSrcOffset = theOffset;
    // The same chunked copy as appendBytes(ByteReader), without a length prefix; block indexes
    // advance inside the loop.
    int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    while (aRemaining > 0) {
      MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
      if (aMemoryBlock == null) {
        aMemoryBlock = acquireNextBlockForWrite();
      }
      final int aBytesToCopy = (int) Math.min(aRemaining, blockSize() - aDstOffset);
      aMemoryBlock.copyFromByteArray(theData, aSrcOffset, aDstOffset, aBytesToCopy);

      aDstOffset += aBytesToCopy;
      aSrcOffset += aBytesToCopy;
      aRemaining -= aBytesToCopy;

      if (aDstOffset >= blockSize()) {
        aDstOffset = Utilities.maskIntPowerOfTwoAsInt(aDstOffset, blockSizeMask());
        mMemoryBlockChain.incrementCurrentBlockIndex();
      }
    }

    // The loop never stores the offset, so the final offset is the starting offset plus theLength,
    // wrapped. For example, with 16-byte blocks, start 10 and length 20, 6 bytes are copied, then
    // 14 in the next block, and (10 + 20) & 15 = 14.
    setAcquiredBlockOffset(theLength);
  }

  @Override
  public void writeByte(final byte theValue) throws IOException {
    appendByte(theValue);
  }

  @Override
  public void writeInt(final int theValue) throws IOException {
    // Appends 4 bytes using the same fit, split and acquire steps as appendLong.
    final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
    if (aMemoryBlock == null) {
      acquireNextBlockForWrite().putInt(aDstOffset, theValue);
      setAcquiredBlockOffset(4);
    } else {
      final int aAvailableForBlock = blockSize() - aDstOffset;

      if (aAvailableForBlock >= 4) {
        aMemoryBlock.putInt(aDstOffset, theValue);
        stepToNextOffset(mMemoryBlockChain, 4);
      } else {
        ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
        aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
        acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, 4 - aAvailableForBlock);
        setAcquiredBlockOffset(4);
      }
    }
  }

  public void writeVInt(final int theValue) throws IOException {
    //TODO write vint properly
    writeInt(theValue);
  }

  @Override
  public void writeLong(final long theValue) throws IOException {
    appendLong(theValue);
  }

  public void writeShort(final short theValue) throws IOException {
    // 2-byte version of the append pattern; a split short is encoded through mBuffer in the
    // configured byte order.
    final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
    if (aMemoryBlock == null) {
      acquireNextBlockForWrite().putShort(aDstOffset, theValue);
      setAcquiredBlockOffset(2);
    } else {
      final int aAvailableForBlock = blockSize() - aDstOffset;

      if (aAvailableForBlock >= 2) {
        aMemoryBlock.putShort(aDstOffset, theValue);
        stepToNextOffset(mMemoryBlockChain, 2);
      } else {
        ByteOrderUtil.writeShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
        aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
        acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, 2 - aAvailableForBlock);
        setAcquiredBlockOffset(2);
      }
    }
  }

  public void writeChar(final char theChar) throws IOException {
    appendChar(theChar);
  }

  public void writeVLong(final long theValue) throws IOException {
    //TODO Write properly vLong
    appendLong(theValue);
  }

  public void writeDouble(final double theValue) throws IOException {
    // 8-byte version of the append pattern; a split double is encoded into mBuffer the same way as
    // a long.
    final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
    if (aMemoryBlock == null) {
      acquireNextBlockForWrite().putDouble(aDstOffset, theValue);
      setAcquiredBlockOffset(8);
    } else {
      final int aAvailableForBlock = blockSize() - aDstOffset;

      if (aAvailableForBlock >= 8) {
        aMemoryBlock.putDouble(aDstOffset, theValue);
        stepToNextOffset(mMemoryBlockChain, 8);
      } else {
        ByteOrderUtil.writeDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
        aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
        acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, 8 - aAvailableForBlock);
        setAcquiredBlockOffset(8);
      }
    }
  }

  public void writeFloat(final float theValue) throws IOException {
    // 4-byte version of the append pattern for floats, with the same split through mBuffer as
    // writeInt.
    final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    final MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
    if (aMemoryBlock == null) {
      acquireNextBlockForWrite().putFloat(aDstOffset, theValue);
      setAcquiredBlockOffset(4);
    } else {
      final int aAvailableForBlock = blockSize() - aDstOffset;

      if (aAvailableForBlock >= 4) {
        aMemoryBlock.putFloat(aDstOffset, theValue);
        stepToNextOffset(mMemoryBlockChain, 4);
      } else {
        ByteOrderUtil.writeFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
        aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
        acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, 4 - aAvailableForBlock);
        setAcquiredBlockOffset(4);
      }
    }
  }

  @Override
  public void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount, DataAreaAccessor theSourceDataAreaAccessor) {
    // Passes the chain returned by the source's get() and this area's chain, together with this
    // area's geometry, to Utilities.copyMemory, with positions given as linear addresses.
    Utilities.copyMemory(theSourcePosition, theTargetPosition, theBytesCount, theSourceDataAreaAccessor.get(), mMemoryBlockChain, mBlockSizeMask, mBlockSizeBitPosition, mBlockSize);
  }

  public void writeString(final String theValue) throws IOException {
    // The prefix is the UTF-8 byte count written as a 4-byte int, not the character count; for
    // example, "é" writes a length of 2 followed by its two bytes.
    final byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
    writeInt(aBytes.length);
    write(aBytes);
  }

  /**
   * Write a buffer into the output stream.
   *
   * @param theData the buffer to be written
   * @param theOffset the head offset
   * @param theLength the length of the buffer
   */
  public void writeBuffer(final long[] theData, final int theOffset, final int theLength) {
    // Same chunked loop as write(byte[], int, int), but the source is a long array passed to
    // copyFromLongArray, and the cursor offset is again set once, after the loop.
    long aRemaining = theLength;
    if (aRemaining <= 0) {
      return;
    }
    int aSrcOffset = theOffset;
    int aDstOffset = mMemoryBlockChain.currentBlockOffset();
    while (aRemaining > 0) {
      MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
      if (aMemoryBlock == null) {
        aMemoryBlock = acquireNextBlockForWrite();
      }
      final int aBytesToCopy = (int) Math.min(aRemaining, blockSize() - aDstOffset);
      aMemoryBlock.copyFromLongArray(theData, aSrcOffset, aDstOffset, aBytesToCopy);

      aDstOffset += aBytesToCopy;
      aSrcOffset += aBytesToCopy;
      aRemaining -= aBytesToCopy;

      if (aDstOffset >= blockSize()) {
        aDstOffset = Utilities.maskIntPowerOfTwoAsInt(aDstOffset, blockSizeMask());
        mMemoryBlockChain.incrementCurrentBlockIndex();
      }
    }
    setAcquiredBlockOffset(theLength);
  }


}
