package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.sorters.LongComparatorInitiator;

/**
 * <p>
 * Conventional memory tape built on top of Slot based data layout, designed especially for long keys.
 * Long keys keep with it the index position from which they were extracted.
 * </p>
 *
 */
public interface LongOptimizedSortableTape extends ConventionalMemorySortableTape<LongComparator>, LongComparatorInitiator {

}
