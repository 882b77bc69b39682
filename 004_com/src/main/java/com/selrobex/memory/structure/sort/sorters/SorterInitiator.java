package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.memory.structure.sort.SortOrder;

/**
 * Something that sorts and is told its direction and ordering before it does.
 *
 * @param <C> what gives the ordering: a comparator or a sort order naming the keys
 */
public interface SorterInitiator<C> {
    void initSorter(SortOrder theDirection, C theComparator);
}
