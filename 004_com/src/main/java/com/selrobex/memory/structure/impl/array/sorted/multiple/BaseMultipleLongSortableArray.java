/*
 * Shared base for sortable arrays whose elements are one or more longs. Values go into a
 * multi-long memory block data area, and the current tape is spilled to disk through a
 * spilling-supported sortable array. The constructor wires three parts in a fixed order: the data
 * area, then the sortable memory tape built on it, then the spilling array built on that tape.
 * Array selection, spilling, disposal and element counting live here, so subclasses only add their
 * append path and delegation.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.spilling.SpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.BlockListener;
import com.selrobex.memory.structure.impl.tape.DataAreaSpillingSupportedTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.MultipleLongMemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemorySortableTape;
import com.selrobex.memory.structure.sort.MultiLongSortableArray;

abstract class BaseMultipleLongSortableArray<C extends SpillingSupportedSortableArray,
                                             M extends MemorySortableTape,
                                             I extends LongTapeIterator,
                                             SI extends LongTapeIterator,
                                             T extends Collection> extends DataAreaSpillingSupportedTape<T> implements MultiLongSortableArray<I,SI> {

  protected final M mMemorySortableTape;
  protected final C mSpillingSupportedSortableArray;
  /**
   * Built by a field initializer, so it exists after super(...) returns but before the constructor
   * body calls createMemorySortableTape, which lets subclasses hand it to the tape. The listener
   * reads mMemorySortableTape only when a block event fires, then clears that block's memory index
   * byte on the tape.
   */
  protected final MemoryBlocksDataArea mDataAreaAccessor = new MultipleLongMemoryBlocksDataArea(mMemoryContext, new BlockListener() {
    @Override
    public void call(MemoryBlock theMemoryBlock) {
      mMemorySortableTape.unsetMemoryIndexByte(theMemoryBlock);
    }
  },mMemoryBlockChainFactory);

  protected BaseMultipleLongSortableArray(int theSpillingBufferSize,
                                   MemoryContext theMemoryContext,
                                   MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                   CollectionFactory<T> theCollectionFactory, OperationTracker theOperationTracker) {
    super(theSpillingBufferSize,theMemoryContext,theMemoryTypeUsageStrategy,theCollectionFactory,theOperationTracker);
    // The tape must exist before the spilling array, which is built around it. These overridden
    // factories run inside the base constructor, before any subclass constructor body.
    mMemorySortableTape = createMemorySortableTape();
    mSpillingSupportedSortableArray = createSpillingSupportedSortableArray(mMemorySortableTape,theOperationTracker);
  }

  /**
   * Moves both the sortable tape and the inherited tape position to the same id, so the two stay
   * in step.
   */
  public void gotoArray(int theId) {
    mMemorySortableTape.gotoTape(theId);
    gotoTape(theId);
  }

  public int createArray() {
    int aId = super.createTape();
    mMemorySortableTape.gotoTape(aId);
    return aId;
  }

  @Override
  protected void spillTapeToTheDisk() {
    mSpillingSupportedSortableArray.spillToTheDisk();
  }

  public void dispose(int theId) {
    super.dispose(theId);
    mSpillingSupportedSortableArray.dispose();
  }

  @Override
  protected MemoryBlocksDataArea getDataArea() {
    return mDataAreaAccessor;
  }

  protected abstract M createMemorySortableTape();

  protected abstract C createSpillingSupportedSortableArray(M theMemorySortableTape, OperationTracker theOperationTracker);

  protected void appendLong(long theValue) {
    mDataAreaAccessor.appendLong(theValue);
  }

  /**
   * Called once per stored element, not once per long, so a pair or quad counts as one. The
   * subclasses' direct-spill paths raise only the total count.
   */
  protected void onSuccess() {
    MemoryBlockChain aMemoryBlockChain = mMemorySortableTape.getTapeArea().get();
    aMemoryBlockChain.incrementTotalElementsCount();
    aMemoryBlockChain.incrementMemoryElementsCount();
  }
}
