/*
 * Walks an in-memory chain of fixed-size slots between a start address and an end address derived
 * from the chain's element count. hasNext0 positions the accessor at the current slot, lets the
 * subclass readNext fill its value fields, then advances one slot. Both addresses start at 0, so
 * hasNext0 reports nothing until gotoAddress computes the end address; reset0 keeps that end.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseIterator;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.iterator.AddressableTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public abstract class BaseLongMemoryAddressableTapeIterator extends BaseIterator implements AddressableTapeIterator {

	private long mLastAddress;
	private long mCurrentAddress;

	private final int mSlotSize;

	protected final MemoryBlockChainByteReaderWriter mAddressAccessor;
	private final Supplier<MemoryBlockChain> mMemoryBlockChainHolder;

	public BaseLongMemoryAddressableTapeIterator(MemoryContext memoryContext, Supplier<MemoryBlockChain> memoryBlockChainObjectSupplier) {
		super();
		mMemoryBlockChainHolder = memoryBlockChainObjectSupplier;
		mAddressAccessor = new MemoryBlockChainByteReaderWriterImpl(memoryBlockChainObjectSupplier, memoryContext);

		// getSlotSize runs from this constructor before subclass fields are initialised, so every
		// override must return a constant.
		mSlotSize = getSlotSize();
	}

	@Override
	protected boolean hasNext0() {
		if (mCurrentAddress == -1 || mCurrentAddress == mLastAddress) {
			return false;
		}
		try {
			mAddressAccessor.setPosition(mCurrentAddress);
			readNext();
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
		setNextAddress();
		return true;
	}

	@Override
	public void gotoAddress(long address) {
		mCurrentAddress = address;
		mLastAddress = calculateAddress(mMemoryBlockChainHolder.get().getTotalElementsCount());
	}

	@Override
	protected void reset0() {
		mCurrentAddress = 0;
	}

	@Override
	protected void close0() throws IOException {
		reset0();
	}

	@Override
	public void dispose0() {
		reset0();
	}

	protected abstract void readNext();

	protected abstract int getSlotSize();

	protected abstract long calculateAddress(long calculateFor);

	private void setNextAddress() {
		mCurrentAddress += mSlotSize;
		// Example: slot 8, end 40, current 32 becomes 40 and is replaced by -1, so the next
		// hasNext0 returns false. The match must be exact, so the start address should be
		// slot-aligned.
		if (mCurrentAddress == mLastAddress) {
			mCurrentAddress = -1;
		}
	}
}
