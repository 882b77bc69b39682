/*
 * Merges records of three longs at byte offsets 0, 8 and 16, ordered by the long at mOffset, then
 * the long at mOffset1, then the long at mOffset2 if that offset is not negative. Each key has its
 * own comparator, natural long order until replaced through initComparator, initComparator2 or
 * initComparator3. The offsets stay zero until initSorter copies them from the sort order, so it
 * must be called before merging. Emitted records carry all three longs in stored order.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.TripleLongOutputCollector;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.TripleLongSorterInitiator;
import com.selrobex.memory.util.Utilities;

public final class TripleLongHeapSorter extends MultipleLongHeapSorter<LongMultiInputIterator, TripleLongOutputCollector, TripleLongSortOrder> implements TripleLongSorterInitiator {
  private int mOffset;
  private int mOffset1;
  private int mOffset2;
  private LongComparator mLongComparator = Long::compare;
  private LongComparator mLongComparator2 = Long::compare;
  private LongComparator mLongComparator3 = Long::compare;

  public TripleLongHeapSorter() {
  }

  @Override
  protected boolean emitElement(final int theInputId) {
    mOutput.collect(mInput.longValue(theInputId, 0), mInput.longValue(theInputId, 8), mInput.longValue(theInputId, 16));
    return true;
  }

  @Override
  protected int compare0(final int theLeftInputId, final int theRightInputId) {
    int aComp = mLongComparator.compare(mInput.longValue(theLeftInputId, mOffset), mInput.longValue(theRightInputId, mOffset));
    // On a first-key tie the second key is always checked, and a negative mOffset2 stops the
    // comparison there. With offsets 8, 0 and -1, records (7,4,1) and (9,4,2) tie on 4, so 7
    // against 9 puts the left record first.
    if (aComp == 0) {
      aComp = mLongComparator2.compare(mInput.longValue(theLeftInputId, mOffset1), mInput.longValue(theRightInputId, mOffset1));
      if (aComp == 0 && mOffset2 >= 0) {
        aComp = mLongComparator3.compare(mInput.longValue(theLeftInputId, mOffset2), mInput.longValue(theRightInputId, mOffset2));
      }
    }
    return aComp;
  }

  @Override
  public void initSorter(final SortOrder theDirection, final TripleLongSortOrder theSortOrder) {
    super.initSorter(theDirection, theSortOrder);
    mOffset = theSortOrder.getOffset();
    mOffset1 = theSortOrder.getOffset1();
    mOffset2 = theSortOrder.getOffset2();
  }

  @Override
  public void initComparator3(final LongComparator theComparator) {
    // Comparator for the third key, which takes effect only when mOffset2 is not negative.
    mLongComparator3 = Utilities.getComparator(theComparator);
  }

  @Override
  public void initComparator2(final LongComparator theComparator) {
    mLongComparator2 = Utilities.getComparator(theComparator);
  }

  @Override
  public void initComparator(final LongComparator theComparator) {
    mLongComparator = Utilities.getComparator(theComparator);
  }
}
