package com.selrobex.memory.structure.iterator;

import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Conventional addressable. Support conventional tape iterator and addressable tape iterator
 */
public interface ConventionalAddressableTapeIterator<T extends TapeElementInput> extends AddressableTapeIterator, TapeIterator<T> {
}
