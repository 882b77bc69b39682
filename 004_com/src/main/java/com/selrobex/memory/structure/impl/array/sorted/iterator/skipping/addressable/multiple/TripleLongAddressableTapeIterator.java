/*
 * Extends the double-long addressable iterator with the third value of a three-long tape record.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.structure.TripleLongTapeIterator;

public interface TripleLongAddressableTapeIterator extends DoubleLongAddressableTapeIterator, TripleLongTapeIterator {

}
