/*
 * Four-long search contract. The default overload takes the slot count third, between the first
 * and second key values, and forwards with theReturnIfOutOfRange set to true.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.search.BinarySearcher;
import com.selrobex.memory.structure.sort.sorters.QuadLongSorterInitiator;

public interface QuadLongSortedArrayBinarySearcher extends BinarySearcher, QuadLongSorterInitiator {
    long search(long theStartSlotNumber, long theLongValue, long theLongValue1, long theLongValue2, long theLongValue3, long theSlotCount, boolean theReturnIfOutOfRange);

    /**
     * Example: search(0, a, 10, b, c, d) becomes search(0, a, b, c, d, 10, true).
     */
    default long search(long theStartSlotNumber, long theLongValue, long theSlotCount, long theLongValue2, long theLongValue3, long theLongValue4) {
        return search(theStartSlotNumber, theLongValue, theLongValue2, theLongValue3, theLongValue4, theSlotCount, true);
    }
}
