/*
 * Merges long-valued inputs through the inherited heap in uniqueness mode, ordering them by the
 * default long comparator. Each input's long is emitted once, and every input counts as exactly
 * one record.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;

public final class LongHashSetHeapSorter extends BaseHashTableHeapSorter<LongOptimizedMultiInputIterator, LongOutputCollector> {
  public LongHashSetHeapSorter(final MemoryContext theMemoryContext) {
    super(theMemoryContext, true);
  }

  @Override
  protected int compare0(final int theLeftInputId, final int theRightInputId) {
    return LongComparator.DEFAULT.compare(mInput.longValue(theLeftInputId), mInput.longValue(theRightInputId));
  }

  @Override
  protected void emitSingle(final int theInputId, final long theRecordsCount) {
    // The record count is ignored; only the input's long value is collected.
    mOutput.collect(mInput.longValue(theInputId));
  }

  @Override
  protected long getInputRecordsCount(final int theInputId) {
    return 1;
  }
}
