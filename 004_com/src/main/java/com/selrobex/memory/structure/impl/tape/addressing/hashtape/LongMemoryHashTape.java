/*
 * Hash tape for keys that are a single long, pairing a long open-addressing table with a long
 * hash-table context.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.openaddressing.LongOpenAddressingTable;

public interface LongMemoryHashTape extends MemoryHashTape<LongOpenAddressingTable<MemoryBlock>, LongHashTableContext> {
    long getLongValue();

    /**
     * Sets up the hash-table context from the given long value.
     */
    void initContext(long value);
}
