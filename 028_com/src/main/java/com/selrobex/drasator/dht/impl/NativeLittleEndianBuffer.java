/*
 * A NativeBuffer whose memory() returns one static NativeMemoryAccessor built with arguments 0 and
 * false and shared by every instance; the size goes straight to the NativeBuffer constructor.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.memoryblock.NativeMemoryAccessor;

public class NativeLittleEndianBuffer extends NativeBuffer {
    private static final MemoryAccessor NATIVE_MEMORY_LITTLE_ENDIAN = new NativeMemoryAccessor(0, false);

    protected NativeLittleEndianBuffer(int sz) {
        super(sz);
    }

    @Override
    protected MemoryAccessor memory() {
        return NATIVE_MEMORY_LITTLE_ENDIAN;
    }
}
