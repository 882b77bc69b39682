package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;

/**
 * A sorter of quadruples of longs: the sort order names the key offsets, {@link #initComparator} orders the first
 * key and initComparatorN the N-th.
 */
public interface QuadLongSorterInitiator extends SorterInitiator<QuadLongSortOrder>, LongComparatorInitiator {

    void initComparator2(LongComparator theComparator);

    void initComparator3(LongComparator theComparator);

    void initComparator4(LongComparator theComparator);
}
