/*
 * Stores elements of two longs in a sortable structure that holds several arrays and can spill to
 * disk. Appends go to memory first and fall back to disk when memory is exhausted. It supplies the
 * base class with a double-long memory tape and a matching spilling array. Iteration, sorter setup
 * and comparator setup are forwarded unchanged to that spilling array. The append path has three
 * stages: write to memory, spill the current tape and retry, and finally spill the single pair
 * directly.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple.DoubleLongSpillingSupportedSortableArrayImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.DoubleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.DoubleLongSortableMemoryTape;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.DoubleLongSortableArray;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.IOException;

public final class DoubleLongSortableArrayImpl
  extends BaseMultipleLongSortableArray<DoubleLongSpillingSupportedSortableArray,DoubleLongSortableMemoryTape,DoubleLongTapeIterator,DoubleLongSkippingIterator,DoubleLongSortableArray> implements DoubleLongSortableArray {

  /**
   * Uses no collection factory and the default operation tracker.
   */
  public DoubleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
    this(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,null,OperationTracker.DEFAULT);
  }

  public DoubleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<DoubleLongSortableArray> theCollectionFactory) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,theCollectionFactory,OperationTracker.DEFAULT);
  }

  /**
   * Null collection factory with the caller's tracker.
   */
  public DoubleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,OperationTracker theOperationTracker) {
    this(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,null,theOperationTracker);
  }

  public DoubleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<DoubleLongSortableArray> theCollectionFactory,OperationTracker theOperationTracker) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,theCollectionFactory,theOperationTracker);
  }

  /**
   * Each pair is one element: both longs are written before onSuccess counts it. Example: with
   * memory full, the first appendLongs throws OutOfMemoryException, the tape is spilled and the
   * write retried. If that retry throws too, the pair goes straight to the spilling array and only
   * the total count rises.
   */
  public void append(long theLongValue1, long theLongValue2) throws IOException {
    try {
      // checkIndex sits inside the try, so an OutOfMemoryException it raises also leads to the
      // spill path.
      mMemorySortableTape.checkIndex();
      appendLongs(theLongValue1, theLongValue2);
      onSuccess();
    }catch(OutOfMemoryException theE){
      // Spills the current tape before retrying the write; the retry skips checkIndex.
      spillTapeToTheDisk();
      try {
        appendLongs(theLongValue1, theLongValue2);
        onSuccess();
      }catch(OutOfMemoryException theEE){
        // Last step when the write still fails after the tape was spilled.
        spillDoubleLong(theLongValue1, theLongValue2);
      }
    }
  }

  @Override
  protected DoubleLongSortableMemoryTape createMemorySortableTape() {
    // Passes the data area created by the base field initializer, which already exists when the
    // base constructor calls this method.
    return new DoubleLongSortableMemoryTape(mDataAreaAccessor,mMemoryContext,mMemoryTypeUsageStrategy,mMemoryBlockChainFactory);
  }

  @Override
  protected DoubleLongSpillingSupportedSortableArray createSpillingSupportedSortableArray(DoubleLongSortableMemoryTape theMemorySortableTape, OperationTracker theOperationTracker) {
    // Reuses the inherited disk reader, writer and spilling buffer size.
    return new DoubleLongSpillingSupportedSortableArrayImpl(theMemorySortableTape,mDiskDataBlocksReader,mDiskDataBlocksWriter,mSpillingBufferSize,theOperationTracker);
  }

  @Override
  public DoubleLongTapeIterator getTapeIterator() {
    return mSpillingSupportedSortableArray.getTapeIterator();
  }

  @Override
  public DoubleLongSkippingIterator getSkippingTapeIterator() {
    return mSpillingSupportedSortableArray.getSkippingTapeIterator();
  }

  @Override
  protected DoubleLongSortableArray getCollection() {
    return this;
  }

  /**
   * Counts the pair in the total only, since it was not stored in memory.
   */
  private void spillDoubleLong(long theLongValue1, long theLongValue2) {
    mSpillingSupportedSortableArray.spillLongs(theLongValue1, theLongValue2);
    mMemorySortableTape.getTapeArea().get().incrementTotalElementsCount();
  }

  private void appendLongs(long theLongValue1, long theLongValue2) {
    appendLong(theLongValue1);
    appendLong(theLongValue2);
  }

  @Override
  public DoubleLongTapeIterator createTapeIterator() {
    return mSpillingSupportedSortableArray.createTapeIterator();
  }

  @Override
  public DoubleLongSkippingIterator createSkippingTapeIterator() {
    return mSpillingSupportedSortableArray.createSkippingTapeIterator();
  }

  @Override
  public void initSorter(SortOrder theDirection, DoubleLongSortOrder theSortOrder) {
    // Sorting setup lives entirely in the spilling array; this class keeps no sort state of its
    // own.
    mSpillingSupportedSortableArray.initSorter(theDirection,theSortOrder);
  }

  @Override
  public void initComparator2(LongComparator theComparator) {
    mSpillingSupportedSortableArray.initComparator2(theComparator);
  }

  @Override
  public void initComparator(LongComparator theLongComparator) {
    mSpillingSupportedSortableArray.initComparator(theLongComparator);
  }
}
