package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;

/**
 * Interface represents {@link ConventionalMultiInputIterator} based on hash table sources.
 */
public interface HashTableMultiInputIterator
        extends ConventionalMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory> {
}
