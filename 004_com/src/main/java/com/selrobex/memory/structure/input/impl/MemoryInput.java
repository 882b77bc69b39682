/*
 * Reads one element stored across a chain of equal-sized memory blocks, using a cursor made of the
 * current block, block index and in-block offset. init stores the element's start block and
 * offset, computes its linear address, moves the cursor there and reads the element's 8-byte
 * length header. Every read of bytes, ints, longs or arrays works out the bytes left in the
 * current block and calls step to advance the cursor, moving to later blocks when a boundary is
 * crossed. Ints and longs that straddle a boundary are gathered into an 8-byte scratch buffer and
 * decoded with the context's byte order. init must run before any read, and dispose drops the
 * chain references.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Memory input
 */
class MemoryInput implements TapeElementInput, Disposable {

  /**
   * Address if external addressing is supported
   */
  protected long mAddress;

  /**
   * Length of element returned by this object
   */
  protected long mElementLength;

  /**
   * Index of block where data starts
   */
  protected int mDataBlockIndex;

  /**
   * Offset in block where data start
   */
  protected int mDataBlockOffset;

  /**
   * Size of any memory block
   */
  protected final int mBlockSize;

  /**
   * Block size mask
   */
  protected final int mBlockSizeMask;

  /**
   * Use big endian flag
   */
  protected final boolean useBigEndian;

  /**
   * Current block being read
   */
  protected MemoryBlock mCurrentBlock;

  /**
   * Index of current block being read
   */
  protected int mCurrentDataBlockIndex;

  /**
   * Offset of data element in current block
   */
  protected int mCurrentDataBlockOffset;

  /**
   * Block size bit position
   */
  protected final int mBlockSizeBitPosition;

  /**
   * Data tape block chain
   */
  protected MemoryBlockChain mDataMemoryBlockChain;

  /**
   * Memory block chain supplier
   */
  private final ObjectSupplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;

  /**
   * byte buffer required when truncated integers or longs are read,
   * truncated values occur when a block boundary is crossed within the read
   * range
   */
  private final byte[] buffer = new byte[8];

  /**
   * Constructor
   * @param theMemoryContext memory context
   */
  MemoryInput(MemoryContext theMemoryContext) {
    // Block size, mask and bit position come from the context; step and position use the mask and
    // bit position to split a linear offset into a block index and an in-block offset.
    mBlockSize = theMemoryContext.getBlockSize();
    useBigEndian = theMemoryContext.isUseBigEndian();
    mBlockSizeMask = theMemoryContext.getBlockSizeMask();
    mMemoryBlockChainObjectSupplier = new ObjectSupplier<>();
    mBlockSizeBitPosition = theMemoryContext.getBlockSizeBitPosition();
    Disposables.markCreated(this);
  }

  @Override
  public long getElementLength() {
    return mElementLength;
  }

  @Override
  public byte readByte() {
    return readNextByte();
  }

  @Override
  public int readInt() {
    return readNextInt();
  }

  @Override
  public long readLong() {
    return readNextLong();
  }

  @Override
  public byte readByte(long offset) {
    // The offset is skipped forward from the current cursor, not from the element start, so these
    // calls move the cursor by offset plus the size of the value read.
    step(offset);
    return readNextByte();
  }

  @Override
  public int readInt(long offset) {
    step(offset);
    return readNextInt();
  }

  @Override
  public long readLong(long offset) {
    step(offset);
    return readNextLong();
  }

  @Override
  public long readBuffer(char[] theBuffer, long offset, long length) {
    if(length == 0) {
      return 0L;
    }
    // The first chunk copies only up to the end of the current block, and each later pass copies
    // at most one whole block, so no single copy call crosses a block boundary.
    int available = availableInBlock();
    if (available >= length) {
      mCurrentBlock.copyToCharArray(theBuffer, mCurrentDataBlockOffset,offset, length);
      step(length);
      return length;
    } else {
      long dstOffset = offset;
      long remaining = length - available;
      mCurrentBlock.copyToCharArray(theBuffer, mCurrentDataBlockOffset,dstOffset, available);
      step(available);
      dstOffset = dstOffset + available;
      while (remaining>0) {
        int toCopy = (int) Math.min(mBlockSize, remaining);
        mCurrentBlock.copyToCharArray(theBuffer, mCurrentDataBlockOffset,dstOffset, toCopy);
        step(toCopy);
        remaining -= toCopy;
        dstOffset += toCopy;
      }
      return length;
    }
  }

