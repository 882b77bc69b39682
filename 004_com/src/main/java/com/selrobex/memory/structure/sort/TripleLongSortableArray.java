/*
 * A sortable array of three-long records that also extends TripleLongSorterInitiator. append adds
 * one record as three longs and may throw IOException. Iteration uses triple-long tape and
 * skipping iterators.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.sort.sorters.TripleLongSorterInitiator;

import java.io.IOException;

public interface TripleLongSortableArray extends MultiLongSortableArray<TripleLongTapeIterator, TripleLongSkippingIterator>, TripleLongSorterInitiator {
    void append(final long theFirstValue0,
                final long theSecondValue0,
                final long theThirdValue0)
        throws IOException;
}
