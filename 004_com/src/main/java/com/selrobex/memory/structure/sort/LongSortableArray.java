/*
 * A sortable array of single longs. append adds one value and may throw IOException, and iteration
 * uses long tape and skipping iterators.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

import java.io.IOException;

public interface LongSortableArray extends MultiLongSortableArray<LongTapeIterator, LongSkippingIterator>, LongSorterInitiator {
    void append(final long theValue)
        throws IOException;
}
