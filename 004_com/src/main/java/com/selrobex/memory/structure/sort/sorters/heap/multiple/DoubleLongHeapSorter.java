/*
 * Merges records made of two longs at byte offsets 0 and 8, ordered by the long at mOffset. When
 * mOffset1 is not negative, the long at mOffset1 breaks ties, and each key has its own comparator.
 * The offsets come from the sort order in initSorter. Emitted records always carry both longs in
 * stored order, whatever the key offsets are.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.DoubleLongOutputCollector;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.DoubleLongSorterInitiator;
import com.selrobex.memory.util.Utilities;

public final class DoubleLongHeapSorter extends MultipleLongHeapSorter<LongMultiInputIterator, DoubleLongOutputCollector, DoubleLongSortOrder> implements DoubleLongSorterInitiator {
  private int mOffset;
  private int mOffset1;
  private LongComparator mLongComparator = Long::compare;
  private LongComparator mLongComparator2 = Long::compare;

  public DoubleLongHeapSorter() {
  }

  @Override
  protected boolean emitElement(final int theInputId) {
    mOutput.collect(mInput.longValue(theInputId, 0), mInput.longValue(theInputId, 8));
    return true;
  }

  @Override
  protected int compare0(final int theLeftInputId, final int theRightInputId) {
    int aComp = mLongComparator.compare(mInput.longValue(theLeftInputId, mOffset), mInput.longValue(theRightInputId, mOffset));
    // A negative mOffset1 turns off the second key. With offsets 0 and 8, records (5,1) and (5,2)
    // tie on 5, so the second comparator decides by comparing 1 with 2.
    if (aComp == 0 && mOffset1 >= 0) {
      aComp = mLongComparator2.compare(mInput.longValue(theLeftInputId, mOffset1), mInput.longValue(theRightInputId, mOffset1));
    }
    return aComp;
  }

  @Override
  public void initSorter(final SortOrder theDirection, final DoubleLongSortOrder theSortOrder) {
    super.initSorter(theDirection, theSortOrder);
    mOffset = theSortOrder.getOffset();
    mOffset1 = theSortOrder.getOffset1();
  }

  @Override
  public void initComparator2(final LongComparator theComparator) {
    // Replaces the tie-breaking comparator, which is used only while mOffset1 is not negative.
    mLongComparator2 = Utilities.getComparator(theComparator);
  }

  @Override
  public void initComparator(final LongComparator theComparator) {
    mLongComparator = Utilities.getComparator(theComparator);
  }
}