  @Override
  public long readBuffer(long[] theBuffer, long offset, long length) {
    if(length == 0) {
      return 0L;
    }
    int available = availableInBlock();
    if (available >= length) {
      mCurrentBlock.copyToLongArray(theBuffer, mCurrentDataBlockOffset,offset, length);
      step(length);
      return length;
    } else {
      long dstOffset = offset;
      long remaining = length - available;
      mCurrentBlock.copyToLongArray(theBuffer, mCurrentDataBlockOffset,dstOffset, available);
      step(available);
      dstOffset = dstOffset + available;
      while (remaining > 0) {
        int toCopy = (int) Math.min(mBlockSize, remaining);
        mCurrentBlock.copyToLongArray(theBuffer, mCurrentDataBlockOffset,dstOffset, toCopy);
        step(toCopy);
        remaining -= toCopy;
        dstOffset += toCopy;
      }
      return length;
    }
  }

  @Override
  public int readBuffer(byte[] theBuffer, int length) {
    return readBuffer(theBuffer, 0, length);
  }

  @Override
  public int readBuffer(byte[] theBuffer, int offset, int length) {
    if(length == 0) {
      return 0;
    }
    // Example with block size 16, cursor offset 10 and length 30: available is 6, so 6 bytes are
    // copied and step reaches the next block; remaining 24 is then copied as 16 and 8.
    int available = availableInBlock();
    if (available >= length) {
      mCurrentBlock.copyToByteArray(mCurrentDataBlockOffset, theBuffer, offset, length);
      step(length);
      return length;
    } else {
      int dstOffset = offset;
      int remaining = length - available;
      mCurrentBlock.copyToByteArray(mCurrentDataBlockOffset, theBuffer, dstOffset, available);
      step(available);
      dstOffset = dstOffset + available;
      while (remaining > 0) {
        int toCopy = Math.min(mBlockSize, remaining);
        mCurrentBlock.copyToByteArray(mCurrentDataBlockOffset, theBuffer, dstOffset, toCopy);
        step(toCopy);
        remaining -= toCopy;
        dstOffset += toCopy;
      }
      return length;
    }
  }

  @Override
  public int readNative(long address, int length) throws IOException {
    if(length == 0) {
      return 0;
    }
    int available = availableInBlock();
    if (available >= length) {
      mCurrentBlock.copyToNativeMemory(mCurrentDataBlockOffset, address, length);
      step(length);
      return length;
    } else {
      // dstOffset counts bytes from the start of the native address, because the destination is a
      // raw address rather than an array offset.
      int dstOffset = 0;
      int remaining = length - available;
      mCurrentBlock.copyToNativeMemory(mCurrentDataBlockOffset, address+dstOffset, available);
      step(available);
      dstOffset = dstOffset + available;
      while (remaining > 0) {
        int toCopy = Math.min(mBlockSize, remaining);
        mCurrentBlock.copyToNativeMemory(mCurrentDataBlockOffset, address+dstOffset, toCopy);
        step(toCopy);
        remaining -= toCopy;
        dstOffset += toCopy;
      }
      return length;
    }
  }

  @Override
  public int read(byte[] theData, int offset, int length) throws IOException {
    return readBuffer(theData, offset, length);
  }

  @Override
  public long address() {
    return mAddress;
  }

