package com.selrobex.memory.structure.sort.sorters;

/**
 * A sorter of single long values; {@link #initComparator} orders them.
 */
public interface LongSorterInitiator extends LongComparatorInitiator {
}
