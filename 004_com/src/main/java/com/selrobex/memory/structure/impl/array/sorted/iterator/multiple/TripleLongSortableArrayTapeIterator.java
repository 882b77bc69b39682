package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseTripleLongTapeIterator;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.TripleLongOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.iterator.AssemblingSortedArrayIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.TripleLongHeapSorter;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = aInput.longValue();
 * final long aLongValue2 = aInput.longValue();
 * final long aLongValue3 = aInput.longValue();
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor three long values and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read three elements directly by offset, without mTapeElementInput.position() call
 */
public final class TripleLongSortableArrayTapeIterator extends BaseTripleLongTapeIterator implements TripleLongOutputCollector {

  private long mLongValue;
  private long mLongValue2;
  private long mLongValue3;

  private final CollectionIterator mAssemblingIterator;

  /**
   * This object is the output collector, so each assemble round delivers three longs through
   * collect().
   */
  public TripleLongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, TripleLongHeapSorter theAssembler, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier, FileReader theDiskReader) {
    mAssemblingIterator = new AssemblingSortedArrayIterator<>(theDualIterator, theAssembler, this, theDiskReader, theMemoryBlockChainObjectSupplier);
  }

  @Override
  protected long current3_0() {
    // The getters return the fields from the last collect(). They hold stale values until
    // hasNext0() has run a round.
    return mLongValue3;
  }

  @Override
  protected long current2_0() {
    return mLongValue2;
  }

  @Override
  protected long next0() {
    return mLongValue;
  }

  @Override
  protected void reset0() {
    mAssemblingIterator.reset();
  }

  @Override
  protected boolean hasNext0() {
    // Each call runs exactly one assemble round, which overwrites all three fields.
    return mAssemblingIterator.hasNext();
  }

  @Override
  protected void close0() throws IOException {
    // close() on the assembling iterator only resets it; the sorter is released in dispose0.
    mAssemblingIterator.close();
  }

  @Override
  public void dispose0() {
    mAssemblingIterator.dispose();
  }

  @Override
  public void collect(final long theLongValue, final long theLongValue2, final long theLongValue3) {
    mLongValue = theLongValue;
    mLongValue2 = theLongValue2;
    mLongValue3 = theLongValue3;
  }
}
