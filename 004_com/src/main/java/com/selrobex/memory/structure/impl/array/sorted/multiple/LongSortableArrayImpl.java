/*
 * Single-long variant of the sortable, disk-spilling structure that holds several arrays: each
 * appended long is one element. It builds a long memory tape and a long spilling array for the
 * base class. Iteration, sorter setup and comparator setup are forwarded to the spilling array.
 * Appends try memory first, then spill the current tape and retry, then spill the value directly.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple.LongSpillingSupportedSortableArrayImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.LongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.LongSortableMemoryTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.IOException;

public final class LongSortableArrayImpl extends BaseMultipleLongSortableArray<LongSpillingSupportedSortableArray,LongSortableMemoryTape,LongTapeIterator,LongSkippingIterator,LongSortableArray> implements LongSortableArray {

  /**
   * Every constructor goes straight to the base constructor; the shorter ones pass a null
   * collection factory, the default tracker, or both.
   */
  public LongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,null,OperationTracker.DEFAULT);
  }

  public LongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<LongSortableArray> theCollectionFactory) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,theCollectionFactory,OperationTracker.DEFAULT);
  }

  public LongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,null,theOperationTracker);
  }

  public LongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<LongSortableArray> theCollectionFactory, OperationTracker theOperationTracker) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,theCollectionFactory,theOperationTracker);
  }

  @Override
  public void append(long theLongValue) throws IOException {
    try {
      mMemorySortableTape.checkIndex();
      appendLong(theLongValue);
      onSuccess();
    }catch(OutOfMemoryException theE){
      // The retry after this call does not repeat checkIndex.
      spillTapeToTheDisk();
      try {
        appendLong(theLongValue);
        onSuccess();
      }catch(OutOfMemoryException theEE){
        spillLong(theLongValue);
      }
    }
  }

  @Override
  protected LongSortableMemoryTape createMemorySortableTape() {
    // getDataArea returns the base mDataAreaAccessor, which is already initialised when the base
    // constructor calls this factory.
    return new LongSortableMemoryTape(getDataArea(),mMemoryContext,mMemoryTypeUsageStrategy,mMemoryBlockChainFactory);
  }

  @Override
  protected LongSpillingSupportedSortableArray createSpillingSupportedSortableArray(LongSortableMemoryTape theMemorySortableTape, OperationTracker theOperationTracker) {
    // Reuses the inherited disk reader, writer and spilling buffer size.
    return new LongSpillingSupportedSortableArrayImpl(theMemorySortableTape,mDiskDataBlocksReader,mDiskDataBlocksWriter,mSpillingBufferSize,theOperationTracker);
  }

  @Override
  protected LongSortableArray getCollection() {
    // The array itself is the collection type the superclass works with.
    return this;
  }

  @Override
  public LongTapeIterator getTapeIterator() {
    return mSpillingSupportedSortableArray.getTapeIterator();
  }

  @Override
  public LongSkippingIterator getSkippingTapeIterator() {
    return mSpillingSupportedSortableArray.getSkippingTapeIterator();
  }


  /**
   * Written through the spilling array rather than memory, so only the total element count goes
   * up.
   */
  private void spillLong(long theLongValue) {
    mSpillingSupportedSortableArray.spillLong(theLongValue);
    mMemorySortableTape.getTapeArea().get().incrementTotalElementsCount();
  }

  @Override
  public LongTapeIterator createTapeIterator() {
    // Both the get and create iterator methods delegate unchanged to the spilling array.
    return mSpillingSupportedSortableArray.createTapeIterator();
  }

  @Override
  public LongSkippingIterator createSkippingTapeIterator() {
    return mSpillingSupportedSortableArray.createSkippingTapeIterator();
  }

  @Override
  public void initSorter(SortOrder theDirection, LongComparator theComparator) {
    // Sorter state is held by the spilling array; this class only forwards the direction and the
    // comparator.
    mSpillingSupportedSortableArray.initSorter(theDirection, theComparator);
  }

  @Override
  public void initComparator(LongComparator theLongComparator) {
    mSpillingSupportedSortableArray.initComparator(theLongComparator);
  }
}
