/*
 * Keeps sets of long values in partitioned open-addressing memory tables that can spill values to
 * disk. A LongMemoryHashTape picks the partition for each value and gives access to its
 * open-addressing table. A LongSpillingSupportedHashSet handles lookups, spilled values and disk
 * writes, while PartitionsArea holds the partition blocks, overflow blocks and the per-set
 * counters reached through get(). One instance holds several sets, each with an id from
 * createLongHashSet, and gotoLongHashSet must select a set before working on it. Inserts try the
 * memory table first, resizing when needed, and then spill either the whole table or the single
 * value.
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
import com.selrobex.memory.structure.openaddressing.OpenAddressingConstants;
import com.selrobex.memory.util.Utilities;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class LongHashSetImpl extends BaseSpillingSupportedTape<LongHashSet> implements LongHashSet {

  private final LongMemoryHashTape mMemoryHashTape;
  private final LongSpillingSupportedHashSet mSpillingSupportHashTable;
  /**
   * Field initializers run after the superclass constructor, so the inherited chain factory is
   * already available here; the overflow area is created alongside and exposed by the next field.
   */
  protected final PartitionsArea mPartitionsArea = new PartitionsArea(mMemoryBlockChainFactory, new MemoryBlockAddressArea(mMemoryBlockChainFactory));
  protected final MemoryBlockAddressArea mOverFlowPartitionsArea = mPartitionsArea.getOverFlowPartitionsArea();

  /**
   * <p>Constructor for LongHashSetImpl.</p>
   *
   * @param theSpillingBufferSize      a int.
   * @param theMemoryContext           a {@link MemoryContext} object.
   * @param theMemoryTypeUsageStrategy a {@link MemoryTypeUsageStrategy} object.
   * @param theEstimatedKeysCount      a int.
   */
  public LongHashSetImpl(int theSpillingBufferSize,
                         MemoryContext theMemoryContext,
                         MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         int theEstimatedKeysCount) {
    // The public constructors pass a null origin factory, and those without an estimate pass
    // Utilities.DUMMY_INDEX.
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theEstimatedKeysCount, OperationTracker.DEFAULT);
  }

  /**
   * <p>Constructor for LongHashSetImpl.</p>
   *
   * @param theSpillingBufferSize      a int.
   * @param theMemoryContext           a {@link MemoryContext} object.
   * @param theMemoryTypeUsageStrategy a {@link MemoryTypeUsageStrategy} object.
   */
  public LongHashSetImpl(int theSpillingBufferSize,
                         MemoryContext theMemoryContext,
                         MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, Utilities.DUMMY_INDEX, OperationTracker.DEFAULT);
  }

  public LongHashSetImpl(int theSpillingBufferSize,
                         MemoryContext theMemoryContext,
                         MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         int theEstimatedKeysCount,
                         OperationTracker theOperationTracker) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theEstimatedKeysCount, theOperationTracker);
  }

  public LongHashSetImpl(int theSpillingBufferSize,
                         MemoryContext theMemoryContext,
                         MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                         OperationTracker theOperationTracker) {
    this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, Utilities.DUMMY_INDEX, theOperationTracker);
  }

  LongHashSetImpl(int theSpillingBufferSize,
                  MemoryContext theMemoryContext,
                  MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                  CollectionFactory<LongHashSet> theCollectionFactory,
                  int theEstimatedKeysCount,
                  OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
    // each element occupies 8 bytes
    mMemoryHashTape =
            new LongMemoryHashTapeImpl(mPartitionsArea, mMemoryContext,
                    HashTableUtil.calculatePartitionCount(theMemoryContext, theMemoryTypeUsageStrategy, theEstimatedKeysCount, 8),
                    mMemoryTypeUsageStrategy,
                    mMemoryBlockChainFactory);
    // Receives the same hash tape as this class plus the base class's disk writer and reader, so
    // both objects work over the same partitions.
    mSpillingSupportHashTable =
            new LongSpillingSupportedHashSetImpl(theSpillingBufferSize, mDiskDataBlocksWriter, mDiskDataBlocksReader, mMemoryHashTape, theMemoryContext, mMemoryBlockChainFactory, theOperationTracker);
  }

  @Override
  public int getId() {
    return mId;
  }

  @Override
  public int createLongHashSet() {
    // Activates the spilling set before the tape creates the new set; the returned id is what
    // gotoLongHashSet, reset and dispose take.
    mSpillingSupportHashTable.setActive();
    return mMemoryHashTape.createTape();
  }

  @Override
  public void calculatePartitionCount(int theEstimatedKeysCount) {
    mMemoryHashTape.calculateDefaultPartitionCount(theEstimatedKeysCount);
  }

  @Override
  public void put(long theValue) throws IOException {
    // Both insert paths run the spilling set's modification check before the value check.
    mSpillingSupportHashTable.checkModification();
    checkLong(theValue);
    // The result of put0 is dropped, so put gives no sign of whether the value was new.
    put0(theValue);
  }

  @Override
  public boolean putIfAbsent(long theValue) throws IOException {
    mSpillingSupportHashTable.checkModification();
    checkLong(theValue);
    // While nothing is spilled, a value whose partition is absent or has no overflow chain goes
    // straight to put0, which skips the full lookup done by putIfAbsent0.
    if (mPartitionsArea.get().getTotalSpilledBytes() == 0) {
      mMemoryHashTape.initContext(theValue);
      MemoryBlock aMemoryBlock = mMemoryHashTape.getPartition();
      if (aMemoryBlock == null) {
        return put0(theValue);
      }
      final MemoryAccessor aPartitionHeader = aMemoryBlock.getHeader();
      // offset of the first overflow block id in the partition header
      final int aFirstOverFlowBlockId = aPartitionHeader.getInt(32L);
      // A negative id is taken to mean this partition has no overflow chain.
      if (aFirstOverFlowBlockId < 0) {
        return put0(theValue);
      }
    }
    // Otherwise a full lookup through the spilling set decides before any insert.
    return putIfAbsent0(theValue);
  }

  @Override
  public boolean contains(long theValue) {
    // Delegates the lookup to the spilling set; inside this class, checkContains brackets the call
    // with start and stop.
    return mSpillingSupportHashTable.contains(theValue);
  }

  @Override
  public void gotoLongHashSet(int theId) {
    // The partition area, the spilling set and the base tape are all moved to the same id, so
    // later calls act on one consistent set.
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
  public void reset(int theId) {
    // Selects the set first because the spilling set's reset takes no id.
    gotoLongHashSet(theId);
    mSpillingSupportHashTable.reset();
  }

  @Override
  public void dispose(int theId) {
    // The base and partition areas free by id, but the spilling set must be pointed at the id
    // first because its dispose takes no id.
    super.dispose(theId);
    mPartitionsArea.dispose(theId);
    mSpillingSupportHashTable.gotoId(theId);
    mSpillingSupportHashTable.dispose();
  }


  @Override
  protected LongHashSet getCollection() {
    return this;
  }

  private void checkLong(long theValue) {
    // Guava's checkArgument throws IllegalArgumentException for
    // OpenAddressingConstants.OA_LONG_UNASSIGNED_VALUE, so that value is never stored.
    Preconditions.checkArgument(theValue != OpenAddressingConstants.OA_LONG_UNASSIGNED_VALUE, "LongHashSet can't handle long element which " +
            "equal to 0");
  }

  /**
   * Returns false without writing when the lookup finds the value; otherwise it inserts and
   * reports true whatever put0 returns.
   */
  private boolean putIfAbsent0(long theValue) throws IOException {
    if (checkContains(theValue)) {
      return false;
    }
    put0(theValue);
    return true;
  }

  /**
   * Returns true when the value was added to memory or disk, and false when it was already
   * present. The steps run in order: fit the value into the memory table; else spill it alone if
   * there is still no partition; else check for a duplicate, spill the whole table and retry once;
   * and as a last resort spill the value itself.
   */
  private boolean put0(long theValue) throws IOException {
    if (initAndCheck(theValue)) {
      // When overflow blocks exist, a full lookup runs before the table's putIfAbsent rather than
      // relying on the table alone for duplicates.
      if (mOverFlowPartitionsArea.getMemoryBlocksCount() > 0) {
        if (checkContains(theValue)) {
          return false;
        }
      }
      if (mMemoryHashTape.getInitiatedOpenAddressingTable().putIfAbsent(theValue)) {
        // The memory and total element counters rise together, and only when the value was really
        // inserted.
        mPartitionsArea.get().incrementMemoryElementsCount();
        mPartitionsArea.get().incrementTotalElementsCount();
        return true;
      }
      return false;
    }
    if (mMemoryHashTape.getPartition() == null) {
      // There is still no partition after the resize attempt, so the value goes straight to the
      // spill with no duplicate check.
      spillLong(theValue);
      return true;
    }
    if (checkContains(theValue)) {
      return false;
    }
    // Spilling the table frees memory, and initAndCheck is then tried once more for the same
    // value.
    mSpillingSupportHashTable.spillToTheDisk();
    if (initAndCheck(theValue)) {
      if (mMemoryHashTape.getInitiatedOpenAddressingTable().putIfAbsent(theValue)) {
        mPartitionsArea.get().incrementMemoryElementsCount();
        mPartitionsArea.get().incrementTotalElementsCount();
        return true;
      }
      return false;
    }
    spillLong(theValue);
    return true;
  }

  private boolean checkContains(long theValue) {
    try {
      // stop runs in finally, so the spilling set is stopped even if contains throws.
      start();
      if (!contains(theValue)) {
        return false;
      }
    } finally {
      stop();
    }
    return true;
  }

  /**
   * Writes one value to the spill and updates the counters: the spilled bytes grow by 8 (one long)
   * and the total element count grows by one.
   */
  private void spillLong(long theValue) {
    mSpillingSupportHashTable.spillLong(theValue);
    mPartitionsArea.get().setTotalSpilledElementsCount(mPartitionsArea.get().getTotalElementsCount() + 1);
    mPartitionsArea.get().setTotalSpilledBytes(mPartitionsArea.get().getTotalSpilledBytes() + 8L);
    mPartitionsArea.get().incrementTotalElementsCount();
  }

  private boolean initAndCheck(long theValue) {
    // initContext selects the value's partition; if there is none yet, the caller may insert only
    // after a successful resize.
    mMemoryHashTape.initContext(theValue);
    if (mMemoryHashTape.getPartition() == null) {
      return HashTableUtil.resizeHashTable(mPartitionsArea, mPartitionsArea.get(), mMemoryHashTape);
    }
    return mMemoryHashTape.getPartition() != null && checkAvailableAddressSpace();
  }

  private boolean checkAvailableAddressSpace() {
    // There is room when the tape's expansion-threshold check passes; otherwise a resize is tried,
    // and false tells the caller to spill.
    return mMemoryHashTape.checkExpansionThreshold() || HashTableUtil.resizeHashTable(mPartitionsArea, mPartitionsArea.get(), mMemoryHashTape);
  }
}
