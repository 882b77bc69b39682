package com.selrobex.memory.structure.impl.array.sorted.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * It is used for iterating over sorted prepared elements.
 * In the first stage it contains a step for applying sorter, after this phase it contains usual behavior of any iterator.
 */
public final class AssemblingSortedArrayIterator<I extends MultiInputIterator, O extends OutputCollector, H extends Sorter<I, O>> implements CollectionIterator {

  private boolean isActive;
  private final H mHeapSorter;
  private final I mDualIterator;
  private final O mOutputCollector;
  private final FileReader mDiskReader;

  private final Supplier<MemoryBlockChain> mMemoryBlockChainSupplier;

  public AssemblingSortedArrayIterator(I theDualIterator, H theHeapSorter, O theOutputCollector, FileReader theDiskReader, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
    mHeapSorter = theHeapSorter;
    mDiskReader = theDiskReader;
    mDualIterator = theDualIterator;
    mOutputCollector = theOutputCollector;
    mMemoryBlockChainSupplier = theMemoryBlockChainObjectSupplier;
  }

  /**
   * Every call runs exactly one assemble round, so calling it twice without consuming the element
   * advances the sorter twice. The first call after construction or after reset() opens the disk
   * reader before the round.
   */
  @Override
  public boolean hasNext() {
    //open reader for temporal map.
    if (!isActive) {
      activate();
    }
    // execute one round of assembling.
    final boolean aFinished = mHeapSorter.assemble();
    // On the last round the iterator resets itself: the reader is closed and isActive is cleared.
    // A further hasNext() therefore reopens the reader and assembles again from the start.
    if (aFinished) {
      //close disk reader after the last round, reset all containers to default states.
      reset();
      return false;
    }
    return true;
  }

  @Override
  public void reset() {
    isActive = false;
    SpillingUtil.close(mDiskReader);
    mDualIterator.reset();
  }

  @Override
  public void dispose() {
    reset();
    mHeapSorter.dispose();
    SpillingUtil.close(mDiskReader);
    mDualIterator.dispose();
  }

  @Override
  public void close() throws IOException {
    reset();
  }

  /**
   * The reader is opened and isActive set before the sorter is reset onto the inputs. This keeps
   * later rounds from reopening the reader until reset() clears the flag.
   */
  private void activate() {
    //open first disk reader.
    SpillingUtil.openDiskReader(mDiskReader, mMemoryBlockChainSupplier.get());
    isActive = true;
    //set chunks to 1 key value, to be only left values before take.
    mHeapSorter.setChunkSize(1);
    mHeapSorter.resetTo(mDualIterator, mOutputCollector);
  }
}
