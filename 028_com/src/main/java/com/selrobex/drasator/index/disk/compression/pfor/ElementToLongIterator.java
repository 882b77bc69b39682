package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.collect.PeekingLongIterator;

/**
 * Counterpart of LongToElementIterator.
 * Converts an iterator of index entries into an iterator of longs
 *
 */
interface ElementToLongIterator extends PeekingLongIterator {

	/**
	 * Returns the number of Index elements processed. It differs from the number of
	 * longs returned because some compound index entries may generate a variable number
	 * of longs
	 */
	int getProcessedElementCount();

	void printDebugInfo();
}
