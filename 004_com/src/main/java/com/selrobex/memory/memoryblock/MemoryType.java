package com.selrobex.memory.memoryblock;

/**
 * Kind of memory a block is allocated in: the Java heap or native memory.
 */
public enum MemoryType {
    /**
     * createBlock treats anything other than HEAP as native memory.
     */
    HEAP, NATIVE
}
