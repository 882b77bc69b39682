/*
 * Search contract for long hash sets: binary search for a context's long value, plus access to
 * that value.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public interface LongHashSetBinarySearcher extends BinarySearcher, LongSorterInitiator {

    long search(LongHashTableContext theLongHashTableContext, long theSlotNumber);

    long getActualLongValue();
}
