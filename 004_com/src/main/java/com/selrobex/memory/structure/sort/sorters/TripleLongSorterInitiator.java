package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;

/**
 * A sorter of triples of longs: the sort order names the key offsets, {@link #initComparator} orders the first
 * key and initComparatorN the N-th.
 */
public interface TripleLongSorterInitiator extends SorterInitiator<TripleLongSortOrder>, LongComparatorInitiator {

    void initComparator2(LongComparator theComparator);

    void initComparator3(LongComparator theComparator);
}
