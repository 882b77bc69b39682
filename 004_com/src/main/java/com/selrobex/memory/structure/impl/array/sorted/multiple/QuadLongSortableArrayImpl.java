/*
 * Four-long variant of the sortable, disk-spilling structure that holds several arrays: each
 * append stores one element made of four longs. It supplies a quad-long memory tape and spilling
 * array to the base class. Iterators, the sorter and the four comparator setters are forwarded to
 * that spilling array. On OutOfMemoryException an append spills the current tape and retries, and
 * as a last step spills the four values directly.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.QuadLongSkippingIterator;
import com.selrobex.memory.structure.QuadLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple.QuadLongSpillingSupportedSortableArrayImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.QuadLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.QuadLongSortableMemoryTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.QuadLongSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.IOException;

public final class QuadLongSortableArrayImpl
  extends BaseMultipleLongSortableArray<QuadLongSpillingSupportedSortableArray,QuadLongSortableMemoryTape,QuadLongTapeIterator,QuadLongSkippingIterator,QuadLongSortableArray> implements QuadLongSortableArray {

  /**
   * Shorter constructors pass a null collection factory, the default operation tracker, or both to
   * the base constructor.
   */
  public QuadLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,null,OperationTracker.DEFAULT);
  }

  public QuadLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<QuadLongSortableArray> theCollectionFactory) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,theCollectionFactory,OperationTracker.DEFAULT);
  }

  public QuadLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,null,theOperationTracker);
  }

  public QuadLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<QuadLongSortableArray> theCollectionFactory, OperationTracker theOperationTracker) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,theCollectionFactory,theOperationTracker);
  }

  /**
   * Example: appending (1, 2, 3, 4) with memory full makes checkIndex or appendLongs throw
   * OutOfMemoryException. The tape is spilled, the four longs are written again, and onSuccess
   * then counts one element. If the retry also throws, spillQuadLong hands all four to the
   * spilling array and only the total count rises.
   */
  public void append(long theLongValue1, long theLongValue2, long theLongValue3, long theLongValue4) throws IOException {
    try {
      // Inside the try, so a failure here also takes the spill path; the retry below does not call
      // it again.
      mMemorySortableTape.checkIndex();
      appendLongs(theLongValue1, theLongValue2, theLongValue3, theLongValue4);
      onSuccess();
    }catch(OutOfMemoryException theE){
      spillTapeToTheDisk();
      try {
        appendLongs(theLongValue1, theLongValue2, theLongValue3, theLongValue4);
        onSuccess();
      }catch(OutOfMemoryException theEE){
        spillQuadLong(theLongValue1, theLongValue2, theLongValue3, theLongValue4);
      }
    }
  }

  @Override
  protected QuadLongSortableMemoryTape createMemorySortableTape() {
    // mDataAreaAccessor is set by the base field initializer before the base constructor calls
    // this method, so it is not null here.
    return new QuadLongSortableMemoryTape(mDataAreaAccessor,mMemoryContext,mMemoryTypeUsageStrategy,mMemoryBlockChainFactory);
  }

  @Override
  protected QuadLongSpillingSupportedSortableArray createSpillingSupportedSortableArray(QuadLongSortableMemoryTape theMemorySortableTape, OperationTracker theOperationTracker) {
    // Reuses the inherited disk reader, writer and spilling buffer size.
    return new QuadLongSpillingSupportedSortableArrayImpl(theMemorySortableTape,mDiskDataBlocksReader,mDiskDataBlocksWriter,mSpillingBufferSize,theOperationTracker);
  }

  @Override
  public QuadLongTapeIterator getTapeIterator() {
    return mSpillingSupportedSortableArray.getTapeIterator();
  }

  @Override
  public QuadLongSkippingIterator getSkippingTapeIterator() {
    return mSpillingSupportedSortableArray.getSkippingTapeIterator();
  }

  @Override
  protected QuadLongSortableArray getCollection() {
    // The array itself serves as the collection type the superclass uses.
    return this;
  }

  /**
   * The element bypasses memory, so the total count is raised once for all four longs.
   */
  private void spillQuadLong(long theLongValue1, long theLongValue2, long theLongValue3, long theLongValue4) {
    mSpillingSupportedSortableArray.spillLongs(theLongValue1, theLongValue2, theLongValue3, theLongValue4);
    mMemorySortableTape.getTapeArea().get().incrementTotalElementsCount();
  }

  private void appendLongs(long theLongValue1, long theLongValue2, long theLongValue3, long theLongValue4) {
    // Writes the four longs in argument order; append counts the element only after all four
    // writes return normally.
    appendLong(theLongValue1);
    appendLong(theLongValue2);
    appendLong(theLongValue3);
    appendLong(theLongValue4);
  }

  @Override
  public QuadLongTapeIterator createTapeIterator() {
    return mSpillingSupportedSortableArray.createTapeIterator();
  }

  @Override
  public QuadLongSkippingIterator createSkippingTapeIterator() {
    return mSpillingSupportedSortableArray.createSkippingTapeIterator();
  }

  @Override
  public void initSorter(SortOrder theDirection, QuadLongSortOrder theSortOrder) {
    // Sort direction and order are kept by the spilling array, not here.
    mSpillingSupportedSortableArray.initSorter(theDirection,theSortOrder);
  }

  @Override
  public void initComparator4(LongComparator theComparator) {
    // Each numbered comparator setter forwards unchanged to the setter of the same name on the
    // spilling array.
    mSpillingSupportedSortableArray.initComparator4(theComparator);
  }

  @Override
  public void initComparator3(LongComparator theComparator) {
    mSpillingSupportedSortableArray.initComparator3(theComparator);
  }

  @Override
  public void initComparator2(LongComparator theComparator) {
    mSpillingSupportedSortableArray.initComparator2(theComparator);
  }

  @Override
  public void initComparator(LongComparator theComparator) {
    mSpillingSupportedSortableArray.initComparator(theComparator);
  }



}
