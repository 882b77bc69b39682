package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;

/**
 * Interface represents {@link HashTableMultiInputIterator} which returns data input
 * for individual hash slot.
 */
public interface ConventionalHashTableMultiInputIterator extends HashTableMultiInputIterator {

    /**
     * Returns data input based on data array associated with the hash slot.
     */
    HashTableTapeElementInput getDataInput(int theInputId);

    /**
     * By default each slot yields a single data input and nothing follows it.
     */
    default boolean hasNextDataInput() { return false; }

    default HashTableTapeElementInput getNextDataInput() { return null; }

}
