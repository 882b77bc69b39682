/*
 * Combines byte-address positioning with a tape iterator of single long values; the Double, Triple
 * and Quad variants build on it.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.iterator.AddressableTapeIterator;

public interface LongAddressableTapeIterator extends AddressableTapeIterator, LongTapeIterator {

}