  @Override
  public long getPosition() throws IOException {
    // Positions exclude the 8-byte length header, so position 0 is the first byte after mAddress +
    // 8; the cursor's linear address minus that base gives the position.
    long absolutePosition = mAddress + 8L;
    long mRelativePosition = Utilities.calculateAddress(mCurrentDataBlockIndex, mCurrentDataBlockOffset, mBlockSizeBitPosition);
    return mRelativePosition - absolutePosition;
  }

  @Override
  public void setPosition(long thePosition) throws IOException {
    // The inverse of getPosition: the header size and element start are added back before the
    // cursor is placed.
    long absolutePosition = mAddress + 8L;
    absolutePosition += thePosition;
    position(absolutePosition);
  }

  protected void position(long absolutePosition) {
    // Recomputes block index, offset and current block directly from the linear address, unlike
    // step, which moves relative to the cursor.
    mCurrentDataBlockIndex = Utilities.divideLongPowerOfTwoAsInt(absolutePosition, mBlockSizeBitPosition);
    mCurrentDataBlockOffset = Utilities.maskLongPowerOfTwoAsInt(absolutePosition, mBlockSizeMask);
    mCurrentBlock = mDataMemoryBlockChain.get(mCurrentDataBlockIndex);
  }

  @Override
  public void reset() {
    // resetIndices puts the cursor at the element start, then resetPosition moves it past the
    // length header, so reset does not read the length again.
    resetIndices();
    resetPosition();
  }

  @Override
  public boolean useBigEndian() {
    return useBigEndian;
  }

