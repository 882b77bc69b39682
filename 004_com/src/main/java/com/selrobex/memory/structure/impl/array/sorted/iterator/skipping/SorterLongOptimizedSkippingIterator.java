/*
 * Combines long-optimized skipping with long sorter initialization into a single type and declares
 * no members of its own.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public interface SorterLongOptimizedSkippingIterator extends LongOptimizedSkippingIterator, LongSorterInitiator {
}
