/*
 * Merges single-long records through the inherited heap, comparing them with the LongComparator
 * held in the base field mComparator and collecting each emitted value.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public final class LongHeapSorter extends MultipleLongHeapSorter<LongMultiInputIterator, LongOutputCollector, LongComparator> implements LongSorterInitiator {
  public LongHeapSorter() {
    // Natural long order applies until initComparator runs. That method stores the comparator as
    // given, while the multi-key sorters pass theirs through Utilities.getComparator.
    mComparator = Long::compare;
  }

  @Override
  protected boolean emitElement(final int theInputId) {
    mOutput.collect(mInput.longValue(theInputId));
    return true;
  }

  @Override
  protected int compare0(final int theLeftInputId, final int theRightInputId) {
    return mComparator.compare(mInput.longValue(theLeftInputId), mInput.longValue(theRightInputId));
  }

  @Override
  public void initComparator(final LongComparator theComparator) {
    mComparator = theComparator;
  }
}
