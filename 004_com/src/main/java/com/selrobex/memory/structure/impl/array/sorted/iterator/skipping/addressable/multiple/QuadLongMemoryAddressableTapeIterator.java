/*
 * Iterates 32-byte memory slots of four longs. readNext runs through the triple, double and single
 * parents before it reads the fourth long, so the values are taken in slot order.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public class QuadLongMemoryAddressableTapeIterator extends TripleLongMemoryAddressableTapeIterator implements QuadLongAddressableTapeIterator {

	private long mLongValue4;

	public QuadLongMemoryAddressableTapeIterator(final MemoryContext memoryContext, Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
		super(memoryContext, theMemoryBlockChainObjectSupplier);
	}

	@Override
	protected int getSlotSize() {
		return 32;
	}

	@Override
	protected long calculateAddress(long calculateFor) {
		// Exponent 5 (2^5 = 32) must match getSlotSize so that stepping lands exactly on the end
		// address; 2 elements give 64.
		return Utilities.multiplyLongPowerOfTwoAsLong(calculateFor, 5);
	}

	@Override
	protected void readNext() {
		super.readNext();
		try {
			mLongValue4 = mAddressAccessor.readLong();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	@Override
	public long current4() {
		return mLongValue4;
	}
}
