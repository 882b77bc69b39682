/*
 * Declares a sortable array variant whose records are single longs, spilled one value per call.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.multiple;

import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.SpillingSupportedSortableArray;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public interface LongSpillingSupportedSortableArray extends SpillingSupportedSortableArray, LongSorterInitiator {

    /**
     * Results come back through long tape iterators, either plain or skipping, which are obtained
     * by get or built by create.
     */
    LongTapeIterator getTapeIterator();

    LongSkippingIterator getSkippingTapeIterator();

    void spillLong(long theValue);

    LongTapeIterator createTapeIterator();

    LongSkippingIterator createSkippingTapeIterator();
}
