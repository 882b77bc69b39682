package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.impl.aggregator.iterator.BaseAggregatorSegmentedTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Tape iterator over the spilled hashTable segments on disk.
 *
 */
public final class HashTableDiskTapeIterator extends BaseAggregatorSegmentedTapeIterator {

  /**
   * Each addressing entry is 24 bytes: an 8-byte segment address followed by 16 skipped bytes.
   * That is why 16 + 8 bytes must be available before an entry is read.
   */
  private static final int ADDRESS_MOVE_STEP = 16;

  /**
   * The flag defines if {@link #activate()} was invoked.
   */
  private boolean mActive;

  /**
   * Reader used to move forward over file block and read hashTable records.
   */
  private final FileReader mDiskDataBlocksReader;

  /**
   * Segment address to move to the next addressing blocks.
   */
   private long mSegmentAddress;

  /**
   * Addressing table(partition index) storage reader.
   */
  private final FileReader mAddressingBlocksReader;

  /**
   * Partition area is used to configure the readers once the iterator is being opened.
   */
  private final PartitionsArea mPartitionsArea;

  /**
   * Hash table disk output storage to provide access to the disk data blocks, required to configure reader once the iterator is being opened.
   */
  private final Supplier<MemoryBlockChain> mDataMemoryBlockChain;

  /**
   * Multi input iterator over one slot place inputs.
   */
  private final ConventionalMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory> mDiskMultiInputIterator;

  /**
   * Create a new disk hashtable iterator over hashtables.
   *
   * @param theDiskDataBlocksReader reader to pull disk structured data
   * @param theAddressingBlocksReader reader to read hashTable/address index partition area
   * @param theDataMemoryBlockChain memory chain holder to provide access to the disk and memory blocks state
   * @param thePartitionsArea partition area to get addressing block area
   * @param theDiskMultiInputIterator disk multi input iterator to get hashTable disk input from the file
   */
  public HashTableDiskTapeIterator(FileReader theDiskDataBlocksReader, FileReader theAddressingBlocksReader,
                                   Supplier<MemoryBlockChain> theDataMemoryBlockChain, PartitionsArea thePartitionsArea, ConventionalMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory> theDiskMultiInputIterator) {
    mPartitionsArea = thePartitionsArea;
    mDataMemoryBlockChain = theDataMemoryBlockChain;
    mDiskDataBlocksReader = theDiskDataBlocksReader;
    mAddressingBlocksReader= theAddressingBlocksReader;
    mDiskMultiInputIterator = theDiskMultiInputIterator;
  }

  @Override
  public boolean nextSegment0() {
     // in case run for the first time
    if (!mActive) {
      // no disk component yet
      if (mDataMemoryBlockChain.get().getSpilledFile() == null || mPartitionsArea.get().getSpilledFile() == null) {
        return false;
      }
      activate();
      mActive = true;
    }

    // no more addressing entries
    if (!mAddressingBlocksReader.checkAvailable(ADDRESS_MOVE_STEP + 8)) {
      closeReaders();
      return false;
    }

    try {
      // move forward over addressing blocks part that matters for the current structure
      mSegmentAddress = mAddressingBlocksReader.readLong();
      mAddressingBlocksReader.moveForward(ADDRESS_MOVE_STEP);

      // move forward over disk data block to acquire hashTable meta information
      mDiskDataBlocksReader.setPosition(mSegmentAddress);

      // The segment header is an int hash code, an int partition hash code and one long, 16 bytes
      // in all. After it, the data reader sits at the record.
      mHashCode = mDiskDataBlocksReader.readNextInt();
      mPartitionHashCode = mDiskDataBlocksReader.readNextInt();

      mDiskDataBlocksReader.readNextLong(); // skip the remaining header field

      mRecordsCount = 1; // a single record per segment

      // State left from the previous segment is cleared before hasNext0 reads input 0.
      mDiskMultiInputIterator.reset();

      return true;
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
  }

  @Override
  public boolean hasNext0() {
    // An address of -1 marks the segment as consumed, so hasNext0 yields at most one element per
    // segment, matching mRecordsCount = 1.
    if (mSegmentAddress == -1L || !mDiskMultiInputIterator.next(0)) {
      mSegmentAddress = -1L;
      return false;
    }
    mTapeElementInput = mDiskMultiInputIterator.getInput(0);
    mSegmentAddress = -1L;
    return true;
  }

  @Override
  public HashTableTapeElementInput next0() {
    return mTapeElementInput;
  }

  @Override
  public void reset0() {
    closeReaders();

    // Deactivating forces the next nextSegment0 to rebind the readers to whatever spilled files
    // exist at that point.
    mActive = false;
    mSegmentAddress = -1L;
  }

  @Override
  public void close0() throws IOException {
    reset0();
  }

  @Override
  public void dispose0() {
    // Disposal closes the readers but leaves mActive untouched.
    closeReaders();
    mDiskMultiInputIterator.dispose();
  }

  /**
   * Configures readers with the data and memory blocks as well as with the addressing area file.
   */
  private void activate() {
    try {
      // Both suppliers are read at activation time rather than at construction, so later spills
      // are picked up after a reset.
      mDiskDataBlocksReader.setInput(this.mDataMemoryBlockChain.get().getSpilledFile());
      mAddressingBlocksReader.setInput(mPartitionsArea.get().getSpilledFile());
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
  }

  /**
   * Closes all resources that iterator initializes itself.
   * - readers for disk data blocks and addressing partition area.
   */
  private void closeReaders() {
    SpillingUtil.close(mDiskDataBlocksReader);
    SpillingUtil.close(mAddressingBlocksReader);
  }

}
