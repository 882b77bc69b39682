package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.search.ConventionalHashTableBinarySearcher;
import com.selrobex.memory.structure.search.HashTableDiskBinarySearcher;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Disk tape iterator provides iteration over disk hashTable blocks location and hashTable disk blocks
 * with hashTable value and actual value collections.
 *
 */
public final class DiskTapeIterator extends BaseConventionalHashTableTapeIterator<TapeElementInput> {
  /**
   * Position of the slot.
   */
  private long mSlotNumber;

  /**
   * Defines whether there was performed a lookup or not.
   */
  private boolean isLookedUp;

  /**
   * Disk index over the addressing blocks.
   */
  private final BinaryIndex mDiskIndex;

  /**
   * Log counts of the record in the similar hash code segment.
   */
  private long mRecordsCount, mRecordsCounter;

  /**
   * Values position in disk blocks file to start readers from at each segment.
   */
  private long mSegmentPosition;

  /**
   * Comparator holder to acquire comparator lazily.
   */
  private final Supplier<Comparator> mComparatorHolder;

  /**
   * Disk data space reader.
   */
  private final FileReader mDataSpaceReader;

  /**
   * Disk base searching providing class.
   */
  private final ConventionalHashTableBinarySearcher mSearcher;

  /**
   * Factory to provide disk structure inputs.
   */
  private final TapeElementInputFactory mTapeElementInputFactory;

  /**
   * Data memory block chain holder to initialize disk index lazily.
   *
   * Each time the resources are opened it takes different instance of the disk storage,
   * so, we have to request it lazily.
   */
  private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

  /**
   * Creates a new disk tape iterator implementation with the given arguments.
   *
   * @param theDataReader  reader from the disk data space to read hashTable records values from
   * @param theIndexReader reader from the addressing blocks file to acquire location of the delegated hashTable values
   * @param thePartitionsArea   the arrangements areas from where we providing the disk partition holder
   * @param theMemoryIndex         area to base searching index on
   * @param theDataMemoryBlockChainHolder   the memory data blocks chain from where we providing the disk storage and it's converted version
   * @param theHashTableContext     context used for iteration
   * @param theMemoryContext        memory context to provide memory configurations
   * @param theMemoryBlockChainFactory    factory to create memory chains
   * @param theComparatorHolder    comparator holder to acquire comparator lazily
   */
  public DiskTapeIterator(FileReader theDataReader,
                          FileReader theIndexReader,
                          PartitionsArea thePartitionsArea,
                          ByteReader theMemoryIndex,
                          Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                          ConventionalHashTableContext theHashTableContext,
                          MemoryContext theMemoryContext,
                          MemoryBlockChainFactory theMemoryBlockChainFactory,
                          Supplier<Comparator> theComparatorHolder) {
    // The overflow area is always taken from the given partitions area, so the two cannot come
    // from different structures.
    super(thePartitionsArea, thePartitionsArea.getOverFlowPartitionsArea(), theHashTableContext);

    this.mDataSpaceReader = theDataReader;
    this.mComparatorHolder = theComparatorHolder;
    this.mDiskIndex = new DiskIndex(theIndexReader, thePartitionsArea, theDataMemoryBlockChainHolder);

    this.mDataMemoryBlockChainSupplier = theDataMemoryBlockChainHolder;
    this.mSearcher = new HashTableDiskBinarySearcher(theMemoryContext, theDataReader, theMemoryIndex,
                                                     theDataMemoryBlockChainHolder, theMemoryBlockChainFactory);
    this.mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext, theMemoryBlockChainFactory);

