/*
 * Keeps one instance of each input kind and rebinds it on every create call, so a returned input
 * stays valid only until the next call that yields the same kind, or until reset or dispose. Spill
 * inputs read through a DiskInput that is backed by a block chain from the optional chain factory,
 * or by DummyMemoryBlockChain when there is none. The four-argument spill form first copies the
 * start of an element still held in a buffer chain into the first spilled block, then clones the
 * disk input over it.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class DefaultTapeElementInputFactory implements TapeElementInputFactory<TapeElementInput> {

	private final DiskInput mSpillingInput;
	private final MemoryInput mMemoryInput;
	private final MemoryContext mMemoryContext;
	private final ByteReaderInput mByteReaderInput;
	private final MemoryBlockInput mMemoryBlockInput;
	private final MemoryBlockChain mSpilledMemoryBlockChain;
	private final MemoryBlockChainByteReaderWriterImpl mMemoryBlockChainByteAccessor;
	/**
	 * Holds the buffer chain the byte accessor reads from; it is set just before each copy.
	 */
	private final ObjectSupplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier = new ObjectSupplier<>();

	public DefaultTapeElementInputFactory(MemoryContext theMemoryContext) {
		this(theMemoryContext, null);
	}

	/**
	 * With a null chain factory the shared DummyMemoryBlockChain.INSTANCE is used as the spilled
	 * chain.
	 */
	public DefaultTapeElementInputFactory(MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory) {
		mMemoryContext = theMemoryContext;
		mByteReaderInput = new ByteReaderInput();
		mMemoryInput = new MemoryInput(theMemoryContext);
		mSpillingInput = new DiskInput(theMemoryContext);
		mMemoryBlockInput = new MemoryBlockInput(theMemoryContext);
		mSpilledMemoryBlockChain = theMemoryBlockChainFactory != null ? theMemoryBlockChainFactory.createMemoryBlockChain() : DummyMemoryBlockChain.INSTANCE;
		mMemoryBlockChainByteAccessor = new MemoryBlockChainByteReaderWriterImpl(mMemoryBlockChainObjectSupplier, theMemoryContext);
		// Obtains a first block up front, then resets the chain; the four-argument
		// createSpillingInput later writes into get(0) when the chain is not empty.
		mSpilledMemoryBlockChain.obtainNext();
		mSpilledMemoryBlockChain.reset();
		Disposables.markCreated(this);
	}

	/**
	 * Hands back the shared instance, so any earlier reader input from this factory is rebound
	 * too.
	 */
	@Override
	public TapeElementInput createByteReaderInput(ByteReader theByteReader, boolean theUseBigEndian) {
		mByteReaderInput.init(theByteReader, theUseBigEndian);
		return mByteReaderInput;
	}

	@Override
	public TapeElementInput createMemoryInput(MemoryBlock theMemoryBlock, int theOffset, int theLength) {
		mMemoryBlockInput.init(theMemoryBlock, theOffset, theLength);
		return mMemoryBlockInput;
	}

	@Override
	public TapeElementInput createMemoryInput(MemoryBlockChain theDataMemoryBlockChain, int theDataBlockOffset, int theDataBlockIndex) {
		mMemoryInput.init(theDataMemoryBlockChain, theDataBlockOffset, theDataBlockIndex);
		return mMemoryInput;
	}

	/**
	 * Seeks the file to the element and resets the spilled chain before init, so nothing is
	 * carried over from the previous element.
	 */
	@Override
	public TapeElementInput createSpillingInput(FileReader theDiskInput, long theAddress) {
		try {
			theDiskInput.setPosition(theAddress);
			mSpilledMemoryBlockChain.reset();
			mSpillingInput.init(theDiskInput, mSpilledMemoryBlockChain);
			return mSpillingInput;
		}
		catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Finishes the previous spill read, then continues from the file's current position without
	 * seeking.
	 */
	@Override
	public TapeElementInput createSpillingInput(FileReader theDiskInput) {
		try {
			mSpillingInput.finish();
			mSpillingInput.init(theDiskInput, mSpilledMemoryBlockChain);
			return mSpillingInput;
		}
		catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Falls back to a positioned disk read when either chain is empty. Otherwise it copies
	 * min(length + 8, block size) bytes, for example 108 bytes for length 100, or 4096 bytes for
	 * length 10000 with 4096-byte blocks. The min keeps the int cast within one block.
	 */
	@Override
	public TapeElementInput createSpillingInput(FileReader theDiskInput, long theAddress, long theLength, MemoryBlockChain theBufferMemoryBlockChain) {
		if (mSpilledMemoryBlockChain.isEmpty() || theBufferMemoryBlockChain.isEmpty()) {
			return createSpillingInput(theDiskInput, theAddress);
		} else {
			MemoryBlock aTargetMemoryBlock = mSpilledMemoryBlockChain.get(0);
			mMemoryBlockChainObjectSupplier.set(theBufferMemoryBlockChain);
			// copy the start of the buffered element into the first block of the spilled chain
			resetPosition();
			aTargetMemoryBlock.copyFromReader(mMemoryBlockChainByteAccessor, 0, (int) Math.min(theLength + 8L, mMemoryContext.getBlockSize()));
			try {
				mSpillingInput.clone(theDiskInput, theAddress, theLength, mSpilledMemoryBlockChain);
			}
			catch (IOException theE) {
				throw Utilities.rethrow(theE);
			}
		}
		return mSpillingInput;
	}

	/**
	 * Unlike dispose, this keeps the spilled chain for reuse and only resets it.
	 */
	@Override
	public void reset() {
		disposeInput();
		mSpillingInput.resetAddress();
		mSpilledMemoryBlockChain.reset();
	}

	@Override
	public void dispose() {
		disposeInput();
		mSpillingInput.resetAddress();
		mSpilledMemoryBlockChain.dispose();
		Disposables.markReleased(this);
	}

	/**
	 * Releases all four reusable inputs; each is bound again by init on its next create call.
	 */
	private void disposeInput() {
		mMemoryInput.dispose();
		mSpillingInput.dispose();
		mMemoryBlockInput.dispose();
		mByteReaderInput.dispose();
	}

	private void resetPosition() {
		mMemoryBlockChainByteAccessor.setPosition(0L);
	}
}
