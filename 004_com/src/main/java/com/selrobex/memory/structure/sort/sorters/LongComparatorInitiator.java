package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.memory.structure.sort.LongComparator;

/**
 * A sorter of elements keyed by a long, whose comparator of keys can be replaced.
 */
public interface LongComparatorInitiator {
    /**
     * Order the keys with the given comparator; null stands for natural order.
     */
    void initComparator(LongComparator theComparator);
}
