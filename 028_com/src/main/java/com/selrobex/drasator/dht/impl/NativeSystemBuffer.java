/*
 * A NativeBuffer whose memory() returns the shared SystemMemoryAccessor.NATIVE_MEMORY accessor for
 * every instance; the size goes straight to the NativeBuffer constructor, and only
 * NATIVE_SYSTEM_MEMORY is read by memory().
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.memoryblock.NativeMemoryAccessor;

public class NativeSystemBuffer extends NativeBuffer {
    private static final MemoryAccessor NATIVE_SYSTEM_MEMORY = SystemMemoryAccessor.NATIVE_MEMORY;
    private static final MemoryAccessor NATIVE_MEMORY_BIG_ENDIAN = new NativeMemoryAccessor(0, true);
    private static final MemoryAccessor NATIVE_MEMORY_LITTLE_ENDIAN = new NativeMemoryAccessor(0, false);

    protected NativeSystemBuffer(int sz) {
        super(sz);
    }

    @Override
    protected MemoryAccessor memory() {
        return NATIVE_SYSTEM_MEMORY;
    }
}
