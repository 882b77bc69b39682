/*
 * Adapts the shared assembling iterator to the conventional tape-iterator base. This object is
 * passed in as the output collector. Each hasNext0 call drives one sorter round, which hands its
 * element to collect, and next0 then returns that element. next0 therefore gives the last
 * collected value and is only meaningful after hasNext0 returned true.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * It is used for iterating over sorted prepared elements.
 * The sorter collects each assembled element into this iterator, which then exposes it as the current element.
 */
public final class DefaultConventionalSortableArrayIterator<I extends ConventionalMultiInputIterator<TapeElementInput, TapeElementInputFactory<TapeElementInput>>, H extends Sorter<I, ConventionalOutputCollector<TapeElementInput>>> extends BaseConventionalTapeIterator implements ConventionalOutputCollector<TapeElementInput> {

  private final CollectionIterator mAssemblingIterator;

  public DefaultConventionalSortableArrayIterator(H theHeapSorter, I theDualIterator, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier, FileReader theDiskReader) {
    // Passing this as the collector ties the sorter's output to the element field that next0
    // reads.
    mAssemblingIterator = new AssemblingSortedArrayIterator<>(theDualIterator, theHeapSorter, this, theDiskReader, theMemoryBlockChainObjectSupplier);
  }

  @Override
  public boolean hasNext0() {
    return mAssemblingIterator.hasNext();
  }

  @Override
  public TapeElementInput next0() {
    return mTapeElementInput;
  }

  @Override
  public void collect(final TapeElementInput theTapeElementInput) {
    // Stores into the inherited mTapeElementInput, overwriting the previous element, which is not
    // kept.
    mTapeElementInput = theTapeElementInput;
  }

  @Override
  public void reset0() {
    mAssemblingIterator.reset();
  }

  @Override
  public void dispose0() {
    mAssemblingIterator.dispose();
  }

  @Override
  public void close0() throws IOException {
    // Closing only resets the assembling iterator, so the disk reader is closed but the sorter and
    // inputs are not disposed.
    reset0();
  }
}
