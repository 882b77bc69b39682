package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseLongTapeIterator;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.iterator.AssemblingSortedArrayIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.LongHeapSorter;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = aInput.longValue();
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor a long value and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read the element directly, without mTapeElementInput.position() call
 */
public final class LongSortableArrayTapeIterator extends BaseLongTapeIterator implements LongOutputCollector {

  private long mLongValue;

  private final CollectionIterator mAssemblingIterator;

  public LongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, LongHeapSorter theAssembler, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier, FileReader theDiskReader) {
    // This object is the output collector, so each assemble round calls collect() with one long.
    mAssemblingIterator = new AssemblingSortedArrayIterator<>(theDualIterator, theAssembler, this, theDiskReader, theMemoryBlockChainObjectSupplier);
  }

  @Override
  protected long next0() {
    // Returns the long from the last collect(). The value is stale until hasNext0() has run an
    // assembling round.
    return mLongValue;
  }

  @Override
  protected void reset0() {
    mAssemblingIterator.reset();
  }

  @Override
  protected boolean hasNext0() {
    // Exactly one assemble round per call, which refreshes mLongValue through collect().
    return mAssemblingIterator.hasNext();
  }

  @Override
  protected void close0() throws IOException {
    // close() on the assembling iterator only resets it; the sorter is released only in dispose0.
    mAssemblingIterator.close();
  }

  @Override
  public void dispose0() {
    mAssemblingIterator.dispose();
  }

  @Override
  public void collect(final long theLongValue) {
    mLongValue = theLongValue;
  }
}
