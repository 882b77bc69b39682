/*
 * A generic sortable array. getSkippingTapeIterator must be implemented, while
 * createSkippingTapeIterator throws UnsupportedOperationException unless it is overridden.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.SkippingIterator;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

public interface SortableArray extends Array, GenericSorterInitiator {
    default SkippingIterator createSkippingTapeIterator() {
        throw new UnsupportedOperationException("unSupported");
    }

    SkippingIterator getSkippingTapeIterator();
}
