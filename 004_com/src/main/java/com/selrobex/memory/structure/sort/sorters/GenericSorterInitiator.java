package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.memory.structure.Comparator;

/**
 * A sorter of elements ordered by a {@link Comparator} of whole elements.
 */
public interface GenericSorterInitiator extends SorterInitiator<Comparator> {
}
