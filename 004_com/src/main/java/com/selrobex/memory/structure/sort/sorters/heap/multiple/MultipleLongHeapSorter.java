/*
 * Base for the long-record heap sorters. It keeps the sort direction in the inherited mDirection
 * and an ordering object in mComparator, which is either a plain comparator or a sort order with
 * key offsets depending on the subclass. Subclasses shown here that override initSorter call this
 * version first.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.BaseHeapSorter;

public abstract class MultipleLongHeapSorter<I extends MultiInputIterator, O extends OutputCollector, SORT_ORDER> extends BaseHeapSorter<I, O> {
  protected SORT_ORDER mComparator;

  public void initSorter(final SortOrder theDirection, final SORT_ORDER theSortOrder) {
    mDirection = theDirection;
    mComparator = theSortOrder;
  }
}
