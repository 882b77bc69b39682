/*
 * Two-long search contract: both key values are passed in slot layout order, and the sort order
 * chooses which one ranks first.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.search.BinarySearcher;
import com.selrobex.memory.structure.sort.sorters.DoubleLongSorterInitiator;

public interface DoubleLongSortedArrayBinarySearcher extends BinarySearcher, DoubleLongSorterInitiator {

    long search(long theStartSlotNumber, long theLongValue, long theLongValue1, long theSlotCount, boolean theReturnIfOutOfRange);
}
