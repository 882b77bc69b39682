/*
 * Interface for creating memory block chains, one per call.
 */
package com.selrobex.memory.memoryblock;

public interface MemoryBlockChainFactory {

    MemoryBlockChain createMemoryBlockChain();

}
