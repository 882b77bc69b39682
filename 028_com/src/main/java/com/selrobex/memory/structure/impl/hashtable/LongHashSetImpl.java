/*
 * Stores a set of nonzero long keys in open-addressing tables split into memory partitions, and
 * spills keys to disk through a spilling layer when a partition cannot take more. Each insert goes
 * through put0. It first tries to find or grow room in the key's partition, then spills the
 * partition contents and retries, and as a last resort writes the single key to disk. Lookups,
 * start/stop and reset are handed to the spilling layer, which sees both memory and disk.
 * Operations act on the set last selected by gotoLongHashSet, whose partitions area holds the
 * total, memory and spilled element counts and the spilled byte count.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.spilling.LongSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.hashtable.spilling.impl.LongSpillingSupportedHashSetImpl;
import com.selrobex.memory.structure.impl.tape.BaseSpillingSupportedTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.LongMemoryHashTape;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.LongMemoryHashTapeImpl;
import com.selrobex.memory.util.Utilities;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class LongHashSetImpl extends BaseSpillingSupportedTape<LongHashSet> implements LongHashSet {

  private final LongMemoryHashTape mMemoryHashTape;

  private final LongSpillingSupportedHashSet mSpillingSupportHashTable;

  /**
   * Partitions area of the currently selected set; put0 and spillLong update its counters through
   * get().
   */
  protected final PartitionsArea mPartitionsArea = new PartitionsArea(mMemoryBlockChainFactory, new MemoryBlockAddressArea(mMemoryBlockChainFactory));

  /**
   * Overflow area taken from mPartitionsArea; put0 uses its block count to decide whether a full
   * duplicate check must run before inserting into the open-addressing table.
   */
  protected final MemoryBlockAddressArea mOverFlowPartitionsArea = mPartitionsArea.getOverFlowPartitionsArea();

  public LongHashSetImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         final int theEstimatedKeysCount) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theEstimatedKeysCount, OperationTracker.DEFAULT);
  }

  public LongHashSetImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
    // Without an estimate, Utilities.DUMMY_INDEX is passed as the estimated key count to the
    // partition count calculation.
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, Utilities.DUMMY_INDEX, OperationTracker.DEFAULT);
  }

  public LongHashSetImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final int theEstimatedKeysCount, final OperationTracker theOperationTracker) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theEstimatedKeysCount, theOperationTracker);
  }

  public LongHashSetImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final OperationTracker theOperationTracker) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, Utilities.DUMMY_INDEX, theOperationTracker);
  }

  LongHashSetImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                  final CollectionFactory<LongHashSet> theCollectionFactory, final int theEstimatedKeysCount, final OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);

    // 8 bytes per long key
    mMemoryHashTape = new LongMemoryHashTapeImpl(mPartitionsArea, mMemoryContext,
                                                 HashTableUtil.calculatePartitionCount(theMemoryContext, theMemoryTypeUsageStrategy, theEstimatedKeysCount,
                                                          8),
                                                 mMemoryTypeUsageStrategy, mMemoryBlockChainFactory);

    // The spilling layer is built on the same hash tape and the base class's disk reader and
    // writer, so its contains and spillToTheDisk work on the partitions that put0 fills.
    mSpillingSupportHashTable = new LongSpillingSupportedHashSetImpl(theSpillingBufferSize, mDiskDataBlocksWriter, mDiskDataBlocksReader, mMemoryHashTape,
                                                                     theMemoryContext, mMemoryBlockChainFactory, theOperationTracker);
  }

  @Override
  public int getId() {
    return mId;
  }

  @Override
  public int createLongHashSet() {
    // The spilling layer is marked active before the tape for the new set is created; the returned
    // value is the new tape id.
    mSpillingSupportHashTable.setActive();
    return mMemoryHashTape.createTape();
  }

  @Override
  public void calculatePartitionCount(final int theEstimatedKeysCount) {
    mMemoryHashTape.calculateDefaultPartitionCount(theEstimatedKeysCount);
  }

  @Override
  public void put(final long theValue) throws IOException {
    mSpillingSupportHashTable.checkModification();
    checkLong(theValue);

    // The put0 result is dropped, so put gives no sign of whether the key was new.
    put0(theValue);
  }

  @Override
  public boolean putIfAbsent(final long theValue) throws IOException {

    mSpillingSupportHashTable.checkModification();
    checkLong(theValue);

    // firstly we check if we have anything on disk, by checking total spilled bytes
    if (mPartitionsArea.get().getTotalSpilledBytes() == 0L) {
      // init context and lets find partition (if hash table is initiated)
      mMemoryHashTape.initContext(theValue);
      final MemoryBlock aMemoryBlock = mMemoryHashTape.getPartition();
      // if we did not init hash tape
      if (aMemoryBlock == null) {
        return put0(theValue);
      } else {
        // we did init hash tape and now lets find out if we have any overflow memory blocks
        // according to header first overFlow partition id
        final MemoryAccessor aPartitionHeader = aMemoryBlock.getHeader();
        // Reads the int at header offset 32 as the id of the partition's first overflow block. A
        // negative value means there is no overflow block, so the open-addressing putIfAbsent
        // inside put0 alone decides whether the key is a duplicate.
        final int aFirstOverFlowBlockId = aPartitionHeader.getInt(32L);

        if (aFirstOverFlowBlockId < 0) {
          return put0(theValue);
        }
      }
    }
    // Reached when keys are already on disk or the partition has overflow blocks; putIfAbsent0
    // then runs a full contains over memory and disk before inserting.
    return putIfAbsent0(theValue);
  }

  @Override
  public boolean contains(final long theValue) {
    return mSpillingSupportHashTable.contains(theValue);
  }

  @Override
  public void gotoLongHashSet(final int theId) {
    // Area, spilling layer and base tape are switched in this order so that all three point at the
    // same set for the next call.
    mPartitionsArea.gotoArea(theId);
    mSpillingSupportHashTable.gotoId(theId);
    super.gotoTape(theId);
  }

  @Override
  public void start() {
    mSpillingSupportHashTable.start();
  }

  @Override
  public void stop() {
    mSpillingSupportHashTable.stop();
  }

  @Override
  public void reset(final int theId) {
    gotoLongHashSet(theId);
    // Selecting the set first makes the spilling layer reset that set, and it stays the current
    // one afterwards.
    mSpillingSupportHashTable.reset();
  }

  @Override
  public void dispose(final int theId) {
    // The spilling layer is moved to the id before its dispose, because that dispose takes no id.
    super.dispose(theId);
    mPartitionsArea.dispose(theId);
    mSpillingSupportHashTable.gotoId(theId);
    mSpillingSupportHashTable.dispose();
  }

  @Override
  protected LongHashSet getCollection() {
    return this;
  }

  private void checkLong(final long theValue) {
    // A key of 0 never reaches the table; Preconditions throws IllegalArgumentException with this
    // message.
    Preconditions.checkArgument(theValue != 0L, "LongHashSet can't handle long element which equal to 0");
  }

  private boolean putIfAbsent0(final long theValue) throws IOException {
    // Returns false and inserts nothing when the key is found anywhere; otherwise it inserts and
    // returns true even if put0 itself reports false.
    if (checkContains(theValue)) {
      return false;
    } else {
      put0(theValue);
      return true;
    }
  }

  /**
   * Returns true when the key was added to memory or disk, and false when it was found as a
   * duplicate. With room in the partition, the key goes into the open-addressing table and both
   * the memory and total counts grow. With no partition, the key is spilled at once with no
   * duplicate check. With an existing but full partition, the key is looked up, the partition is
   * spilled whole to disk, and the insert is retried; only this key is spilled if it still does
   * not fit.
   */
  private boolean put0(final long theValue) throws IOException {
    if (initAndCheck(theValue)) {
      // check first if we have that key in partition block chain thanks to overflow blocks
      if (mOverFlowPartitionsArea.getMemoryBlocksCount() > 0) {
        if (checkContains(theValue)) {
          return false;
        }
      }
      // The table's putIfAbsent returns false for a key already present, and then no counter is
      // touched.
      if (mMemoryHashTape.getInitiatedOpenAddressingTable().putIfAbsent(theValue)) {
        mPartitionsArea.get().incrementMemoryElementsCount();
        mPartitionsArea.get().incrementTotalElementsCount();
        return true;
      } else {
        return false;
      }
    } else {
      // if we did not init the hash tape at all we can spill directly
      if (mMemoryHashTape.getPartition() == null) {
        spillLong(theValue);
        return true;
      }
      // initAndCheck above has found the partition that stores the key, now see if that key is unique
      if (checkContains(theValue)) {
        return false;
      }
      // we spill the contents and then check again if we can add the value in memory
      mSpillingSupportHashTable.spillToTheDisk();
      if (initAndCheck(theValue)) {
        if (mMemoryHashTape.getInitiatedOpenAddressingTable().putIfAbsent(theValue)) {
          mPartitionsArea.get().incrementMemoryElementsCount();
          mPartitionsArea.get().incrementTotalElementsCount();
          return true;
        }
        return false;
      } else {
        spillLong(theValue);
        return true;
      }
    }
  }

  private boolean checkContains(final long theValue) {
    try {
      // stop runs in the finally block, so each start is paired with a stop even when contains
      // throws.
      start();
      if (!contains(theValue)) {
        return false;
      } else {
        return true;
      }
    } finally {
      stop();
    }
  }

  private void spillLong(final long theValue) {
    mSpillingSupportHashTable.spillLong(theValue);
    // The spilled element count is set from the total count plus one, spilled bytes grow by 8 per
    // key, and the total grows by one. For example, total 5 and spilled bytes 16 become spilled
    // count 6, spilled bytes 24 and total 6.
    mPartitionsArea.get().setTotalSpilledElementsCount(mPartitionsArea.get().getTotalElementsCount() + 1L);
    mPartitionsArea.get().setTotalSpilledBytes(mPartitionsArea.get().getTotalSpilledBytes() + 8L);
    mPartitionsArea.get().incrementTotalElementsCount();
  }

  /**
   * Prepares the hash tape context for the key and reports whether its partition can take it. With
   * no partition, the result of resizing the hash table decides; otherwise
   * checkAvailableAddressSpace decides.
   */
  private boolean initAndCheck(final long theValue) {
    mMemoryHashTape.initContext(theValue);
    if (mMemoryHashTape.getPartition() == null) {
      return HashTableUtil.resizeHashTable(mPartitionsArea, mPartitionsArea.get(), mMemoryHashTape);
    } else {
      return (mMemoryHashTape.getPartition() != null) && checkAvailableAddressSpace();
    }
  }

  private boolean checkAvailableAddressSpace() {
    // True when the tape is still under its expansion threshold; only otherwise is a resize
    // attempted, and its result decides.
    return mMemoryHashTape.checkExpansionThreshold() || HashTableUtil.resizeHashTable(mPartitionsArea, mPartitionsArea.get(), mMemoryHashTape);
  }
}
