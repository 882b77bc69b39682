/*
 * A sortable array of two-long records that also extends DoubleLongSorterInitiator. append adds
 * one record as two longs and may throw IOException. Iteration uses double-long tape and skipping
 * iterators.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.sort.sorters.DoubleLongSorterInitiator;

import java.io.IOException;

public interface DoubleLongSortableArray extends MultiLongSortableArray<DoubleLongTapeIterator, DoubleLongSkippingIterator>, DoubleLongSorterInitiator {
    void append(final long theFirstValue0,
                final long theSecondValue0)
        throws IOException;
}
