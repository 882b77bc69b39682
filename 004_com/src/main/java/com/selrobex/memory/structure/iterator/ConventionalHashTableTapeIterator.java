package com.selrobex.memory.structure.iterator;

import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;

/**
 * Conventional hash table tape iterator
 */
public interface ConventionalHashTableTapeIterator extends TapeIterator<HashTableTapeElementInput> {

}
