/*
 * A sortable array of four-long records that also extends QuadLongSorterInitiator. append adds one
 * record as four longs and may throw IOException. Iteration uses quad-long tape and skipping
 * iterators.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.QuadLongSkippingIterator;
import com.selrobex.memory.structure.QuadLongTapeIterator;
import com.selrobex.memory.structure.sort.sorters.QuadLongSorterInitiator;

import java.io.IOException;

public interface QuadLongSortableArray extends MultiLongSortableArray<QuadLongTapeIterator, QuadLongSkippingIterator>, QuadLongSorterInitiator {
    void append(final long theFirstValue0,
                final long theSecondValue0,
                final long theThirdValue0,
                final long theFourthValue0)
        throws IOException;
}
