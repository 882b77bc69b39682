/*
 * A block area whose memory blocks serve as hash partitions, paired with a second area for
 * overflow blocks. The partition methods rename the base block calls. Every per-id operation
 * (goto, create, reset, dispose, disposeMemory) runs on the base area first and then on the
 * overflow area, which keeps both on the same set.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.structure.impl.tape.BaseBlockArea;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;

public final class PartitionsArea extends BaseBlockArea {

  private final MemoryBlockAddressArea mOverFlowBlockArea;

  public PartitionsArea(MemoryBlockChainFactory theMemoryBlockChainFactory, MemoryBlockAddressArea theOverFlowBlockArea) {
    super(theMemoryBlockChainFactory);
    mOverFlowBlockArea = theOverFlowBlockArea;
  }

  public int getPartitionsCount() {
    return getMemoryBlocksCount();
  }

  public MemoryBlock getPartition(int thePartitionId) {
    return getMemoryBlock(thePartitionId);
  }

  public void createPartitions(int theAcquiredPartitionCount) {
    createMemoryBlocks(theAcquiredPartitionCount);
  }

  public MemoryBlockAddressArea getOverFlowPartitionsArea() {
    return mOverFlowBlockArea;
  }

  @Override
  public void gotoArea(int theId) {
    super.gotoArea(theId);
    mOverFlowBlockArea.gotoArea(theId);
  }

  @Override
  public void disposeMemory(int theId) {
    super.disposeMemory(theId);
    mOverFlowBlockArea.disposeMemory(theId);
  }

  @Override
  public int createArea() {
    // The id returned is the one from the base area; the overflow area's own return value is not
    // used.
    final int aId = super.createArea();
    mOverFlowBlockArea.createArea();
    return aId;
  }

  @Override
  public void reset() {
    super.reset();
    mOverFlowBlockArea.reset();
  }

  @Override
  public void dispose(int theId) {
    super.dispose(theId);
    mOverFlowBlockArea.dispose(theId);
  }
}
