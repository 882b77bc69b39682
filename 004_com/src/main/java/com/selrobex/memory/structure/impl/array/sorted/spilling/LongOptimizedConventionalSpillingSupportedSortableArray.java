/*
 * Conventional spilling array that takes long-based sorter setup from LongSorterInitiator. It
 * returns skipping iterators of the sorter-long-optimized type and accepts a comparable long
 * offset through a setter.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling;

import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.SorterLongOptimizedSkippingIterator;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public interface LongOptimizedConventionalSpillingSupportedSortableArray extends ConventionalSpillingSupportedSortableArray, LongSorterInitiator {

    SorterLongOptimizedSkippingIterator getSkippingTapeIterator();

    SorterLongOptimizedSkippingIterator createSkippingTapeIterator();

    void setComparableLongOffset(long theComparableLongOffset);
}
