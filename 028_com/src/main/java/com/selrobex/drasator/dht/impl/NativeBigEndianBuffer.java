/*
 * Gives NativeBuffer a single static accessor built with arguments 0 and true, which every
 * instance of this subclass shares for all reads and writes.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.memoryblock.NativeMemoryAccessor;

public class NativeBigEndianBuffer extends NativeBuffer {

	private static final MemoryAccessor NATIVE_MEMORY_BIG_ENDIAN = new NativeMemoryAccessor(0, true);

	protected NativeBigEndianBuffer(final int sz) {
		super(sz);
	}

	@Override
	protected MemoryAccessor memory() {
		return NATIVE_MEMORY_BIG_ENDIAN;
	}
}
