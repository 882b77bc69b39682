/*
 * Declares a sortable array variant whose records are three longs; each record is spilled with one
 * call carrying all three values.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.multiple;

import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.SpillingSupportedSortableArray;
import com.selrobex.memory.structure.sort.sorters.TripleLongSorterInitiator;

public interface TripleLongSpillingSupportedSortableArray extends SpillingSupportedSortableArray, TripleLongSorterInitiator {

    /**
     * Plain and skipping three-long tape iterators read the records back, each available from a
     * get method and a create method.
     */
    TripleLongTapeIterator getTapeIterator();

    TripleLongSkippingIterator getSkippingTapeIterator();

    void spillLongs(long theFirstLong, long theSecondLong, long theThirdLong);

    TripleLongTapeIterator createTapeIterator();

    TripleLongSkippingIterator createSkippingTapeIterator();
}
