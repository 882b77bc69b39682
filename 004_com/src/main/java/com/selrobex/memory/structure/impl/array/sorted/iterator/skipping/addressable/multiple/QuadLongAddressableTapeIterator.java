/*
 * Extends the triple-long addressable iterator with the fourth value of a four-long tape record.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.structure.QuadLongTapeIterator;

public interface QuadLongAddressableTapeIterator extends TripleLongAddressableTapeIterator, QuadLongTapeIterator {

}
