/*
 * Single-long search contract with shortcuts: the two-argument form starts at slot 0, and the
 * three-argument form passes true for theReturnIfOutOfRange.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.search.BinarySearcher;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public interface LongSortedArrayBinarySearcher extends BinarySearcher, LongSorterInitiator {
    long search(long theStartSlotNumber, long theValue, long theSlotCount, boolean theReturnIfOutOfRange);

    default long search(long theValue, long theSlotCount) {
        return search(0, theValue, theSlotCount);
    }

    default long search(long theStartSlotNumber, long theValue, long theSlotCount) {
        return search(theStartSlotNumber, theValue, theSlotCount, true);
    }
}
