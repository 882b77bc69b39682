/*
 * Iterates 24-byte memory slots of three longs, reading the third long after the parent has read
 * the first two from the same slot.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public class TripleLongMemoryAddressableTapeIterator extends DoubleLongMemoryAddressableTapeIterator implements TripleLongAddressableTapeIterator {

	private long mLongValue3;

	public TripleLongMemoryAddressableTapeIterator(final MemoryContext memoryContext, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
		super(memoryContext, theMemoryBlockChainObjectSupplier);
	}

	@Override
	protected int getSlotSize() {
		return 24;
	}

	@Override
	protected long calculateAddress(long calculateFor) {
		// 24 is not a power of two, so a plain multiply gives the end address; 4 elements give 96,
		// which the 24-byte step reaches exactly.
		return calculateFor * 24;
	}

	@Override
	protected void readNext() {
		super.readNext();
		try {
			mLongValue3 = mAddressAccessor.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public long current3() {
		return mLongValue3;
	}
}
