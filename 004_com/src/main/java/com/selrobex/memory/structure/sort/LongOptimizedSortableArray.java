/*
 * An array of longs with a settable comparable-long offset, which also extends
 * LongSorterInitiator. getSkippingTapeIterator must be implemented. createSkippingTapeIterator
 * throws UnsupportedOperationException unless an implementation overrides it.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public interface LongOptimizedSortableArray extends Array, LongSorterInitiator {
    default LongOptimizedSkippingIterator createSkippingTapeIterator() {
        throw new UnsupportedOperationException("unSupported");
    }

    void setComparableLongOffset(final long theComparableLongOffset);

    LongOptimizedSkippingIterator getSkippingTapeIterator();
}
