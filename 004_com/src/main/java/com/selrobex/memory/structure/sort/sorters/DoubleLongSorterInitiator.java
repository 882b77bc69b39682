package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;

/**
 * A sorter of pairs of longs: the sort order names the key offsets, {@link #initComparator} orders the first
 * key and initComparatorN the N-th.
 */
public interface DoubleLongSorterInitiator extends SorterInitiator<DoubleLongSortOrder>, LongComparatorInitiator {

    void initComparator2(LongComparator theComparator);
}
