package com.selrobex.memory.memoryblock;

/**
 * What heap and native memory blocks share: the size of the block's data and its byte order.
 */
abstract class BaseMemoryBlock implements MemoryBlock {
	private final int mBlockSize;
	protected final boolean mUseBigEndian;

	protected BaseMemoryBlock(final int theBlockSize, final boolean theUseBigEndian) {
		mBlockSize = theBlockSize;
		mUseBigEndian = theUseBigEndian;
	}

	@Override
	public int getBlockSize() {
		return mBlockSize;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + type() + ", " + mBlockSize + " bytes]";
	}
}
