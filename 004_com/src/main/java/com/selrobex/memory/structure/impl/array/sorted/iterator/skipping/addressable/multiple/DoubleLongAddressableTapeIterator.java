/*
 * Adds the second-value accessor of a double-long tape to addressable single-long iteration.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.structure.DoubleLongTapeIterator;

public interface DoubleLongAddressableTapeIterator extends LongAddressableTapeIterator, DoubleLongTapeIterator {

}
