/*
 * Public searcher over a sorted array whose element data is resolved from disk or memory through
 * the inherited resource provider. Both search methods pass straight to the search0 variants, so
 * callers must first call init with an index and initSorter with the order and comparator.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.function.Supplier;

/**
 * <p>
 * Sorted array searcher that retrieves the data of a slot from disk or memory storage.
 */
public final class ConventionalDiskBinarySearcher extends BaseConventionalDiskBinarySearcher
                                                  implements SortedArrayBinarySearcher {

  public ConventionalDiskBinarySearcher(MemoryContext theMemoryContext, FileReader theDefaultFileReader, Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder, MemoryBlockChainFactory theMemoryBlockChainFactory) {
    super(theMemoryContext, theDefaultFileReader, theDataMemoryBlockChainHolder, theMemoryBlockChainFactory);
  }

  @Override
  public long search(final long theStartSlotNumber,
                     final ByteReader theByteReader,
                     final long theSlotCount,
                     final boolean theReturnIfOutOfRange) {
    // The four-argument search0 passes false for the only-match flag, so a non-equal neighbouring
    // slot can still be returned.
    return super.search0(theStartSlotNumber, theByteReader, theSlotCount, theReturnIfOutOfRange);
  }

  @Override
  public <T> long search(long theStartSlotNumber, final T theElement, java.util.Comparator<T> theComparator, ObjectReader theObjectReader, long theSlotCount, boolean theReturnIfOutOfRange) {
    // The comparator given here decides each comparison, but the left or right direction still
    // comes from the order set by initSorter.
    return search0(theStartSlotNumber, theElement, theComparator, theObjectReader, theSlotCount, theReturnIfOutOfRange);
  }
}
