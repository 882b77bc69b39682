/*
 * Base of the in-memory slot iterators: each 8-byte slot holds one long, read at the position
 * hasNext0 set.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public class LongMemoryAddressableTapeIterator extends BaseLongMemoryAddressableTapeIterator implements LongAddressableTapeIterator {

	private long mLongValue;

	public LongMemoryAddressableTapeIterator(MemoryContext memoryContext, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
		super(memoryContext, theMemoryBlockChainObjectSupplier);
	}

	@Override
	protected void readNext() {
		try {
			mLongValue = mAddressAccessor.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	protected int getSlotSize() {
		return 8;
	}

	@Override
	protected long calculateAddress(long calculateFor) {
		// Exponent 3 (2^3 = 8) converts an element count to the end byte address; 5 elements give
		// 40.
		return Utilities.multiplyLongPowerOfTwoAsLong(calculateFor, 3);
	}

	@Override
	public long next() {
		// Returns the first value of the slot last loaded by readNext. current keeps returning it
		// until the next read.
		iterateNext();
		return mLongValue;
	}

	@Override
	public long current() {
		return mLongValue;
	}
}
