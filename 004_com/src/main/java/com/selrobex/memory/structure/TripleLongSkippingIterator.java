/*
 * Combines a triple-long tape iterator with sorter initiation and a skipTo on a three-long key
 * that reports success as a boolean.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.sort.sorters.TripleLongSorterInitiator;

public interface TripleLongSkippingIterator extends TripleLongTapeIterator,
    TripleLongSorterInitiator {

  boolean skipTo(long theLongValue, long theLongValue2, long theLongValue3);
}
