/*
 * Combines generic skipping with generic sorter initialization into a single type and declares no
 * members of its own.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.memory.structure.SkippingIterator;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

public interface SorterSkippingIterator extends SkippingIterator, GenericSorterInitiator {
}
