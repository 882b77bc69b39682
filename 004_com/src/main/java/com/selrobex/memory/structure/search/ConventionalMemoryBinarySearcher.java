/*
 * Searches a sorted array held in memory. Each 8-byte index slot stores two ints, a block index
 * and an offset, and getDataInput reads them to build an input at that spot in the memory block
 * chain from the supplier. Search calls go to the inherited search0 variants, whose compare and
 * compareObject probes call getDataInput for every slot they test.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public final class ConventionalMemoryBinarySearcher extends ConventionalBinarySearcher implements SortedArrayBinarySearcher {
  private final TapeElementInputFactory mTapeElementInputFactory;
  /**
   * The supplier is queried on every probe, so the chain it returns is fetched anew each time
   * rather than kept here.
   */
  private final Supplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;

  public ConventionalMemoryBinarySearcher(MemoryContext theMemoryContext, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
    super(theMemoryContext);
    mMemoryBlockChainObjectSupplier = theMemoryBlockChainObjectSupplier;
    mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
  }

  @Override
  public long search(final long theStartSlotNumber,
                     ByteReader theByteReader,
                     long theSlotCount,
                     boolean theReturnIfOutOfRange) {
    return super.search0(theStartSlotNumber, theByteReader, theSlotCount, theReturnIfOutOfRange);
  }

  @Override
  public <T> long search(long theStartSlotNumber, T theElement, java.util.Comparator<T> theComparator, ObjectReader theObjectReader, long theSlotCount, boolean theReturnIfOutOfRange) {
    return search0(theStartSlotNumber, theElement, theComparator, theObjectReader, theSlotCount, theReturnIfOutOfRange);
  }

  @Override
  protected TapeElementInput getDataInput(long theIndexPosition) {
    try {
      // each index slot holds the block index followed by the offset of the element
      mIndex.getSource().setPosition(theIndexPosition);
      // Each read advances the index source's position, so swapping these two reads would swap
      // block index and offset.
      int aIndex = mIndex.getSource().readInt();
      int aOffset = mIndex.getSource().readInt();
      return mTapeElementInputFactory.createMemoryInput(mMemoryBlockChainObjectSupplier.get(),
                                                    aOffset, aIndex);
    } catch (IOException theE) {
      // The checked IOException is rethrown unchecked because the compare callbacks that reach
      // this method declare no exceptions.
      throw Utilities.rethrow(theE);
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    // This factory is separate from the private one in ConventionalBinarySearcher that
    // super.dispose releases, so each must be disposed.
    mTapeElementInputFactory.dispose();
  }
}
