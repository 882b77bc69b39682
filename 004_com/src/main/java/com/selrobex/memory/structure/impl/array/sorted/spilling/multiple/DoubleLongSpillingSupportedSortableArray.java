/*
 * Declares a sortable array variant whose records are two longs; each record is spilled with one
 * call.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.multiple;

import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.SpillingSupportedSortableArray;
import com.selrobex.memory.structure.sort.sorters.DoubleLongSorterInitiator;

public interface DoubleLongSpillingSupportedSortableArray extends SpillingSupportedSortableArray, DoubleLongSorterInitiator {

    /**
     * Tape iterators read the records back, and the skipping variant is a separate iterator type;
     * each comes in a get form and a create form.
     */
    DoubleLongTapeIterator getTapeIterator();

    DoubleLongSkippingIterator getSkippingTapeIterator();

    void spillLongs(long theFirstLong, long theSecondLong);

    DoubleLongTapeIterator createTapeIterator();

    DoubleLongSkippingIterator createSkippingTapeIterator();
}
