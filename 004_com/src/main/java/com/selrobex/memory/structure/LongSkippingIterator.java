/*
 * Combines a single-long tape iterator with sorter initiation and a boolean skipTo by long value.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;

public interface LongSkippingIterator extends LongTapeIterator, LongSorterInitiator {

  boolean skipTo(long theLongValue);
}
