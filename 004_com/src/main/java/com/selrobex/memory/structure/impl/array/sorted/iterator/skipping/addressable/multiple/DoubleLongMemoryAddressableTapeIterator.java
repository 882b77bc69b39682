/*
 * Iterates 16-byte in-memory slots of two longs. The parent reads the first long and this class
 * reads the second, so both values come from the slot that hasNext0 positioned on.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public class DoubleLongMemoryAddressableTapeIterator extends LongMemoryAddressableTapeIterator implements DoubleLongAddressableTapeIterator {

	private long mLongValue2;

	public DoubleLongMemoryAddressableTapeIterator(final MemoryContext memoryContext, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
		super(memoryContext, theMemoryBlockChainObjectSupplier);
	}

	@Override
	protected int getSlotSize() {
		return 16;
	}

	@Override
	protected long calculateAddress(long calculateFor) {
		// Exponent 4 (2^4 = 16) turns an element count into the end byte address for 16-byte
		// slots; 3 elements give 48.
		return Utilities.multiplyLongPowerOfTwoAsLong(calculateFor, 4);
	}

	@Override
	protected void readNext() {
		super.readNext();
		try {
			mLongValue2 = mAddressAccessor.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public long current2() {
		return mLongValue2;
	}
}
