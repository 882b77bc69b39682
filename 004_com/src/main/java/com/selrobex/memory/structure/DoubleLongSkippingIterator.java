/*
 * Combines a double-long tape iterator with sorter initiation and a skipTo on a two-long key that
 * reports success as a boolean.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.sort.sorters.DoubleLongSorterInitiator;

public interface DoubleLongSkippingIterator extends DoubleLongTapeIterator, DoubleLongSorterInitiator {

  boolean skipTo(long theLongValue, long theLongValue2);
}
