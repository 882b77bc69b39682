/*
 * Builds element inputs over the places an element can be stored: a ByteReader, one memory block,
 * a block chain, or a spill file whose start may still be buffered in a chain. Because the factory
 * is Disposable, it has a release step, and it has its own reset.
 */
package com.selrobex.memory.structure.input;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

public interface TapeElementInputFactory<T extends TapeElementInput> extends Disposable {

	T createByteReaderInput(ByteReader theByteReader, boolean theUseBigEndian);

	T createMemoryInput(MemoryBlock theMemoryBlock, int theOffset, int theLength);

	T createMemoryInput(MemoryBlockChain theDataMemoryBlockChain, int theDataBlockOffset, int theDataBlockIndex);

	T createSpillingInput(FileReader theDiskInput, long theAddress);

	T createSpillingInput(FileReader theDiskInput);

	T createSpillingInput(FileReader theDiskInput, long theAddress, long theElementLength, MemoryBlockChain theDataMemoryBlockChain);

	/**
	 * Splits a chain-wide address into an offset inside a block and the block index. For example,
	 * with a 4096-byte block (mask 4095, bit position 12), address 10000 gives offset 1808 and
	 * index 2, since 2 * 4096 + 1808 = 10000.
	 */
	default T createMemoryInput(MemoryContext theMemoryContext, MemoryBlockChain theDataMemoryBlockChain, long theAddress) {
		return createMemoryInput(theDataMemoryBlockChain, Utilities.maskLongPowerOfTwoAsInt(theAddress, theMemoryContext.getBlockSizeMask()), Utilities
				.divideLongPowerOfTwoAsInt(theAddress, theMemoryContext.getBlockSizeBitPosition()));
	}

	void reset();

	/**
	 * Delegates straight to the four-argument createSpillingInput.
	 */
	default TapeElementInput cloneSpillingInput(FileReader theDiskInput, long theAddress, long theElementLength, MemoryBlockChain theDataMemoryBlockChain) {
		return createSpillingInput(theDiskInput, theAddress, theElementLength, theDataMemoryBlockChain);
	}
}