    // This must run after mDiskIndex is assigned, because the searcher is bound to that index.
    this.mSearcher.init(mDiskIndex);
  }

  @Override
  public boolean hasNext0() {
    // lookUp does the search only once per lookup cycle. After that, records come from the segment
    // counter and the following slots.
    if (lookUp()) {
      return true;
    }

    final long aSlotNumber = mSlotNumber;

    // no more records in the current segment and no matching next slot
    if (!checkRecordsCounter()) {
      return false;
    }

    // a new segment from the next slot starts with the searcher's input, rewound like in lookUp
    if (mSlotNumber != aSlotNumber) {
      try {
        mTapeElementInput.setPosition(0);
        return true;
      } catch (IOException theE) {
        throw Utilities.rethrow(theE);
      }
    }

    // the first input of a segment starts after the 16 byte segment header
    if (mTapeElementInput == null) {
      mTapeElementInput = mTapeElementInputFactory.createSpillingInput(mDataSpaceReader, mSegmentPosition + 16L);
    } else {
      // The previous input is finished before the next one is created, and the next one continues
      // from wherever the data reader was left.
      mTapeElementInput.finish();
      mTapeElementInput = mTapeElementInputFactory.createSpillingInput(mDataSpaceReader);
    }

    return true;
  }

  @Override
  public void reset0() {
    // Rewinds the counter to the full count of the current segment. The lookup flag and the slot
    // number are kept as they are.
    mRecordsCounter = mRecordsCount;
    mTapeElementInputFactory.reset();
  }

  @Override
  public void close0() throws IOException {
    // Counters drop to zero and the searcher is reset, so the next hasNext0 starts a fresh search.
    mRecordsCount = 0;
    mRecordsCounter = 0;
    mTapeElementInput = null;
    mTapeElementInputFactory.reset();
    resetSearcher();
  }

  @Override
  public void dispose0() {
    super.dispose0();
    // closeResources runs after the base disposal has reset the counters and the context.
    closeResources();

    resetSearcher();
    mTapeElementInput = null;

    mSearcher.dispose();
    mTapeElementInputFactory.dispose();
  }

  /**
   * Provides the opening of the readers from the arrangement areas and disk data chain.
   */
  public void openResources() {
    // Clears the lookup flag so the first hasNext0 searches the index that has just been opened.
    // The chain is fetched anew on every open.
    resetSearcher();
    mDiskIndex.open();
    SpillingUtil.openDiskReader(mDataSpaceReader, mDataMemoryBlockChainSupplier.get());
  }

  /**
   * Closes the disk index and the data space reader.
   */
  public void closeResources() {
    reset();
    resetSearcher();
    mDiskIndex.close();
    SpillingUtil.close(mDataSpaceReader);
  }

  /**
   * Looks up for a new slot number to read corresponding index block part.
   *
   * @return  true if there was found an corresponding entry
   *          false otherwise
   */
  private boolean lookUp() {
    if (isLookedUp) {
      return false;
    }

    // An empty partition has no slots, so no search is made.
    if (partitionIndexSlotCount() <= 0) {
      return false;
    }

    search();
    // initialize search input and lookup flag and try to read new record
    isLookedUp = true;
    // This consumes the first record of the found segment. On success the searcher's input is
    // rewound to its start.
    if (checkRecordsCounter()) {
      try {
        mTapeElementInput.setPosition(0);
        return true;
      } catch (IOException theE) {
        throw Utilities.rethrow(theE);
      }
    }

    return false;
  }

  /**
   * Checks if there is another record in the current segment or in a matching next slot.
   *
   * @return  true if it is possible,
   *          false otherwise
   */
  private boolean checkRecordsCounter() {
    // When the segment is used up, the next slot is tried. If that slot matches, initSegment
    // reloads the counter and the decrement below consumes its first record. If it fails, the
    // lookup flag is cleared so a later call searches again.
    if (mRecordsCounter <= 0 && !checkNextSlot()) {
      isLookedUp = false;
      return false;
    }

    mRecordsCounter--;

    return true;
  }

  /**
   * Resets state of the searcher.
   */
  public void resetSearcher() {
    // Clearing the flag makes the next hasNext0 call perform a new search.
    isLookedUp = false;
    mTapeElementInput = null;
  }

  /**
   * Initializes a new segment from the given slot number.
   *
   * @param theSlotNumber slot number to get a segment from
   */
  private void initSegment(long theSlotNumber) {
    try {
      // values position in disk blocks file to start readers from
      final long aIndexPosition = getSlotPosition(theSlotNumber);
      mDiskIndex.getSource().setPosition(aIndexPosition);
      mSegmentPosition = mDiskIndex.getSource().readLong();

      // get count of records with similar hashTable value
      mDiskIndex.getSource().setPosition(aIndexPosition + 16L);
      mRecordsCount = mDiskIndex.getSource().readLong();

      // reset the counter of records left in this segment
      mRecordsCounter = mRecordsCount;

      mTapeElementInput = mSearcher.getActualTapeElementInput();
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
  }

  /**
   * Tries to check next slot for searched value,
   * if found initializes a new segment.
   *
   * @return  true if there was found next slot and a new segment has been initialized,
   *          false otherwise
   */
  private boolean checkNextSlot() {
    // Slots run from 0 to count - 1, so the last slot has no successor. Matching slots are read
    // one after another, and the first non-equal slot ends the run, although mSlotNumber has
    // already moved past it.
    if (mSlotNumber >= partitionIndexSlotCount() - 1) {
      return false;
    }

    mSlotNumber++;

    if (mSearcher.equal(mHashTableContext, mSlotNumber)) {
      initSegment(mSlotNumber);
      return true;
    }

    return false;
  }

  /**
   * Gets slots count of this partition area to initialize slot bounds.
   *
   * @return slots count of this partition area
   */
  private long partitionIndexSlotCount() {
    // Header offset 24 holds the slot count of a partition. Without a partition, the total spilled
    // element count is used.
    if (mHashTableContext.getPartition() != null) {
      return mHashTableContext.getPartition().getHeader().getLong(24L);
    } else {
      return mPartitionsArea.get().getTotalSpilledElementsCount();
    }
  }

  /**
   * Searches addressing block part from the disk blocks with the same hashTable value in the disk collections area.
   */
  private void search() {
    // configure the sorter
    mSearcher.initSorter(SortOrder.ASC, mComparatorHolder.get());

    final long aSlotNumber = mSearcher.search(mHashTableContext, partitionIndexSlotCount());

    // A negative slot means no match. With both counters at zero, checkRecordsCounter can only
    // proceed through checkNextSlot.
    if (aSlotNumber < 0) {
      mRecordsCount = 0;
      mRecordsCounter = 0;
      return;
    }

    mSlotNumber = aSlotNumber;

    initSegment(mSlotNumber);
  }

  /**
   * Gets a position in a file by the given slot number.
   *
   * @param theSlotNumber slot number to get a position by
   *
   * @return a position in a file by the given slot number
   */
  private long getSlotPosition(long theSlotNumber) {
    // For example, an index starting at 1000 puts slot 3 at 1000 + 3 * 24 = 1072.
    return partitionIndexPosition() + theSlotNumber * 24L;
  }

  /**
   * Gets partition index position in the file.
   *
   * @return partition index position in the file
   */
  private long partitionIndexPosition() {
    // Header offset 16 holds where the partition's index starts. Without a partition, the index
    // starts at 0.
    return mHashTableContext.getPartition() != null
           ? mHashTableContext.getPartition().getHeader().getLong(16L)
           : 0;
  }

}
