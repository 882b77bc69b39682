/*
 * Declares a sortable array variant whose records are four longs; a record is spilled with one
 * call carrying all four values.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.multiple;

import com.selrobex.memory.structure.QuadLongSkippingIterator;
import com.selrobex.memory.structure.QuadLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.SpillingSupportedSortableArray;
import com.selrobex.memory.structure.sort.sorters.QuadLongSorterInitiator;

public interface QuadLongSpillingSupportedSortableArray extends SpillingSupportedSortableArray, QuadLongSorterInitiator {

    /**
     * Both iterator kinds read four-long records, and each is reachable by a get method and a
     * create method.
     */
    QuadLongTapeIterator getTapeIterator();

    QuadLongSkippingIterator getSkippingTapeIterator();

    void spillLongs(long theFirstLong, long theSecondLong, long theThirdLong, long theFourthLong);

    QuadLongTapeIterator createTapeIterator();

    QuadLongSkippingIterator createSkippingTapeIterator();
}
