package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;

/**
 * A sorter of single long values: {@link #initSorter} sets the direction and the comparator,
 * {@link #initComparator} replaces the comparator only.
 */
public interface LongSorterInitiator extends SorterInitiator<LongComparator>, LongComparatorInitiator {
    /**
     * Sort in the given direction in the natural order of longs.
     */
    default void initSorter(final SortOrder theDirection) {
        initSorter(theDirection, LongComparator.DEFAULT);
    }
}
