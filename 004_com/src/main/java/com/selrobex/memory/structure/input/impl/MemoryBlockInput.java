/*
 * Reads a tape element that lies wholly inside one memory block, mLength bytes from mOffset, with
 * mPosition as a cursor relative to mOffset. init binds a block window and rewinds. Every read
 * fetches at mOffset + mPosition and advances the cursor by what it read. init reports creation to
 * Disposables, and dispose reports release.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

import java.io.IOException;

/**
 * Input reading a tape element held in a single memory block.
 */
class MemoryBlockInput implements TapeElementInput, Disposable {

	private int mOffset;
	private int mLength;
	private int mPosition;
	private boolean mUseBigEndian;
	private MemoryBlock mMemoryBlock;

	public MemoryBlockInput(final MemoryContext theMemoryContext) {
		// Byte order comes from the context and is only reported by useBigEndian; the reads use
		// the block's own getters.
		mUseBigEndian = theMemoryContext.isUseBigEndian();
	}

	void init(final MemoryBlock theMemoryBlock, final int theOffset, final int theLength) {
		mPosition = 0;
		mOffset = theOffset;
		mLength = theLength;
		mMemoryBlock = theMemoryBlock;
		Disposables.markCreated(this);
	}

	@Override
	public long getElementLength() {
		return mLength;
	}

	@Override
	public long getPosition() throws IOException {
		return mPosition;
	}

	@Override
	public void setPosition(final long thePosition) throws IOException {
		// Narrowed to int, the type of the block offsets.
		mPosition = (int) thePosition;
	}

	@Override
	public byte readByte() {
		return readByte(0);
	}

	@Override
	public int readInt() {
		return readInt(0);
	}

	@Override
	public long readLong() {
		return readLong(0);
	}

	@Override
	public byte readByte(final long offset) {
		// The offset skips that many bytes first, then the cursor moves past the value; e.g.
		// position 4 with offset 2 reads at mOffset + 6 and leaves position 7.
		mPosition += offset;
		final byte aValue = mMemoryBlock.getByte(mOffset + mPosition);
		mPosition++;
		return aValue;
	}

	@Override
	public int readInt(final long offset) {
		mPosition += offset;
		final int aValue = mMemoryBlock.getInt(mOffset + mPosition);
		mPosition += 4;
		return aValue;
	}

	@Override
	public long readLong(final long offset) {
		mPosition += offset;
		final long aValue = mMemoryBlock.getLong(mOffset + mPosition);
		mPosition += 8;
		return aValue;
	}

	@Override
	public long readBuffer(final long[] theBuffer, final long offset, final long length) {
		mMemoryBlock.copyToLongArray(theBuffer, mOffset + mPosition, offset, (int) length);
		mPosition += length;
		return length;
	}

	@Override
	public long readBuffer(final char[] theBuffer, final long offset, final long length) {
		mMemoryBlock.copyToCharArray(theBuffer, mOffset + mPosition, offset, (int) length);
		mPosition += length;
		return length;
	}

	@Override
	public long address() {
		// Returns the window start within the block.
		return mOffset;
	}

	@Override
	public void reset() {
		mPosition = 0;
	}

	@Override
	public boolean useBigEndian() {
		return mUseBigEndian;
	}

	@Override
	public <T extends TapeElementInput> T cloneInput(final TapeElementInputFactory<T> theTapeElementInputFactory) {
		// The copy covers the same block window but starts at position 0, since mPosition is not
		// passed on.
		return theTapeElementInputFactory.createMemoryInput(mMemoryBlock, mOffset, mLength);
	}

	@Override
	public int readBuffer(final byte[] theBuffer, final int length) {
		return readBuffer(theBuffer, 0, length);
	}

	@Override
	public int readBuffer(final byte[] theBuffer, final int offset, final int length) {
		// The destination index comes first and the block index second; the cursor advances by
		// length.
		mMemoryBlock.read(theBuffer, offset, mOffset + mPosition, length);
		mPosition += length;
		return length;
	}

	@Override
	public void dispose() {
		Disposables.markReleased(this);
		// Drops only the reference to the block, after the release is reported.
		mMemoryBlock = null;
	}
}
