package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseQuadLongTapeIterator;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.QuadLongOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.iterator.AssemblingSortedArrayIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.QuadLongHeapSorter;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Optimized version of the regular iterator:
 * <pre>
 * final long aLongValue = Utilities.rethrow(aLongContext::longValue);
 * final long aLongValue2 = Utilities.rethrow(aLongContext::longValue1);
 * final long aLongValue3 = Utilities.rethrow(aLongContext::longValue2);
 * final long aLongValue4 = Utilities.rethrow(aLongContext::longValue3);
 * </pre>
 * <p>
 * Instead of this method writing in the collect constructor four long values and determining the position during extraction => on the advanced level
 * provided by LongMultiInputIterator it is possible to read four elements directly by offset, without mTapeElementInput.position() call
 */
public final class QuadLongSortableArrayTapeIterator extends BaseQuadLongTapeIterator implements QuadLongOutputCollector {

  private long mLongValue;
  private long mLongValue2;
  private long mLongValue3;
  private long mLongValue4;

  private final CollectionIterator mAssemblingIterator;


  /**
   * This object is the output collector, so each assemble round delivers four longs through
   * collect().
   */
  public QuadLongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, QuadLongHeapSorter theAssembler, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier, FileReader theDiskReader) {
    mAssemblingIterator = new AssemblingSortedArrayIterator<>(theDualIterator, theAssembler, this, theDiskReader, theMemoryBlockChainObjectSupplier);
  }

  @Override
  protected long current4_0() {
    // The getters return the fields stored by the last collect(). They are meaningful only after
    // hasNext0() ran a round that produced an element.
    return mLongValue4;
  }

  @Override
  protected long current3_0() {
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
    // Each call runs one assemble round, which overwrites all four fields through collect().
    return mAssemblingIterator.hasNext();
  }

  @Override
  protected void close0() throws IOException {
    // close() on the assembling iterator only resets it and closes the reader; the sorter is
    // released only in dispose0.
    mAssemblingIterator.close();
  }

  @Override
  public void dispose0() {
    mAssemblingIterator.dispose();
  }

  @Override
  public void collect(final long theLongValue, final long theLongValue2, final long theLongValue3, final long theLongValue4) {
    mLongValue = theLongValue;
    mLongValue2 = theLongValue2;
    mLongValue3 = theLongValue3;
    mLongValue4 = theLongValue4;
  }
}