  @Override
  public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
    // The factory receives the same chain and start coordinates, so the copy shares the blocks but
    // starts with its own cursor.
    return theTapeElementInputFactory.createMemoryInput(mDataMemoryBlockChain, mDataBlockOffset, mDataBlockIndex);
  }

  /**
   * Read element length
   */
  protected void readElementLength() {
    // The element length is the first 8 bytes at the cursor and is read through readNextLong, so a
    // header split over two blocks is handled too.
    mElementLength = readNextLong();
  }

  /**
   * Reset indices
   */
  protected void resetIndices() {
    mCurrentDataBlockIndex = mDataBlockIndex;
    mCurrentDataBlockOffset = mDataBlockOffset;
    mCurrentBlock = mDataMemoryBlockChain.get(mCurrentDataBlockIndex);
  }

  private byte readNextByte() {
    byte value;
      // No boundary check is made here, because step keeps the offset below mBlockSize, so a
      // single byte always fits in the current block.
      value = mCurrentBlock.getByte(mCurrentDataBlockOffset);
      step(1);
      return value;
  }

  private int readNextInt() {
    int value;
    int available = availableInBlock();
    // Fast path when all 4 bytes lie in the current block. Otherwise, for example with 2 bytes
    // left, 2 bytes come from the end of this block and the other 2 from the start of the next.
    if(available >= 4) {
      value = mCurrentBlock.getInt(mCurrentDataBlockOffset);
      step(4);
    } else {
      int remaining = 4-available;
      mCurrentBlock.copyToByteArray(mCurrentDataBlockOffset,buffer,0, available);
      step(available);
      mCurrentBlock.copyToByteArray(mCurrentDataBlockOffset,buffer,available, remaining);
      step(remaining);
      // The block's own getInt is bypassed here, so the scratch bytes are decoded explicitly with
      // the context's useBigEndian flag.
      value = ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR,buffer, 0, useBigEndian);
    }
    return value;
  }

  private long readNextLong() {
    long aValue;
    int available = availableInBlock();
    if(available >= 8) {
      aValue = mCurrentBlock.getLong(mCurrentDataBlockOffset);
      step(8);
    } else {
      // Same split as readNextInt with 8 bytes; the single scratch buffer is sized for this
      // longest case.
      int remaining = 8-available;
      mCurrentBlock.copyToByteArray(mCurrentDataBlockOffset,buffer,0, available);
      step(available);
      mCurrentBlock.copyToByteArray(mCurrentDataBlockOffset,buffer,available, remaining);
      step(remaining);
      aValue = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR,buffer, 0, useBigEndian);
    }
    return aValue;
  }

  /**
   * Available number of bytes in the current block
   *
   * @return available number of bytes
   */
  protected int availableInBlock() {
    // The result lies between 1 and mBlockSize while step keeps the offset below the block size.
    return mBlockSize - mCurrentDataBlockOffset;
  }

  /**
   * Step iterator internal position
   *
   * @param theOffset step size
   */
  protected void step(long theOffset) {
    // A zero step returns at once, which keeps a block change from being triggered on empty
    // copies.
    if(theOffset == 0L) {
      return;
    }
    // aNext may pass several blocks at once, as in a large offset skip.
    long aNext = mCurrentDataBlockOffset + theOffset;
    if (aNext < mBlockSize) {
      mCurrentDataBlockOffset = (int) aNext;
    } else {
      mCurrentDataBlockIndex++;
      mCurrentDataBlockOffset = Utilities.maskLongPowerOfTwoAsInt(aNext, mBlockSizeMask);
      // Adds the extra blocks beyond the first. Example with block size 16, offset 10 and step 40:
      // aNext is 50, the index gains 1 and then 3 - 1 = 2 more, and the offset becomes 2. max(0,
      // ...) keeps aDelta from going negative.
      int aDelta = Math.max(0, Utilities.divideLongPowerOfTwoAsInt(aNext, mBlockSizeBitPosition) - 1);
      mCurrentDataBlockIndex += aDelta;
      // Moving past the last block leaves the current block null instead of failing, so a read
      // that ends exactly at the chain end completes; a further read would then hit the null
      // block.
      mCurrentBlock = (mDataMemoryBlockChain.size() > mCurrentDataBlockIndex)
          ? mDataMemoryBlockChain.get(mCurrentDataBlockIndex) : null;
    }
  }

  /**
   * Reset position
   */
  protected void resetPosition() {
    try {
      setPosition(0);
    } catch (IOException theE) {
      // Utilities.rethrow turns the checked IOException from setPosition into an unchecked one, so
      // reset can be called without a throws clause.
      throw Utilities.rethrow(theE);
    }
  }

  /**
   * Initialize segment data structure
   *
   * @param theDataMemoryBlockChain data memory block chain
   * @param theDataBlockOffset      data block offset
   * @param theDataBlockIndex       data block index
   */
  void init(MemoryBlockChain theDataMemoryBlockChain, int theDataBlockOffset, int theDataBlockIndex) {
    // The indices must be set first because readElementLength reads at the cursor; afterwards the
    // cursor sits just past the header, at position 0.
    initMemoryIndices(theDataMemoryBlockChain, theDataBlockOffset, theDataBlockIndex);
    readElementLength();
  }

  /**
   * Initialize memory position indices
   *
   * @param theDataMemoryBlockChain data memory block chain
   * @param theDataBlockOffset      data block offset
   * @param theDataBlockIndex       data block index
   */
  protected void initMemoryIndices(MemoryBlockChain theDataMemoryBlockChain, int theDataBlockOffset, int theDataBlockIndex) {
    mDataBlockIndex = theDataBlockIndex;
    mDataBlockOffset = theDataBlockOffset;
    mDataMemoryBlockChain = theDataMemoryBlockChain;
    // The chain is also handed to the supplier, which keeps its own reference alongside
    // mDataMemoryBlockChain.
    mMemoryBlockChainObjectSupplier.set(mDataMemoryBlockChain);
    // mAddress is the linear address of the element start and is the base that getPosition and
    // setPosition offset by the 8-byte header.
    mAddress = Utilities.calculateAddress(mDataBlockIndex, mDataBlockOffset, mBlockSizeBitPosition);
    resetIndices();
  }

  @Override
  public void dispose() {
    // Both references are cleared after release is marked, so any read after dispose fails instead
    // of reaching the blocks.
    Disposables.markReleased(this);
    mCurrentBlock = null;
    mDataMemoryBlockChain = null;
  }
}
