/*
 * Merges records of four longs at byte offsets 0, 8, 16 and 24, ordered by up to four keys read at
 * offsets taken from the sort order. Each key has its own comparator, which is natural long order
 * until replaced. The first three keys are always compared, and the fourth is used only when its
 * offset is not negative. initSorter must run before merging, because every offset starts at 0 and
 * the first long would otherwise be compared again and again. Emitted records carry all four longs
 * in stored order.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.QuadLongOutputCollector;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.QuadLongSorterInitiator;
import com.selrobex.memory.util.Utilities;

public class QuadLongHeapSorter extends MultipleLongHeapSorter<LongMultiInputIterator, QuadLongOutputCollector, QuadLongSortOrder> implements QuadLongSorterInitiator {
  private int mOffset;
  private int mOffset1;
  private int mOffset2;
  private int mOffset3;
  private LongComparator mLongComparator = Long::compare;
  private LongComparator mLongComparator2 = Long::compare;
  private LongComparator mLongComparator3 = Long::compare;
  private LongComparator mLongComparator4 = Long::compare;

  @Override
  protected boolean emitElement(final int theInputId) {
    mOutput.collect(mInput.longValue(theInputId, 0), mInput.longValue(theInputId, 8), mInput.longValue(theInputId, 16), mInput.longValue(theInputId, 24));
    return true;
  }

  @Override
  protected int compare0(final int theLeftInputId, final int theRightInputId) {
    int aComp = mLongComparator.compare(mInput.longValue(theLeftInputId, mOffset), mInput.longValue(theRightInputId, mOffset));
    // Each later key is read only on a tie. For key offsets 0, 8, 16 and -1, records (1,2,3,4) and
    // (1,2,5,0) tie on the first two keys and are ordered by 3 against 5. The fourth long is never
    // compared.
    if (aComp == 0) {
      aComp = mLongComparator2.compare(mInput.longValue(theLeftInputId, mOffset1), mInput.longValue(theRightInputId, mOffset1));
      if (aComp == 0) {
        aComp = mLongComparator3.compare(mInput.longValue(theLeftInputId, mOffset2), mInput.longValue(theRightInputId, mOffset2));
        if (aComp == 0 && mOffset3 >= 0) {
          aComp = mLongComparator4.compare(mInput.longValue(theLeftInputId, mOffset3), mInput.longValue(theRightInputId, mOffset3));
        }
      }
    }
    return aComp;
  }

  @Override
  public void initSorter(final SortOrder theDirection, final QuadLongSortOrder theSortOrder) {
    super.initSorter(theDirection, theSortOrder);
    mOffset = theSortOrder.getOffset();
    mOffset1 = theSortOrder.getOffset1();
    mOffset2 = theSortOrder.getOffset2();
    mOffset3 = theSortOrder.getOffset3();

  }

  @Override
  public void initComparator4(final LongComparator theComparator) {
    // Comparator for the fourth key, which takes effect only when mOffset3 is not negative.
    mLongComparator4 = Utilities.getComparator(theComparator);
  }

  @Override
  public void initComparator3(final LongComparator theComparator) {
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
