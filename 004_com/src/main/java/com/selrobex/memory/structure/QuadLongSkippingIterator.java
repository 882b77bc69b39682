/*
 * Combines a quad-long tape iterator with sorter initiation and a skipTo on a four-long key that
 * reports success as a boolean.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.sort.sorters.QuadLongSorterInitiator;

public interface QuadLongSkippingIterator extends QuadLongTapeIterator,
    QuadLongSorterInitiator {

  boolean skipTo(long theLongValue, long theLongValue2, long theLongValue3, long theLongValue4);
}
