/*
 * Three-long search contract. The default overload takes the slot count third, ahead of the second
 * and third key values, and forwards with theReturnIfOutOfRange set to true.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.search.BinarySearcher;
import com.selrobex.memory.structure.sort.sorters.TripleLongSorterInitiator;

public interface TripleLongSortedArrayBinarySearcher extends BinarySearcher, TripleLongSorterInitiator {

    long search(long theStartSlotNumber, long theLongValue, long theLongValue1, long theLongValue2, long theSlotCount, boolean theReturnIfOutOfRange);

    /**
     * Example: search(0, a, 10, b, c) becomes search(0, a, b, c, 10, true).
     */
    default long search(long theStartSlotNumber, long theLongValue, long theSlotCount, long theLongValue2, long theLongValue3) {
        return search(theStartSlotNumber, theLongValue, theLongValue2, theLongValue3, theSlotCount, true);
    }
}
