/*
 * Combines byte reading and writing over a MemoryBlockChain returned by get(), plus copies between
 * addresses or into another chain.
 */
package com.selrobex.memory.accessor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

public interface MemoryBlockChainByteReaderWriter extends ByteReader, ByteWriter, AutoCloseable {

    /**
     * Empty default lets implementations be used in try-with-resources without having to override
     * close.
     */
    @Override
    default void close() {
    }

    MemoryBlockChain get();

    void copyMemory(long dstAddress, long srcAddress, long calculatedTotal);

    void copyMemory(long address, long length, long offset, MemoryBlockChain chain);

}
