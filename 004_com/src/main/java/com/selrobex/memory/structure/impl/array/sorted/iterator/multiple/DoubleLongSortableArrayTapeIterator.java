package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseDoubleLongTapeIterator;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.DoubleLongOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.iterator.AssemblingSortedArrayIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.DoubleLongHeapSorter;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = aInput.longValue();
 * final long aLongValue2 = aInput.longValue();
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor two long values and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read two elements directly by offset, without mTapeElementInput.position() call
 */
public final class DoubleLongSortableArrayTapeIterator extends BaseDoubleLongTapeIterator implements DoubleLongOutputCollector {

  private long mLongValue;
  private long mLongValue2;

  private final CollectionIterator mAssemblingIterator;

  /**
   * This object is the output collector, so each assemble round delivers its two longs through
   * collect().
   */
  public DoubleLongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, DoubleLongHeapSorter theAssembler, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier, FileReader theDiskReader) {
    mAssemblingIterator = new AssemblingSortedArrayIterator<>(theDualIterator, theAssembler, this, theDiskReader, theMemoryBlockChainObjectSupplier);
  }

  @Override
  protected long next0() {
    // Returns the first long from the last collect(). The value is stale until hasNext0() has run
    // a round.
    return mLongValue;
  }

  @Override
  protected void reset0() {
    mAssemblingIterator.reset();
  }

  @Override
  protected boolean hasNext0() {
    // One assemble round per call; a finishing round leaves the last collected values in place.
    return mAssemblingIterator.hasNext();
  }

  @Override
  protected void close0() throws IOException {
    // Closing delegates to close(), which only resets the assembling iterator; dispose0 releases
    // the sorter.
    mAssemblingIterator.close();
  }

  @Override
  public void dispose0() {
    mAssemblingIterator.dispose();
  }

  @Override
  protected long current2_0() {
    return mLongValue2;
  }

  @Override
  public void collect(final long theLongValue, final long theLongValue2) {
    mLongValue = theLongValue;
    mLongValue2 = theLongValue2;
  }
}
