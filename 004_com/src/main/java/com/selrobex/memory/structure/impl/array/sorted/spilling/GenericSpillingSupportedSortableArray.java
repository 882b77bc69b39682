/*
 * Joins the conventional spilling array with GenericSorterInitiator and adds a get method and a
 * create method for skipping iterators.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling;

import com.selrobex.memory.structure.SkippingIterator;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

public interface GenericSpillingSupportedSortableArray extends ConventionalSpillingSupportedSortableArray, GenericSorterInitiator {

    SkippingIterator getSkippingTapeIterator();

    SkippingIterator createSkippingTapeIterator();
}
